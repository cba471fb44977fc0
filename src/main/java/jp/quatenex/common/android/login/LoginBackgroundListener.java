package jp.quatenex.common.android.login;

/**
 * バックグラウンドログインの結果を受け取るリスナー。成功は onLogin、失敗は onFail で通知される。
 */
public interface LoginBackgroundListener extends LoginListener {

    /**
     * バックグラウンドログインに失敗したときに呼び出される
     */
    void onFail();
}
