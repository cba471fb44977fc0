package jp.quatenex.common.android.login;

/**
 * ログアウト終了時処理を受け取るリスナー
 *
 */
public interface LogoutListener {
    /**
     * ログアウトが終了したときに呼び出される
     */
    void onLogout();
}
