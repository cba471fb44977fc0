/*
 * Defines the login log tag and its shared LogObject, and picks the Facebook app ID for the build
 * phase that LoginConfig reports.
 */
package jp.quatenex.android.common.login;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginConfig;

public class Const {

    // Log制御
    public static final String TAG = "login";

    /**
     * A single logger under the "login" tag, reused by BaseLoginActivity.
     */
    public static final LogObject LOGIN_LOG = new LogObject(Const.TAG);

    // facebookログイン時の判定用固定ID
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String FACEBOOK_APP_ID_ALPHA = "YOUR_FACEBOOK_APP_ID_ALPHA";
    private static final String FACEBOOK_APP_ID_BETA = "YOUR_FACEBOOK_APP_ID_BETA";

    /**
     * 固有のFacebook　AppIDを環境ごとに返す。
     * 
     * @return
     */
    public static String getFacebookLoginAppId() {
        // ALPHA and BETA map to their own IDs; every other phase falls back to FACEBOOK_APP_ID.
        String appId;
        switch (LoginConfig.getPhase()) {
            case ALPHA:
                appId = FACEBOOK_APP_ID_ALPHA;
                break;

            case BETA:
                appId = FACEBOOK_APP_ID_BETA;
                break;

            default:
                appId = FACEBOOK_APP_ID;
                break;
        }
        return appId;
    }
}
