/*
 * Queries a scene can make about running, pausing, intensity and speed, plus reset.
 */
package com.tordevan.tunnelblocker;

public interface GameCallbacks {

    boolean isRunning();
    float getIntensity();
    float getSpeed();
    void reset();
    boolean isPaused();
}
