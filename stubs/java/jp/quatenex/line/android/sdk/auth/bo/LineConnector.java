// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.bo.LineConnector): hands a login to
// the LINE app through its authorize URI. Without the LINE app nothing takes the URI, and
// startActivity throws.
package jp.quatenex.line.android.sdk.auth.bo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.line.android.sdk.auth.LoginListener;

public final class LineConnector {

    static final String AUTHORIZE_URI = "lineauth://authorize";

    private LineConnector() {
    }

    public static boolean isLineInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AUTHORIZE_URI));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void startLine(Activity activity, String authScheme, String channelId, String otpId, String otp, LoginListener listener) {
        Uri uri = Uri.parse(AUTHORIZE_URI).buildUpon()
                .appendQueryParameter("channelId", channelId)
                .appendQueryParameter("otpId", otpId)
                .appendQueryParameter("redirectUri", authScheme + "://authorize")
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
