package jp.quatenex.common.android.login;

/**
 * Supplies user-facing strings for the login UI.
 */
public interface Messages {
    /**
     * ログイン使用不可能であることを伝えるメッセージ。
     * @return
     */
    String getUnavailableAccount();

    /**
     * O.K. ボタンに表示する文字列
     * @return
     */
    String getOk();
}
