/*
 * Throttles repeated actions by remembering when the last accepted call happened; the first call
 * is always accepted.
 */
package jp.quatenex.common.android.login.util;

import android.os.SystemClock;

/**
 * 連打防止。前回受け付けてから interval ミリ秒経っていれば受け付ける。
 */
public class ActiveIntervalChecker {

    private final long interval;

    private long lastTime;

    private boolean checked;

    public ActiveIntervalChecker(long interval) {
        this.interval = interval;
    }

    /**
     * @return 受け付けた場合 true。前回から interval 以内なら false。
     */
    public synchronized boolean check() {
        long now = SystemClock.elapsedRealtime();
        // checked keeps the first call from being compared with the initial lastTime. Example:
        // with interval 1000 and a call accepted at 5000, a call at 5600 is refused and leaves
        // lastTime unchanged, while a call at 6000 is accepted.
        if (checked && now - lastTime < interval) {
            return false;
        }
        checked = true;
        lastTime = now;
        return true;
    }
}
