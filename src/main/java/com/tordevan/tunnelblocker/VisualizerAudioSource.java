/*
 * Turns the device's output mix (Visualizer session 0) into GameCallbacks readings. reset is the
 * polling step: it is rate limited, and it tries to recover a disabled or failing visualizer by
 * re-enabling it and then rebuilding it. It then feeds FFT bytes to two BeatDetectors, whose beats
 * drive getIntensity and isPaused, and computes a smoothed waveform level read by getSpeed. If
 * setup fails, visualizer is null and every audio getter reports silence. Status text builds up in
 * debugLog behind synchronized accessors.
 */
package com.tordevan.tunnelblocker;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.Log;

public class VisualizerAudioSource implements GameCallbacks
{
    Visualizer visualizer;
    Context context;
    int captureSize;
    float energy = 0;
    float level;
    byte[] fftBytes;
    BeatDetector bassDetector;
    BeatDetector trebleDetector;
    /**
     * Ring buffer of the last four waveform averages, written at historyIndex.
     */
    float[] levelHistory = new float[4];
    int historyIndex;
    float fftIntervalMs;// minimum interval allowed between repeated calls to get FFT etc.


    public VisualizerAudioSource(Context context){
        this.context = context;
        setupVisualizer();
    }

    private void setupVisualizer() {
        try {
            visualizer = new Visualizer(0);
            visualizer.setEnabled(false);
            int[] sizes = Visualizer.getCaptureSizeRange();
            // Index 1 of the range is the largest allowed capture size.
            captureSize = sizes[1];
            fftBytes = new byte[captureSize];
            visualizer.setCaptureSize(captureSize);

            // Scaling mode is only available from API 16.
            if (Build.VERSION.SDK_INT >= 16)
                configureScaling();

            float samplingRate = visualizer.getSamplingRate();
            fftIntervalMs = 2 / Visualizer.getMaxCaptureRate();

            visualizer.setEnabled(true);

            // Both detectors get the same captureSize and samplingRate, so they read the same
            // fftBytes layout.
            bassDetector = new BeatDetector(0, 130, captureSize, samplingRate, 10, 3, 0.1f, -0.2f, 0.5f, 150);
            trebleDetector = new BeatDetector(2000, 3000, captureSize, samplingRate, 8, 3, 0.25f, 0.025f, 0.5f, 60);

        } catch (RuntimeException e) {
            Log.e("VisualizerProvider", "Error creating visualizer: " + e.getMessage());
            // A released or half-set-up instance is not kept; the getters then report silence.
            visualizer = null;
        }
    }

    @TargetApi(16)
    private void configureScaling() {

        /* Call during initialisation - requires API level 16 */
        visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
    }

    private void rebuildVisualizer(){
        if (visualizer != null) {
            try {
                // Release errors are ignored because the instance is being replaced anyway.
                visualizer.release();
            } catch (Exception e) {
                // no biggie.
            }
        }
        setDebugLog(getDebugLog() + "\nVisualizer rebuilt.");
        setupVisualizer();
    }

    String debugLog = "";

    public synchronized String getDebugLog() {
        return debugLog;
    }

    public synchronized void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    /**
     * Call when done with the visualizer FX Don't use the object after calling
     * release
     */
    public void release() {
        if (visualizer == null)
            return;

        visualizer.release();
    }

    String lastLogLine = "";
    long lastUpdateTime = 0;
    int disabledCount = 0;

    @Override
    public boolean isRunning() {
        // Reflects the application's player state rather than anything measured from the audio.
        return TunnelBlockerApplication.getInstance(context).isPlayerActive();
    }

    @Override
    public float getIntensity() {
        if (visualizer == null)
            return 0;
        // Bass beats come out as 0 or 1.
        return bassDetector.isBeating() ? 1 : 0;
    }

    @Override
    public float getSpeed() {
        if (visualizer == null)
            return 0;
        return level;
    }

