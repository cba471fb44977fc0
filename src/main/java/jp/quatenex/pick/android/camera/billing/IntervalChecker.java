/*
 * Throttles a recurring task to once per interval, keeping the last run time in the billing shared
 * preferences under prefKey. Calls go in order: startInMain on the main thread claims the run and
 * fixes currentTime, checkInWork on a worker rereads the stored time, updateLastTimeInWork saves
 * currentTime, and endInMain releases the claim.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.android.commons.lang.LogObject;

public class IntervalChecker {

    private static final LogObject LOG = BillingUtil.LOG;

    private final Context context;
    private final long interval;
    private final String prefKey;

    private boolean isRunning;      // main thread
    private volatile long currentTime;     // main thread
    private volatile long lastTime;        // work thread

    public IntervalChecker(Context context, String prefKey, long interval) {
        this.context = context;
        this.interval = interval;
        this.prefKey = prefKey;
    }

    /* Main Thread */
    public boolean startInMain() {
        if (isRunning) {
            return false;
        }

        currentTime = System.currentTimeMillis();

        // lastTime stays 0 until the worker has read or written the preference, so the first check
        // in a process always passes and the worker's check decides.
        if (isElapsed(lastTime, currentTime)) {
            isRunning = true;
            return true;
        }
        LOG.debug("IntervalCheckHelper(" + prefKey + ") skipped1. elapsed " + (currentTime - lastTime));
        return false;
    }

    /* WORK Thread */
    public boolean checkInWork() {
        long lastTime = getPref();

        if (isElapsed(lastTime, currentTime)) {
            return true;
        }

        LOG.debug("IntervalCheckHelper(" + prefKey + ") skipped2. elapsed " + (currentTime - lastTime));
        return false;
    }

    public void updateLastTimeInWork() {
        // Saves the time captured in startInMain, not the time the work finished.
        putPref(currentTime);
    }

    /* Main Thread */
    public void endInMain() {
        isRunning = false;
    }

    private boolean isElapsed(long lastTime, long currentTime) {
        // A zero last time always counts as elapsed; with an interval of 0 or less, nothing else
        // does. Example: with interval 60000 and last 1000, now 61001 gives 60001 > 60000, so
        // true, while now 61000 gives false.
        if (lastTime == 0 || (interval > 0 && (currentTime - lastTime) > interval)) {
            return true;
        }
        return false;
    }

    private void putPref(long time) {
        SharedPreferences pref = context.getSharedPreferences(BillingUtil.PREF_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(prefKey, time);
        editor.commit();
        lastTime = time;
    }

    private long getPref() {
        SharedPreferences pref = context.getSharedPreferences(BillingUtil.PREF_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        long lastTime = pref.getLong(prefKey, 0);
        this.lastTime = lastTime;
        return lastTime;
    }
}
