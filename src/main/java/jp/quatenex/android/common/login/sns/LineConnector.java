/*
 * LINE login: the app-to-app flow, the server update of the LINE mid, and a check that a LINE app
 * supporting the login is installed.
 */
package jp.quatenex.android.common.login.sns;

import android.app.Activity;

import jp.quatenex.android.common.login.model.UpdateMidResult;
import jp.quatenex.line.android.sdk.auth.LoginListener;

/**
 * LINE ログイン。
 */
public interface LineConnector {

    void loginLine();

    void a2aLogin(Activity activity, LoginListener listener);

    UpdateMidResult updateLineMid(String mid);

    boolean isLoginSupportedLineInstalled(Activity activity);
}
