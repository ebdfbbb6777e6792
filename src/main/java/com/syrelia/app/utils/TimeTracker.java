package com.syrelia.app.utils;

import android.os.SystemClock;

/**
 * One app-wide stopwatch for reading sessions.
 */
public class TimeTracker {

    private static long sStart = SystemClock.elapsedRealtime();

    public static void startTrack() {
        sStart = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the whole seconds since the last startTrack and starts a new interval.
     */
    public static long stopTrack() {
        long now = SystemClock.elapsedRealtime();
        long seconds = (now - sStart) / 1000;
        sStart = now;
        return seconds;
    }
}
