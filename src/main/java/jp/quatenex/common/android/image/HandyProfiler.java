package jp.quatenex.common.android.image;

import android.os.SystemClock;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Measures the time since it was made (or since the last tick) and logs it with a message.
 */
public class HandyProfiler {

    private final LogObject log;

    private long start;

    public HandyProfiler(LogObject log) {
        this.log = log;
        // Timing starts at construction, so tock works without an earlier tick.
        tick();
    }

    /** Starts the measurement again. */
    public void tick() {
        start = SystemClock.elapsedRealtime();
    }

    /** Logs the message and starts the measurement again. */
    public void tick(String msg) {
        // The message is logged without any elapsed time.
        log.debug(msg);
        tick();
    }

    /**
     * Logs the time measured at debug level.
     *
     * @return the milliseconds measured
     */
    public long tock() {
        // Computed once, so the logged value and the returned value match.
        final long elapsed = elapsed();
        log.debug("elapsed " + elapsed + "ms");
        return elapsed;
    }

    /** Logs the message with the time measured at debug level. */
    public void tockWithDebug(String msg) {
        // Unlike tick, this does not restart the measurement, so repeated calls measure from the
        // same start.
        log.debug(format(msg));
    }

    /** Logs the message with the time measured at info level. */
    public void tockWithInfo(String msg) {
        log.info(format(msg));
    }

    private long elapsed() {
        return SystemClock.elapsedRealtime() - start;
    }

    private String format(String msg) {
        return msg + " (" + elapsed() + "ms)";
    }
}
