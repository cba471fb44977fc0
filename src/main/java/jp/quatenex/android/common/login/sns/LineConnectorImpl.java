/*
 * Runs LINE login through LineA2ALoginTask with the channel id and auth scheme from LoginConfig,
 * but only when a supporting LINE app is installed. loginLine wraps a2aLogin for the constructor's
 * activity. It shows a toast for a missing app or a failure, and hands a success to LoginActivity.
 * updateLineMid sends a mid to the server through LineApiImpl.
 */
package jp.quatenex.android.common.login.sns;

import android.app.Activity;
import android.widget.Toast;

import jp.quatenex.android.common.login.LoginActivity;
import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.api.LineApiImpl;
import jp.quatenex.android.common.login.model.LineAuthException;
import jp.quatenex.android.common.login.model.UpdateMidResult;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.line.android.sdk.auth.AuthException;
import jp.quatenex.line.android.sdk.auth.LineAuth;
import jp.quatenex.line.android.sdk.auth.LoginListener;
import jp.quatenex.line.android.sdk.auth.bo.LineA2ALoginTask;
import jp.quatenex.line.android.sdk.auth.bo.LineConnector;

/**
 * LINE アプリ連携 (A2A) でログインし、得た mid でサーバーにログインする。
 */
public class LineConnectorImpl implements jp.quatenex.android.common.login.sns.LineConnector {

    /**
     * Host activity used by loginLine for toasts, the install check and the login task.
     */
    private final Activity activity;

    public LineConnectorImpl(Activity activity) {
        this.activity = activity;
    }

    /**
     * LoginActivity から LINE でログインする。LINE の認証が済むと mid でサーバーへログインする。
     */
    @Override
    public void loginLine() {
        // Checked here as well, so a missing app shows its own toast instead of reaching onFail
        // below, which shows the network error message.
        if (!isLoginSupportedLineInstalled(activity)) {
            Toast.makeText(activity, R.string.notInstalledLine, Toast.LENGTH_SHORT).show();
            return;
        }
        a2aLogin(activity, new LoginListener() {
            @Override
            public void onSuccess(LineAuth lineAuth) {
                // A success is used only when the host is a LoginActivity; otherwise it is
                // dropped.
                if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).loginNaverFromLine(lineAuth);
                }
            }

            @Override
            public void onFail(AuthException exception) {
                Toast.makeText(activity, R.string.errMsgNetworkException, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void a2aLogin(Activity activity, LoginListener listener) {
        // Without a supporting app, the listener gets onFail at once with a not-installed error,
        // and no task starts.
        if (!isLoginSupportedLineInstalled(activity)) {
            listener.onFail(new LineAuthException(AuthException.Type.INTERNAL_ERROR, LineAuthException.ERROR_NOT_INSTATLLED_LINE, null));
            return;
        }
        new LineA2ALoginTask(activity, listener, LoginConfig.getLineChannelId(), LoginConfig.getLineAuthScheme()).start();
    }

    @Override
    public UpdateMidResult updateLineMid(String mid) {
        // Creates a new LineApiImpl for each call and returns its result unchanged.
        return new LineApiImpl().updateLineMid(mid);
    }

    @Override
    public boolean isLoginSupportedLineInstalled(Activity activity) {
        return LineConnector.isLineInstalled(activity);
    }
}
