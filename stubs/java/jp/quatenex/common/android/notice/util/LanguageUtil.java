// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the language and country codes it sends.
package jp.quatenex.common.android.notice.util;

import java.util.Locale;

public final class LanguageUtil {

    private LanguageUtil() {
    }

    /** e.g. "ja"; Chinese is told apart by script: "zh-Hans" or "zh-Hant". */
    public static String getLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            return ("TW".equals(country) || "HK".equals(country)) ? "zh-Hant" : "zh-Hans";
        }
        return language;
    }

    /** e.g. "JP". */
    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }
}
