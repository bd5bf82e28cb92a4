/*
 * Drives the Visualizer-based audio source that MainActivity hosts, replacing the Visualizer's
 * capture data with a Capture whose bass, treble, waveform amplitude and FFT status each test
 * sets. Each poll step calls reset() on the source once. The tests then check intensity, pause
 * flag, speed and running state. They also cover how the source handles a disabled Visualizer, a
 * failing FFT read and a capture setup refused half-way.
 */
package com.tordevan.tunnelblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Visualizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceTest {

    ActivityController<MainActivity> launched;
    VisualizerAudioSource source;
    Capture capture = new Capture();

    /** What the phone plays: bass and treble magnitudes, a waveform amplitude, and the FFT status. */
    static class Capture implements ShadowVisualizer.VisualizerSource {
        int bass, treble, amplitude, fftStatus;
        boolean released;

        @Override
        public int getFft(byte[] fft) {
            Arrays.fill(fft, (byte) 0);
            // Each bin takes two bytes, real then imaginary, so only the real part is set; bins 1
            // to 3 and 47 to 69 are the bass and treble ranges asserted in BeatDetectorTest.
            for (int bin = 1; bin <= 3; bin++) fft[2 * bin] = (byte) bass;
            for (int bin = 47; bin <= 69; bin++) fft[2 * bin] = (byte) treble;
            return fftStatus;
        }

        @Override
        public int getWaveForm(byte[] waveform) {
            // Waveform bytes are unsigned with 128 as silence, so every sample sits amplitude
            // steps above the midpoint.
            Arrays.fill(waveform, (byte) (128 + amplitude));
            return Visualizer.SUCCESS;
        }

        @Override
        public void release() {
            released = true;
        }
    }

    /** The phone refuses the capture sizes once refused is set, so a setup fails half-way. */
    @Implements(Visualizer.class)
    public static class RefusedCapture extends ShadowCaptureVisualizer {
        static boolean refused;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            if (refused) throw new IllegalStateException("capture refused");
            return ShadowCaptureVisualizer.getCaptureSizeRange();
        }

        @Resetter
        public static void reset() {
            refused = false;
        }
    }

    @Before
    public void launch() {
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        source = launched.get().gameHost;
        // Installed after setup, so every poll from here on reads this test's Capture.
        shadowOf(source.visualizer).setSource(capture);
    }

    void poll(int times) {
        for (int i = 0; i < times; i++) source.reset();
    }

    @Test
    public void activitySourceReportsBeatsLoudnessAndPlayerFlag() {
        // Ten silent polls give zero intensity, zero speed and no pause.
        poll(10);
        assertEquals(0f, source.getIntensity(), 0);
        assertFalse(source.isPaused());
        assertEquals(0f, source.getSpeed(), 0);

        capture.bass = 100;
        capture.amplitude = 64;
        poll(1);
        assertEquals(1f, source.getIntensity(), 0);
        assertFalse(source.isPaused());
        // With amplitude 64, 64*2/127 is about 1.008; two thirds of that (0.672) plus a third of
        // its quarter (0.084) gives about 0.756.
        assertEquals(64 * 2 / 127f * 2 / 3 + 64 * 2 / 127f / 4 / 3, source.getSpeed(), 1e-4);

        capture.treble = 100;
        poll(1);
        // A treble beat on top of the bass turns on the pause flag.
        assertTrue(source.isPaused());

        // isRunning follows the application's player flag, not the audio.
        assertFalse(source.isRunning());
        TunnelBlockerApplication.getInstance(launched.get()).setPlayerActive(true);
        assertTrue(source.isRunning());

        launched.destroy();
        assertTrue(capture.released);
    }

    @Test
    public void disabledVisualizerIsEnabledOnceThenRebuilt() {
        Visualizer first = source.visualizer;
        // The first disable is met by re-enabling the same Visualizer; a second disable makes the
        // source release it and build a new, enabled one.
        first.setEnabled(false);
        poll(1);
        assertSame(first, source.visualizer);
        assertTrue(first.getEnabled());

        first.setEnabled(false);
        poll(1);
        assertNotSame(first, source.visualizer);
        assertTrue(capture.released);
        assertTrue(source.visualizer.getEnabled());
    }

    @Test
    public void failingFftRebuildsTheVisualizer() {
        Visualizer first = source.visualizer;
        // An error status from getFft alone makes the source build a new Visualizer and log the
        // rebuild.
        capture.fftStatus = Visualizer.ERROR;
        poll(1);
        assertNotSame(first, source.visualizer);
        assertTrue(source.getDebugLog().contains("Visualizer rebuilt."));
    }

    @Test
    @Config(shadows = RefusedCapture.class)
    public void failedSetupReportsSilence() {
        // Set before construction so getCaptureSizeRange throws during setup, and the half-built
        // source must still report silence.
        RefusedCapture.refused = true;
        VisualizerAudioSource refused = new VisualizerAudioSource(launched.get());
        refused.reset();
        assertEquals(0f, refused.getIntensity(), 0);
        assertFalse(refused.isPaused());
        assertEquals(0f, refused.getSpeed(), 0);
    }
}
