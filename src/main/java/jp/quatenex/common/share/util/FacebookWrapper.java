/*
 * Extends the legacy Facebook client so that token extension runs at most about once a day, and
 * also whenever the token is within two days of expiring. The time of the last extension is kept
 * in the private preferences file "facebook_token". It is written after every extension call that
 * does not throw, and logout wipes it. shouldExtendAccessToken decides, and
 * extendAccessTokenIfNeeded acts on that decision.
 */
package jp.quatenex.common.share.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.share.ShareLog;

public class FacebookWrapper extends Facebook {

    private static final String FACEBOOK_TOKEN_KEY = "facebook_token";
    private static final String LAST_EXTENDED = "last_extended";
    private static final LogObject LOG = ShareLog.LOG;

    private Context context;

    private final long DAY = 1000 * 60 * 60 * 24;
    private final long EXTEND_INTERVAL = DAY;

    /**
     * expire 기간이 아래 시간보다 적게 남으면 항상 연장한다.
     */
    private final long FORCE_EXTEND_WINDOW = 2 * DAY;

    public FacebookWrapper(String appId, Context context) {
        super(appId);
        this.context = context;
    }
    
    /**
     * Returns true when no extension is due; it returns false only when extendAccessToken returns
     * false or throws.
     */
    @Override
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
        boolean res = true;
        if (shouldExtendAccessToken()) {
            try {
                res = extendAccessToken(context, serviceListener);
                // Recorded even when extendAccessToken returned false, since only an exception
                // skips this line; the next attempt then waits a day unless expiry comes within
                // two days.
                setLastExtended(System.currentTimeMillis());
            } catch (Exception e) {
                LOG.warn(e);
                res = false;
            } finally {
                LOG.debug("extendAccessToken : " + res);
            }
        }

        return res;
    }

    @Override
    public boolean shouldExtendAccessToken() {
        boolean shouldExtend = false;
        // An invalid session never triggers an extension.
        if (isSessionValid()) {
            if (AppConfig.isDebug()) {
                LOG.debug("getAccessExpires() : " + new Date(getAccessExpires()));
            }
            // Example: with expiry 36 hours away, 36h < now + 48h, so it extends. Otherwise, if
            // the last extension was 25 hours ago, last + 24h <= now, so it also extends. A stored
            // value of 0 (never extended) always qualifies.
            if (getAccessExpires() < System.currentTimeMillis() + FORCE_EXTEND_WINDOW) {
                shouldExtend = true;
            }
            else if (getLastExtended() + EXTEND_INTERVAL <= System.currentTimeMillis()) {
                shouldExtend = true;
            }
        }
        return shouldExtend;
    }

    @Override
    public String logout(Context context) throws MalformedURLException, IOException {
        // The timestamp is cleared before the superclass logout, so it is gone even if that call
        // throws.
        clearLastExtended();
        return super.logout(context);
    }

    void setLastExtended(long lastExtended) {
        SharedPreferences pref = context.getSharedPreferences(FACEBOOK_TOKEN_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(LAST_EXTENDED, lastExtended);
        editor.commit();

        if (AppConfig.isDebug()) {
            LOG.debug("setLastExtended() : " + new Date(lastExtended));
        }
    }

    long getLastExtended() {
        SharedPreferences pref = context.getSharedPreferences(FACEBOOK_TOKEN_KEY, Context.MODE_PRIVATE);
        if (AppConfig.isDebug()) {
            LOG.debug("getLastExtended() : " + new Date(pref.getLong(LAST_EXTENDED, 0)));
        }

        return pref.getLong(LAST_EXTENDED, 0);
    }

    void clearLastExtended() {
        SharedPreferences pref = context.getSharedPreferences(FACEBOOK_TOKEN_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Wipes the whole "facebook_token" file, not only the last-extended entry.
        editor.clear();
        editor.commit();
    }
}
