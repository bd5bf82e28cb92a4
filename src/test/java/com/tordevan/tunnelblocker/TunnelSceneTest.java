/*
 * Tests TunnelScene, the libGDX listener inside MainActivity, with GpuThread setting a 1080×1920
 * surface and running frames. The tests cover asset loading, boost while the player flag is set,
 * and buffer sizing on resize. A stub GameCallbacks source drives the level and boost tweens, a
 * swirl particle crosses half a turn, and a standalone scene takes touch, the space key and a
 * second pointer as its own input.
 */
package com.tordevan.tunnelblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelSceneTest {

    MainActivity activity;
    TunnelScene scene;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        GpuThread.surface(1080, 1920);
        scene = (TunnelScene) activity.getApplicationListener();
    }

    @Test
    public void sceneLoadsItsAssetsAndBoostsWhilePlayerIsActive() throws Exception {
        assertNotNull(scene.noiseTexture);
        assertNotNull(scene.spheroidModel);
        assertTrue(scene.dustRegions.size > 0);
        assertNotNull(scene.blurShader);

        TunnelBlockerApplication.getInstance(activity).setPlayerActive(true);
        // After 1000 frames with the player active, the scene is boosting with boostLevel above
        // 0.5.
        GpuThread.frames(1000);

        assertTrue(scene.boosting);
        assertTrue(scene.boostLevel > 0.5f);
    }

    @Test
    public void resizeHalvesBuffersToAtMost256AndSetsScales() {
        // 1920×1080 halves three times (960, 480, 240 and 540, 270, 135) until both sides are at
        // most 256; each scale is its side over 256, and lineWidth is 1920/800 = 2.4.
        scene.resize(1920, 1080);
        assertEquals(240, scene.width);
        assertEquals(135, scene.height);
        assertEquals(135 / 256f, scene.heightScale, 1e-6);
        assertEquals(240 / 256f, scene.widthScale, 1e-6);
        assertEquals(1f, scene.camera.position.z, 0);
        assertEquals(scene.zoom * 70f / scene.noiseTexture.getWidth(), scene.grainSizeVector.x, 1e-4);
        assertEquals(1920 / 800f, scene.lineWidth, 1e-6);

        // 100×200 already fits, so it stays unhalved; this portrait shape moves the camera back to
        // z 1.5, and lineWidth stays at least 1 where 100/800 would give 0.125.
        scene.resize(100, 200);
        assertEquals(100, scene.width);
        assertEquals(200, scene.height);
        assertEquals(1.5f, scene.camera.position.z, 0);
        assertEquals(1f, scene.lineWidth, 0);
    }

    @Test
    public void levelRisesFastFallsSlowAndBoostFallsSlowerThanItRises() throws Exception {
        final float[] intensity = {0};
        final boolean[] running = {true};
        // One-element final arrays act as mutable holders that the anonymous stub reads each
        // frame.
        scene.audioSource = new GameCallbacks() {
            public boolean isRunning() { return running[0]; }
            public float getIntensity() { return intensity[0]; }
            public float getSpeed() { return 0; }
            public void reset() { }
            public boolean isPaused() { return false; }
        };
        // While the stub reports running, boost climbs to 1.
        GpuThread.frames(1500);
        assertEquals(1f, scene.boostLevel, 0);

        intensity[0] = 1;
        running[0] = false;
        GpuThread.frames(200);
        // A rising level uses a 0.05 s tween and the boost a 1.3 s one, so boost is still above
        // 0.2 after another 600 frames.
        assertEquals(0.05f, scene.levelTween.getDuration(), 0);
        assertEquals(1f, scene.targetLevel, 0);
        assertEquals(1.3f, scene.boostTween.getDuration(), 0);
        GpuThread.frames(600);
        assertTrue(scene.boostLevel > 0.2f);

        intensity[0] = 0;
        GpuThread.frames(600);
        // A falling level uses the slower 0.3 s tween.
        assertEquals(0.3f, scene.levelTween.getDuration(), 0);
        assertEquals(0f, scene.targetLevel, 0);

        intensity[0] = 1;
        GpuThread.frames(200);
        assertEquals(1f, scene.targetLevel, 0);
    }

    @Test
    public void swirlParticleOrbitsOnPastHalfATurn() {
        SwirlBackground.SwirlParticle particle = scene.backgroundRenderer.particles[0];
        // Spin 179.9 at speed 10 over 0.02 s crosses 180, and the position may move less than 0.1,
        // so the orbit continues without a jump.
        particle.spin = 179.9f;
        particle.spinSpeed = 10;
        particle.spinDirection = 1;
        particle.update(0, Color.WHITE);
        Vector3 before = particle.instance.getPosition().cpy();
        particle.update(0.02f, Color.WHITE);
        assertEquals(0f, before.dst(particle.instance.getPosition()), 0.1f);
    }

    @Test
    public void selfDrivenSceneReadsTouchSpaceAndSecondTouch() {
        // A scene built outside the activity answers GameCallbacks from its own input: touch plus
        // space gives intensity 1 and running.
        TunnelScene selfDriven = new TunnelScene();
        selfDriven.create();
        selfDriven.resize(1080, 1920);
        View view = ((AndroidGraphics) activity.getGraphics()).getView();

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        selfDriven.render();
        assertEquals(1f, selfDriven.getIntensity(), 0);
        assertTrue(selfDriven.isRunning());
        assertFalse(selfDriven.pulsing);

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        selfDriven.render();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The action carries pointer index 1 in the bits above ACTION_POINTER_INDEX_SHIFT, so this
        // is a second finger going down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        selfDriven.render();
        // A second finger stops running and starts pulsing, and lifting the touch below returns
        // intensity to 0.
        assertFalse(selfDriven.isRunning());
        assertTrue(selfDriven.pulsing);

        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        selfDriven.render();
        assertEquals(0f, selfDriven.getIntensity(), 0);
        assertFalse(selfDriven.pulsing);

        selfDriven.dispose();
        // Disposing the scene unloads every asset its manager had loaded.
        assertEquals(0, selfDriven.assetManager.getLoadedAssets());
    }
}
