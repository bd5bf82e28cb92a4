package com.tordevan.tunnelblocker;

/** Helper class to detect beats in spectral data by comparing running averages of signal strength. */
public class BeatDetector {

    int shortLength, longLength, minBeatIntervalMillis;
    int startBin = -1, endBin = -1, binCount, shortIndex, longIndex;
    float[] shortHistory, longHistory;
    float onsetThreshold, releaseThreshold, smoothing;

    long lastBeatMillis;
    float average;
    boolean beating = false, beatOnset = false;

    /**
     * @param startHz  minimum hz of the range to analyze
     * @param endHz  maximum hz of the range to analyze
     * @param samplesLength  length of an individual spectrum sample
     * @param samplingHz  hz of the sampled spectrum
     * @param shortHistoryLength  number of spectrum samples of the short history window
     * @param longHistoryLength  number of spectrum samples of the long history window
     * @param onsetThreshold  the difference of long-range and short-range average must exceed this multiple of the running average to detect a beat
     * @param releaseThreshold  the difference of long-range and short-range average must fall to this multiple of the running average to stop beat
     * @param smoothing  the extent to which the running average of the short-range average is smoothed (0-1)
     * @param maxBpm  the maximum bpm that the detector will acknowledge.
     */
    public BeatDetector(float startHz, float endHz, int samplesLength, float samplingHz, int shortHistoryLength, int longHistoryLength, float onsetThreshold, float releaseThreshold, float smoothing, float maxBpm){
        // Scans bins 1 up to half of samplesLength, with binRef = i * samplingKhz / samplesLength.
        // For example, samplingHz 44100 with 1024 samples gives bin 10 a value of about 0.43.
        float samplingKhz = (float)(samplingHz / 1000.);
        for (int i = 1; i < samplesLength / 2; i++) {
            float binRef = i * samplingKhz / samplesLength;
            if (startBin == -1 && binRef >= startHz) startBin = i;
            if (endBin == -1 && binRef >= endHz) {
                endBin = i - 1;
                break;
            }
        }
        // Also used when endHz is never reached and endBin is still -1.
        if (endBin < startBin) endBin = startBin; // single value (not range)
        binCount = endBin - startBin + 1;

        shortLength = shortHistoryLength;
        longLength = longHistoryLength;
        shortHistory = new float[shortLength];
        longHistory = new float[longLength];

        this.onsetThreshold = onsetThreshold;
        this.releaseThreshold = releaseThreshold;
        this.smoothing = smoothing;
        // For example, maxBpm 180 gives 333 ms.
        minBeatIntervalMillis = (int)(60 * 1000f / maxBpm);
    }

    /** Spectrum data can be sampled at any interval. */
    public void processSamples(byte[] bytes){
        float total = 0f;
        for (int i = startBin; i <= endBin; i++) {
            byte rfk = bytes[2 * i];
            byte ifk = (i == 0 ? 0 : bytes[2 * i + 1]);
            // Bytes are squared as ints, so there is no overflow; the magnitude is at most about
            // 181.
            float magnitude = (float) Math.sqrt(rfk * rfk + ifk * ifk);
            total += magnitude;
        }
        float currentSignal = total / binCount;
        // Indices advance before each write; until the buffers fill, the averages include zeros.
        shortIndex = (shortIndex + 1) % shortLength;
        longIndex = (longIndex + 1) % longLength;
        shortHistory[shortIndex] = currentSignal;
        longHistory[longIndex] = currentSignal;

        float shortTotal = 0f, shortSignal;
        float longTotal = 0f, longSignal, signalDifference;
        for (int i=0; i < shortLength; i++) shortTotal += shortHistory[i];
        for (int i=0; i < longLength; i++) longTotal += longHistory[i];
        shortSignal = shortTotal / shortLength;
        longSignal = longTotal / longLength;
        // Positive when the short-term average falls below the long-term one.
        signalDifference = longSignal - shortSignal;

        // Exponential smoothing: with smoothing 0.9, the average keeps 90% of its old value and
        // takes 10% of shortSignal.
        average = average * smoothing + shortSignal * (1 - smoothing);
        long currentTime = System.currentTimeMillis();

        // Stays true only for the one call that starts a beat.
        beatOnset = false;
        if (beating) {
            // Hysteresis: a beat ends at the release threshold but starts only above the onset
            // threshold, and only after minBeatIntervalMillis has passed since the last onset.
            if (signalDifference <= average * releaseThreshold) {
                beating = false;
            }
        } else {
            if ((currentTime - lastBeatMillis) > minBeatIntervalMillis && signalDifference > average * onsetThreshold) {
                beating = true;
                beatOnset = true;
                lastBeatMillis = currentTime;
            }
        }
    }

    public boolean isBeating(){
        return beating;
    }
}
