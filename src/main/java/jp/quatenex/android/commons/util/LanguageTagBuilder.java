package jp.quatenex.android.commons.util;

import java.util.Locale;

/**
 * Builds language tags such as "ja", "en-US" or "zh-TW" from locales.
 */
public final class LanguageTagBuilder {

    private LanguageTagBuilder() {
    }

    /**
     * @return the language, followed by "-" and the country when the locale has one; null for a
     *         null locale
     */
    public static String build(Locale locale) {
        if (locale == null) {
            return null;
        }
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        // A locale without a country gives only the language: Locale.JAPANESE gives "ja",
        // Locale.US gives "en-US".
        if (country == null || country.length() == 0) {
            return language;
        }
        return language + '-' + country;
    }
}
