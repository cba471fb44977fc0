/*
 * Persists one SessionInfo's access token, refresh token and expiry in a preferences file named
 * prefixKey + "-session", wrapped in ObscuredSharedPreferences. save copies the values from the
 * SessionInfo into the file, restore copies them back, and clear empties both. Each instance stays
 * bound to the SessionInfo given at construction. getAccessTokenAndClear reads and wipes the same
 * file statically, without the wrapper.
 */
package jp.quatenex.common.share.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.share.ShareLog;

public class SessionInfoStore {

    private static final LogObject LOG = ShareLog.LOG;

    // Keys for saving session information in SharedPreferences
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";

    private static final String POSTFIX_KEY = "-session";

    private String key;
    private SessionInfo sessionInfo;
    private final SharedPreferences pref;

    /***************************************************************************
     * Constructor
     **************************************************************************/
    public SessionInfoStore(Context context, String prefixKey, SessionInfo sessionInfo) {
        // Example: the prefix "abc" gives the file name "abc-session".
        key = prefixKey + POSTFIX_KEY;
        this.sessionInfo = sessionInfo;
        SharedPreferences pref = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        this.pref = new ObscuredSharedPreferences(pref);
    }

    /***************************************************************************
     * APIs
     **************************************************************************/
    /**
     * sessionInfo 객체의 세션 정보를 ObscuredSharedPreferences에 저장한다.
     * */
    public void save() {
        // save this object's fields into
        // persistent storage on the device
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TOKEN, sessionInfo.getAccessToken());
        editor.putLong(EXPIRES, sessionInfo.getAccessExpires());

        String refreshToken = sessionInfo.getRefreshToken();
        // A null refresh token leaves any earlier stored value untouched rather than removing it.
        if (refreshToken != null) {
            // facebook does not provide refresh token
            editor.putString(REFRESH_TOKEN, refreshToken);
        }
        if (AppConfig.isDebug()) {
            LOG.debug(String
                    .format("[%s] SessionInfoStore.save expire = %d (%s)", key,
                            sessionInfo.getAccessExpires(), new Date(sessionInfo.getAccessExpires())));
        }
        // commit writes synchronously before save returns.
        editor.commit();
    }

    /**
     * ObscuredSharedPreferences 로부터 세션 정보를 복원시키는 역할을 한다.
     * */
    public void restore() {
        SharedPreferences savedSession = pref;
        // Missing keys restore as a null token, a null refresh token and expiry 0; implementations
        // whose setters do nothing ignore them.
        sessionInfo.setAccessToken(savedSession.getString(TOKEN, null));
        sessionInfo.setRefreshToken(savedSession.getString(REFRESH_TOKEN, null));
        sessionInfo.setAccessExpires(savedSession.getLong(EXPIRES, 0));

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("[%s] SessionInfoStore.restore expire = %d (%s)", key,
                    sessionInfo.getAccessExpires(), new Date(sessionInfo.getAccessExpires())));
        }
    }

    /**
     * ObscuredSharedPreferences 로부터 세션 정보를 삭제한다.
     */
    public void clear() {
        LOG.debug(String.format("[%s] SessionInfoStore.clear", key));

        SharedPreferences.Editor editor = pref.edit();
        // The in-memory values are reset first, then the file is emptied in the same commit.
        sessionInfo.clear();
        editor.clear();
        editor.commit();
    }

    /**
     * Works without a SessionInfo: it opens the file with the same name but without the
     * ObscuredSharedPreferences wrapper. It returns the stored access token string, or null, and
     * deletes every entry.
     */
    public static String getAccessTokenAndClear(Context context, String prefixKey) {
        String token = null;
        String key = prefixKey + POSTFIX_KEY;
        SharedPreferences savedSession = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        token = savedSession.getString(TOKEN, null);
        SharedPreferences.Editor editor = savedSession.edit();
        editor.clear();
        editor.commit();

        return token;
    }

}
