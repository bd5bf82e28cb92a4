// Stand-in for the phone's audio capture (a Robolectric shadow of Visualizer): it answers the
// capture size range, the capture rate and the output mix's sampling rate that Robolectric leaves
// empty. FFT and waveform bytes
// come from a source given through ShadowVisualizer.setSource.
package com.tordevan.tunnelblocker;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowCaptureVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    /** In millihertz: 20 captures a second. */
    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    /** In millihertz: 44.1 kHz. */
    @Implementation
    protected int native_getSamplingRate() {
        return 44100000;
    }
}
