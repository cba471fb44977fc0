/*
 * Keeps one shared NStat session built on TimeoutSession, with a 30-minute timeout, the app id set
 * through setAppId and NStat version 1. getInstance reuses the held session while checkAndUpdate
 * returns true and otherwise replaces it with a new one.
 */
package jp.quatenex.pick.android.nstat;

import android.content.Context;

import jp.quatenex.android.commons.nstat.TimeoutSession;

public final class NStatSession extends TimeoutSession {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes.
     */
    private static final long TIME_OUT = 30 * 60 * 1000L;

    private static NStatSession session;

    /**
     * Static and null until setAppId is called; appId() hands this same value to every session.
     */
    private static String appId;

    public static void setAppId(String _appId) {
        appId = _appId;
    }

    protected NStatSession(Context context) {
        super(context);
    }

    @Override
    protected long timeout() {
        return TIME_OUT;
    }

    @Override
    protected String appId(Context _context) {
        return appId;
    }

    @Override
    protected int nstatVersion(Context _context) {
        return 1;
    }

    public static synchronized NStatSession getInstance(Context context) {
        if (session == null || false == session.checkAndUpdate()) {
            session = new NStatSession(context);
        }

        return session;
    }

}
