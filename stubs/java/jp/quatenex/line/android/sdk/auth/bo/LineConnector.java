// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.bo.LineConnector): hands a login to
// the LINE app through its authorize URI. Without the LINE app nothing takes the URI, and
// startActivity throws. The LINE app sends its answer back to "<authScheme>://authorize" with
// resultCode (LineA2ALoginTask.A2ALoginResult) and, on success, requestToken; LineAuthCallbackActivity
// takes it there and finishes the login kept here.
package jp.quatenex.line.android.sdk.auth.bo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.line.android.sdk.auth.LoginListener;

public final class LineConnector {

    static final String AUTHORIZE_URI = "lineauth://authorize";

    /** A login handed to the LINE app and waiting for its answer. */
    public static final class Pending {
        public final String channelId;
        public final String otp;
        public final LoginListener listener;

        Pending(String channelId, String otp, LoginListener listener) {
            this.channelId = channelId;
            this.otp = otp;
            this.listener = listener;
        }
    }

    private static volatile Pending pending;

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
        pending = new Pending(channelId, otp, listener);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** The waiting login, once, or null. */
    public static Pending takePending() {
        Pending taken = pending;
        pending = null;
        return taken;
    }
}
