// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.bo.LoginListenerHelper): tells a
// LoginListener the result on the main thread.
package jp.quatenex.line.android.sdk.auth.bo;

import android.os.Handler;
import android.os.Looper;

import jp.quatenex.line.android.sdk.LineSdkConst;
import jp.quatenex.line.android.sdk.auth.AuthException;
import jp.quatenex.line.android.sdk.auth.LoginListener;
import jp.quatenex.line.android.sdk.auth.LoginStep;

public final class LoginListenerHelper {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private LoginListenerHelper() {
    }

    public static void notifyLoginFailed(final LoginListener listener, final AuthException exception, LoginStep step, String message) {
        LineSdkConst.LOG.warn("login failed at " + step + (message == null ? "" : " : " + message), exception);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(exception);
            }
        });
    }
}
