// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.LoginListener): the result of a
// LINE login, told on the main thread.
package jp.quatenex.line.android.sdk.auth;

public interface LoginListener {
    void onSuccess(LineAuth lineAuth);

    void onFail(AuthException exception);

    void onCancel();
}
