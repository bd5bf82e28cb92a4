// Stand-in for the GPU's thread, which Robolectric does not run: it hands libGDX's graphics the
// surface and its frames, as the GL thread does on a phone. Pair it with ShadowGpuGLES20.
package com.tordevan.tunnelblocker;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GpuThread {

    static final GL10 fakeGl10 = (GL10) Proxy.newProxyInstance(GpuThread.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);

    /** Surface created, then changed to width x height: the scene's create and resize run. */
    public static void surface(int width, int height) {
        AndroidGraphics graphics = (AndroidGraphics) Gdx.graphics;
        graphics.onSurfaceCreated(fakeGl10, null);
        graphics.onSurfaceChanged(fakeGl10, width, height);
    }

    /** Draws frames for about the given time; each frame renders the scene. */
    public static void frames(long millis) throws InterruptedException {
        AndroidGraphics graphics = (AndroidGraphics) Gdx.graphics;
        long end = System.currentTimeMillis() + millis;
        do {
            graphics.onDrawFrame(fakeGl10);
            Thread.sleep(16);
        } while (System.currentTimeMillis() < end);
    }
}
