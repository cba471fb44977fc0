/*
 * Reads the current Locale from the application context's configuration and sorts locales by their
 * language code alone. The kilo/million check simply reuses the English-speaking check.
 */
package jp.quatenex.gallery.android.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import jp.quatenex.gallery.android.GalleryApplication;

public class LocaleUtils {
	
    /**
     * These are compared with Locale.getLanguage(), so the region is ignored. For example, zh_TW
     * and zh_CN both match Chinese.
     */
    private static final String[] NON_ENGLISH_LANGUAGES = new String[] {
        Locale.JAPANESE.getLanguage(),
        Locale.KOREAN.getLanguage(),
        Locale.CHINESE.getLanguage()
    };
    
    public static Locale getAppLocale() {
        Context _context = GalleryApplication.getAppContext();
        Configuration config = _context.getResources().getConfiguration();
        return config.locale;
    }
    
    /**
     * Returns false for Japanese, Korean and Chinese, true for any other language.
     */
    public static boolean isEnglishSpeakingLocale(Locale locale) {
        boolean isEnglish = true;
        // A null locale throws NullPointerException here.
        String targetLang = locale.getLanguage();
        for (String lang : NON_ENGLISH_LANGUAGES) {
            if (lang.equals(targetLang)) {
                isEnglish = false;
                break;
            }
        }
        return isEnglish;
    }
    
    /**
     * Whether numbers are abbreviated with kilo and million units in this locale.
     */
    public static boolean isKiloAndMillonUsingLocale(Locale locale) {
      // This gives the same answer as isEnglishSpeakingLocale, so the three listed languages are
      // the only ones that do not abbreviate.
      return isEnglishSpeakingLocale(locale);
    }
    
    
}
