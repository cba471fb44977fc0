/*
 * Manipulates the stored login cookie for tests, either clearing the cookie store or moving the
 * cookie's expiry into the past and saving it.
 */
package jp.quatenex.common.android.login;

import java.util.Calendar;

import jp.quatenex.android.common.login.model.PersistentLoginInfo;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * ログインcookieを操作するテスト用クラス
 */
public class LoginTestFacade {

    /**
     * 保持しているログインcookieを削除する。
     */
    public static void clearLoginCookie() {
        // Does nothing when no login info or cookie store exists.
        PersistentLoginInfo loginInfo = LoginInfoHelper.getLoginInfo();
        if (loginInfo != null && loginInfo.getAuthCookie() != null) {
            loginInfo.getAuthCookie().clear();
        }
    }

    /**
     * <pre>
     * 保持しているログインcookie期限切れを強制する。
     * 保有しているログインcookieがない場合、何もしない。
     * </pre>
     */
    public static void expireLoginCookie() {
        PersistentLoginInfo loginInfo = LoginInfoHelper.getLoginInfo();
        if (loginInfo != null && loginInfo.getAuthCookie() != null) {
            Cookie cookie = LoginFacade.getLoginCookie();
            if (cookie != null) {
                Calendar cal = Calendar.getInstance();
                // Sets the expiry ten days before now, then saves, so the stored cookie has
                // already expired.
                cal.add(Calendar.DATE, -10);
                ((BasicClientCookie) cookie).setExpiryDate(cal.getTime());
                loginInfo.save();
            }
        }
    }

}
