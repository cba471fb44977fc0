/*
 * Passes login, logout and each forwarded lifecycle call straight to a FacebookSessionHelper built
 * with the login app id. The helper reports session changes through the StatusCallback.
 * onSessionStateChange turns them into AuthListener calls: an exception becomes onError, and an
 * opened session becomes onSuccess with its access token.
 */
package jp.quatenex.android.common.login.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

import jp.quatenex.android.common.login.Const;
import jp.quatenex.common.share.util.FacebookSessionHelper;

/**
 * Facebook SDK のセッションでログインし、開いたセッションのアクセストークンを AuthListener へ渡す。
 */
public class FacebookConnectorImpl implements FacebookConnector {

    private final AuthListener listener;

    private final FacebookSessionHelper helper;

    public FacebookConnectorImpl(Activity activity, AuthListener listener) {
        this.listener = listener;
        this.helper = new FacebookSessionHelper(Const.getFacebookLoginAppId(), activity, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        }, null);
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // The exception is checked before the state, so a change that carries an error is reported
        // as an error even if the session is open.
        if (exception != null) {
            listener.onError(exception);
        } else if (state.isOpened()) {
            // Only the token is known here; the secret and the display name are empty strings, not
            // null.
            listener.onSuccess(new SnsAccountInfo(session.getAccessToken(), "", ""));
        }
    }

    @Override
    public void login() {
        helper.login();
    }

    @Override
    public void logout() {
        helper.logout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        helper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        helper.onResume();
    }

    @Override
    public void onPause() {
        helper.onPause();
    }

    @Override
    public void onDestroy() {
        helper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        helper.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The session is restored from the token cache when the helper is created.
    }
}
