/*
 * Checks BeatDetector's mapping of frequencies to FFT bins and its beat state machine, by feeding
 * synthetic FFT byte arrays to processSamples. bass() builds the detector with the arguments
 * VisualizerAudioSource uses, and feed repeats one magnitude in bins 1 to 3 for a number of
 * frames.
 */
package com.tordevan.tunnelblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BeatDetectorTest {

    /** The bass detector of VisualizerAudioSource, for 1024 bytes at 44.1 kHz (in millihertz). */
    static BeatDetector bass() {
        // The sample rate is in millihertz, so 44100000 is 44.1 kHz; at about 43 Hz a bin, 0 to
        // 130 Hz ends at bin 3.
        return new BeatDetector(0, 130, 1024, 44100000, 10, 3, 0.1f, -0.2f, 0.5f, 150);
    }

    /** An FFT with magnitude m in bins 1 to 3. */
    static byte[] fft(int m) {
        byte[] bytes = new byte[1024];
        // Writes only the real byte of each bin; every other byte stays zero.
        for (int bin = 1; bin <= 3; bin++) bytes[2 * bin] = (byte) m;
        return bytes;
    }

    static void feed(BeatDetector detector, int magnitude, int times) {
        for (int i = 0; i < times; i++) detector.processSamples(fft(magnitude));
    }

    @Test
    public void binRangeFollowsTheFrequencies() {
        BeatDetector detector = bass();
        assertEquals(1, detector.startBin); // 43 Hz a bin
        assertEquals(3, detector.endBin);
        assertEquals(3, detector.binCount);

        BeatDetector treble = new BeatDetector(2000, 3000, 1024, 44100000, 8, 3, 0.25f, 0.025f, 0.5f, 60);
        // 2000 Hz and 3000 Hz divided by about 43 Hz give 46.4 and 69.7, asserted as bins 47 and
        // 69.
        assertEquals(47, treble.startBin);
        assertEquals(69, treble.endBin);

        BeatDetector beyond = new BeatDetector(30000, 40000, 1024, 44100000, 8, 3, 0.25f, 0.025f, 0.5f, 60);
        // Frequencies above 22.05 kHz, half the sample rate, collapse to one bin, so binCount
        // never drops to zero.
        assertEquals(beyond.startBin, beyond.endBin);
        assertEquals(1, beyond.binCount);
    }

    @Test
    public void beatStartsOverOnsetAndEndsOnlyAtRelease() {
        BeatDetector detector = bass();
        feed(detector, 0, 10);
        assertFalse(detector.isBeating());

        feed(detector, 100, 1);
        assertTrue(detector.isBeating());
        assertTrue(detector.beatOnset);
        feed(detector, 100, 10);
        assertTrue(detector.isBeating()); // steady: under the onset threshold, over the release one
        assertFalse(detector.beatOnset);

        feed(detector, 0, 1);
        // A single silent frame drops below the release threshold and ends the beat.
        assertFalse(detector.isBeating());
    }

    @Test
    public void noNewBeatWithinTheMinimumInterval() throws Exception {
        BeatDetector detector = bass();
        feed(detector, 100, 1);
        assertTrue(detector.isBeating());
        feed(detector, 0, 10);
        assertFalse(detector.isBeating());

        feed(detector, 100, 1);
        // 150 bpm is one beat per 60000/150 = 400 ms, so an onset sooner than that is ignored.
        assertFalse(detector.isBeating()); // 400 ms at 150 bpm have not passed

        // A real sleep past 400 ms lets the next onset start a beat.
        Thread.sleep(450);
        feed(detector, 100, 1);
        assertTrue(detector.isBeating());
    }
}
