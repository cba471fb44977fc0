/*
 * Builds a name=value cookie string for the current app language; for example, language ja gives
 * NJ-App-Accept-Language=ja.
 */
package jp.quatenex.android.common.login.cookie;

import jp.quatenex.android.common.login.util.LanguageUtil;

public class CookieValue {
    
    public static final String KEY_NJ_APP_LANGUAGE = "NJ-App-Accept-Language";

    public static String getLanguageCookie() {
        String language = LanguageUtil.getLanguageString();
        return KEY_NJ_APP_LANGUAGE + "=" + language;
    }
    
}
