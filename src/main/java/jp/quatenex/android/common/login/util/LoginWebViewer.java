/*
 * Opens a login-related page in an in-app web view. startWebViewer maps a LoginPage to a URL, a
 * title string and two flags, then launches WebViewCookieActivity when the page needs cookies and
 * WebViewActivity otherwise. Only the account page sets the cookie flag and turns zoom off; the
 * other pages keep zoom on.
 */
package jp.quatenex.android.common.login.util;

import android.content.Context;

import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.WebViewActivity;
import jp.quatenex.android.common.login.WebViewCookieActivity;
import jp.quatenex.common.android.login.LoginConfig;

/**
 * ログイン関連ページを表示する基本Webビューア
 */
public class LoginWebViewer {

    /**
     * These paths are appended straight to LoginConfig.getServerDomain() with no separator added,
     * so the domain value must supply any trailing slash.
     */
    static final String WEB_ACCOUNT_SUB_URL = "m/myInfo";
    static final String WEB_FORGOT_PASSWORD_SUB_URL = "m/reminder";
    static final String WEB_NAVER_SUB_URL = "m/naverIs";
    static final String WEB_RULES_URL = "http://www.portal.example/rules/";
    static final String WEB_PRIVACY_URL = "http://www.portal.example/privacy/policy/";

    public enum LoginPage {
        account, forgotPassword, naver, rules, privacy,
    }

    public static void startWebViewer(Context context, LoginPage page) {
        String url;
        String title;
        boolean cookie = false;
        boolean zoom = true;
        switch (page) {
        case account:
            url = LoginConfig.getServerDomain() + WEB_ACCOUNT_SUB_URL;
            title = context.getString(R.string.loginAccount);
            cookie = true;
            zoom = false;
            break;
        case forgotPassword:
            // The context is handed to LoginConfig before getFromUrl is read.
            LoginConfig.setContext(context);
            String fromUrl = LoginConfig.getFromUrl();
            url = LoginConfig.getServerDomain() + WEB_FORGOT_PASSWORD_SUB_URL;
            // Adds the fromUrl value as given, producing the reminder URL followed by ?fromUrl=
            // and the value.
            url = String.format("%s?fromUrl=%s", url, fromUrl);
            title = context.getString(R.string.loginResetPassword);
            break;
        case naver:
            url = LoginConfig.getServerDomain() + WEB_NAVER_SUB_URL;
            title = context.getString(R.string.loginChkNaver);
            break;
        case rules:
            // The rules and privacy pages use fixed absolute URLs that do not depend on the server
            // domain.
            url = WEB_RULES_URL;
            title = context.getString(R.string.loginChkRules);
            break;
        case privacy:
            url = WEB_PRIVACY_URL;
            title = context.getString(R.string.loginChkPrivacy);
            break;
        default:
            return;
        }

        if (cookie) {
            WebViewCookieActivity.startActivity(context, url, title, zoom);
        } else {
            WebViewActivity.startActivity(context, url, title, zoom);
        }
    }
}
