package jp.quatenex.common.android.login;

/**
 * ログイン終了時処理を受け取るリスナー
 *
 */
public interface LoginListener {

    /**
     * ログインが終了したときに呼び出される
     */
    void onLogin();

}
