// Stand-in for the LINE SDK's receiver of the LINE app's answer (the app's auth scheme,
// LoginConfig.getLineAuthScheme(), declared in the manifest): exchanges the request token for the
// access token at the LINE server and tells the waiting login's listener, then closes.
package jp.quatenex.line.android.sdk.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import jp.quatenex.line.android.sdk.auth.api.LoginAPIs;
import jp.quatenex.line.android.sdk.auth.bo.LineA2ALoginTask.A2ALoginResult;
import jp.quatenex.line.android.sdk.auth.bo.LineConnector;
import jp.quatenex.line.android.sdk.auth.bo.LoginListenerHelper;

public class LineAuthCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LineConnector.Pending pending = LineConnector.takePending();
        Uri answer = getIntent().getData();
        finish();
        if (pending == null || answer == null) {
            return;
        }
        final String channelId = pending.channelId;
        final String otp = pending.otp;
        final LoginListener listener = pending.listener;
        final String requestToken = answer.getQueryParameter("requestToken");
        String resultCode = answer.getQueryParameter("resultCode");
        if (String.valueOf(A2ALoginResult.CANCEL.resultCode).equals(resultCode)) {
            listener.onCancel();
        } else if (!String.valueOf(A2ALoginResult.SUCCESS.resultCode).equals(resultCode) || requestToken == null) {
            LoginListenerHelper.notifyLoginFailed(listener, new AuthException(AuthException.Type.UNKNOWN_ERROR),
                    LoginStep.REQUEST_TOKEN_LINE, "LINE answered " + answer);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final LineAuth auth = LoginAPIs.requestAccessToken(channelId, requestToken, otp);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(auth);
                            }
                        });
                    } catch (Exception e) {
                        LoginListenerHelper.notifyLoginFailed(listener, new AuthException(AuthException.Type.NETWORK_ERROR, e),
                                LoginStep.REQUEST_ACCESS_TOKEN, null);
                    }
                }
            }, "LineAccessToken").start();
        }
    }
}
