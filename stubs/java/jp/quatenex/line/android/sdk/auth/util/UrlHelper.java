// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.util.UrlHelper): the LINE login
// server's URLs.
package jp.quatenex.line.android.sdk.auth.util;

import jp.quatenex.line.android.sdk.LinePhase;

public final class UrlHelper {

    private UrlHelper() {
    }

    public static String getOtpUrl() {
        return LinePhase.REAL.getServer() + "v1/oauth/otp";
    }

    public static String getAccessTokenUrl() {
        return LinePhase.REAL.getServer() + "v1/oauth/accessToken";
    }

    public static String getLogoutUrl() {
        return LinePhase.REAL.getServer() + "v1/oauth/logout";
    }
}
