package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.os.SystemClock;

/**
 * A session that ends when it has not been used for longer than its timeout.
 */
public abstract class TimeoutSession extends Session {

    private long lastAccess;

    protected TimeoutSession(Context context) {
        // appId and nstatVersion are filled in after super(). The abstract hooks run before the
        // subclass's own field initializers, so they must not depend on those fields.
        super(context, null, 0);
        this.appId = appId(context);
        this.nstatVersion = nstatVersion(context);
        this.lastAccess = SystemClock.elapsedRealtime();
    }

    /** Milliseconds of disuse after which the session ends. */
    protected abstract long timeout();

    protected abstract String appId(Context context);

    protected abstract int nstatVersion(Context context);

    /**
     * @return false when the session has ended; otherwise true, and the session counts as used now
     */
    public synchronized boolean checkAndUpdate() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. An ended
        // session stays ended, because lastAccess is not moved.
        final long now = SystemClock.elapsedRealtime();
        if (now - lastAccess > timeout()) {
            return false;
        }
        lastAccess = now;
        return true;
    }
}
