package jp.quatenex.common.android.image;

import android.os.SystemClock;

/**
 * Measures the time between start (or creation) and stop.
 */
public class StopWatch {

    private long startTime;

    /**
     * -1 marks a watch still running. elapsedRealtime is never negative, so the marker cannot
     * clash.
     */
    private long stopTime = -1;

    public StopWatch() {
        start();
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        stopTime = -1;
    }

    public StopWatch stop() {
        stopTime = SystemClock.elapsedRealtime();
        return this;
    }

    /**
     * @return milliseconds from start to stop, or to now while it runs
     */
    public long getElapsedTimeMillis() {
        // While running, this measures up to now. A second stop overwrites the first.
        final long end = stopTime < 0 ? SystemClock.elapsedRealtime() : stopTime;
        return end - startTime;
    }
}
