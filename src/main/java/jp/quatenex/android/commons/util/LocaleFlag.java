/*
 * Maps a Locale to one of eight supported language flags, each holding its Locale and a tag built
 * by LanguageTagBuilder. At class load, a static map keyed by getLanguage() is filled from
 * values(). getInstance looks up the language, treats "id" as "in", and then chooses between the
 * two Chinese flags by country.
 */
package jp.quatenex.android.commons.util;

import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.android.commons.annotation.Immutable;
import jp.quatenex.android.commons.lang.StringUtils;

/**
 * サポートしているロケール
 *  
 */
@Immutable
public enum LocaleFlag {
    en(Locale.ENGLISH), 
    es(new Locale("es")), 
    in(new Locale("in")), 
    ja(Locale.JAPANESE), 
    ko(Locale.KOREAN), 
    th(new Locale("th")), 
    zh_CN(Locale.SIMPLIFIED_CHINESE), 
    zh_TW(Locale.TRADITIONAL_CHINESE);

    
    /**
     * 言語とLocaleFlagとの対応マップ。
     * LocaleのgetLanguage()の値がキーとして登録される
     */
    private static final HashMap<String, LocaleFlag> langToFlagMap;
    
    static {
        // zh_CN and zh_TW share the language "zh", so zh_TW, coming later in values(), overwrites
        // zh_CN under that key; getInstance then re-picks between them.
        langToFlagMap = new HashMap<String, LocaleFlag>();

        for (LocaleFlag locale : LocaleFlag.values()) {
            langToFlagMap.put(locale.locale.getLanguage(), locale);
        }
    }

    public final Locale locale;
    public final String languageTag;
    
    LocaleFlag(Locale locale) {
        this.locale = locale;
        this.languageTag = LanguageTagBuilder.build(locale);
    }

    public static LocaleFlag getInstance(Locale locale) {
        if (locale == null) {
            return null;
        }

        String language = locale.getLanguage();
        // Example: a Locale with language "id" is looked up as "in" and returns the in flag.
        if ("id".equals(language)) {
            language = "in"; // インドネシア語の場合はこちらに合わせる
        }
        
        
        // A language not in the map, such as "fr", yields null.
        LocaleFlag lf = langToFlagMap.get(language);
        
        if (lf != null) {
            switch(lf) {
                case zh_CN:
                case zh_TW:
                    String country = locale.getCountry();
                    // Example: "zh" with an empty country or "CN" gives zh_CN; "zh" with "TW" or
                    // "HK" gives zh_TW.
                    if (StringUtils.isEmpty(country) || Locale.SIMPLIFIED_CHINESE.getCountry().equals(country)) {
                        lf = zh_CN;
                    } else {
                        lf = zh_TW;
                    }
                    break;
            }
        }
        
        return lf;
    }
}