    @Override
    public boolean isPaused() {
        if (visualizer == null)
            return false;

        return trebleDetector.isBeating();
    }

    @Override
    public void reset() {
        long currentTime = System.currentTimeMillis();
        // Polls closer together than fftIntervalMs are skipped before any visualizer work.
        if (currentTime - lastUpdateTime < fftIntervalMs)
            return;

        lastUpdateTime = currentTime;

        if (visualizer == null) {
            return;
        }

        // A disabled visualizer is first re-enabled; after repeated disabled polls it is rebuilt,
        // and that poll is skipped.
        if (!visualizer.getEnabled()){
            Log.d("VisualizerProvider", "Visualizer not enabled as expected");
            setDebugLog(getDebugLog() + "\nVisualizer not enabled as expected");
            disabledCount++;
            if (disabledCount++ > 1){       // retry enabling once, then rebuild the visualizer
                rebuildVisualizer();
                return;
            }

            try {
                int enabled = visualizer.setEnabled(true);
                Log.d("VisualizerProvider", "Visualizer enable state = " + enabled);
                setDebugLog(getDebugLog() + "\nVisualizer enable state = " + enabled);
            } catch (IllegalStateException e){
                Log.d("VisualizerProvider", "Failed to enable visualizer.");
                setDebugLog(getDebugLog() + "\nFailed to enable visualizer.");
                return;
            }
        }else{
            disabledCount = 0;
        }

        try{
            int result = visualizer.getFft(fftBytes);

            final String logLine = "got fft with returned value " + result;

            if (!logLine.equals(lastLogLine)) {
                setDebugLog(getDebugLog() + "\n" + logLine);
                lastLogLine = logLine;
            }

            // A nonzero status from getFft triggers a rebuild, and this poll produces no new
            // readings.
            if (result != 0){
                rebuildVisualizer();
                return;
            }
        }  catch (IllegalStateException e){
            final String previousLog = getDebugLog();
            final String logLine = "Failed to get FFT. IllegalStateException: " + e.toString();
            Log.d("VisualizerProvider", logLine);
            if (!logLine.equals(lastLogLine)) {
                lastLogLine = logLine;
                setDebugLog(previousLog + "\n" + logLine);
            }
            return;
        }
        bassDetector.processSamples(fftBytes);
        trebleDetector.processSamples(fftBytes);


        energy = 0;

        // Bytes come in real/imaginary pairs, but in Android's layout byte 1 holds the real part
        // of the last bin, so bin 0 takes its imaginary part as 0.
        for (int i = 0; i < (fftBytes.length / 2); i++) {
            int rfk = i * 2;
            int ifk = rfk + 1;
            float rfft = fftBytes[rfk];
            float ifft = (i == 0) ? 0 : fftBytes[ifk];
            float magnitude = (float) Math.sqrt(rfft * rfft + ifft * ifft);
            energy += magnitude;
        }

        // The same buffer is reused for the waveform, after the detectors have consumed the FFT.
        visualizer.getWaveForm(fftBytes);

        float sum = 0;

        // Waveform bytes are unsigned and centred on 128. Adding -128 in byte arithmetic recentres
        // them: 128 gives 0, 255 gives 127 and 0 gives -128, so abs yields the deviation.
        for (int i = 0; i < fftBytes.length; i++)
            sum += Math.abs((byte)(fftBytes[i] + (byte)(128)));

        float waveAverage = sum / (fftBytes.length / 2);

        waveAverage /= 127;

        historyIndex = (historyIndex + 1) % levelHistory.length;
        levelHistory[historyIndex] = waveAverage;
        sum = 0;
        for (int i = 0; i < levelHistory.length; i++){
            sum += levelHistory[i];
        }
        // Blends the four-sample mean with a double-weighted current value. If the history holds
        // 0.3, 0.3, 0.3 and a new 0.6, the mean is 0.375 and the level is (0.375 + 1.2) / 3 =
        // 0.525.
        level = ((sum / levelHistory.length) +  waveAverage * 2) / 3;
    }
}
