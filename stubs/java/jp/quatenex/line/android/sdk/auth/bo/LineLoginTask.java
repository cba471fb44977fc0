// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.bo.LineLoginTask): a LINE login.
// start() asks the LINE server for a one-time password off the main thread; subclasses then hand
// the login to LINE. A failure is told to the listener as a network error.
package jp.quatenex.line.android.sdk.auth.bo;

import android.app.Activity;

import jp.quatenex.line.android.sdk.auth.AuthException;
import jp.quatenex.line.android.sdk.auth.LoginListener;
import jp.quatenex.line.android.sdk.auth.LoginStep;
import jp.quatenex.line.android.sdk.auth.api.LoginAPIs;
import jp.quatenex.line.android.sdk.auth.model.OTPData;

public abstract class LineLoginTask {

    protected final Activity activity;

    protected final LoginListener listener;

    protected final String channelId;

    protected volatile OTPData otpData;

    protected LineLoginTask(Activity activity, LoginListener listener, String channelId) {
        this.activity = activity;
        this.listener = listener;
        this.channelId = channelId;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    acquireRequestToken();
                } catch (Exception e) {
                    LoginListenerHelper.notifyLoginFailed(listener, new AuthException(AuthException.Type.NETWORK_ERROR, e),
                            LoginStep.REQUEST_OTP, null);
                }
            }
        }, "LineLoginTask").start();
    }

    /**
     * Gets the one-time password; throws when the LINE server does not give one.
     */
    protected void acquireRequestToken() {
        try {
            otpData = LoginAPIs.requestOTP(channelId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
