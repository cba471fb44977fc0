package jp.quatenex.common.android.login;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * ログインに関するデータを保持するインターフェース
 *
 */
public interface LoginData {

    /**
     * ログインcookie ( org.apache.http.client.CookieStore interface )
     * @return
     */
    CookieStore getLoginCookieStore();

    /**
     * ログインcookie ( org.apache.http.cookie.Cookie interface )
     * @return
     */
    Cookie getLoginCookie();

    /**
     * ログインユーザのuserHash（encId cookieから取得）
     * @return
     */
    String getUserHash();

    /**
     * ログイン中か確認する。
     * @return
     */
    boolean isLogined();

    /**
     * ログインしているアカウントかどうかを判定する。
     * @param userHash
     * @return
     */
    boolean isLoginedUser(String userHash);
}
