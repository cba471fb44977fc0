/*
 * Resolves the default locale to a supported one. An exact match from the set is kept; otherwise
 * the language alone is tried; otherwise Locale.US is used. The two checks compare against that
 * result.
 */
package jp.quatenex.pick.android.helper;

import java.util.HashSet;
import java.util.Locale;

public class LocaleHelper {
	static HashSet<Locale> supportedLocaleSet = new HashSet<Locale>();
	final static Locale DEFAULT_LOCALE;

	static {
		try {
			supportedLocaleSet.add(Locale.JAPANESE);
			supportedLocaleSet.add(Locale.JAPAN);
			supportedLocaleSet.add(Locale.SIMPLIFIED_CHINESE);
			supportedLocaleSet.add(Locale.TRADITIONAL_CHINESE);
			supportedLocaleSet.add(Locale.TAIWAN);
			supportedLocaleSet.add(Locale.PRC);
			supportedLocaleSet.add(Locale.CHINA);
			supportedLocaleSet.add(Locale.CHINESE);
			supportedLocaleSet.add(Locale.KOREAN);
			supportedLocaleSet.add(Locale.KOREA);
			// These locales are language-only, so they are reached through the language fallback
			// in getLocale.
			supportedLocaleSet.add(new Locale("es"));	//spanish
			supportedLocaleSet.add(new Locale("ar"));	//arabic
			supportedLocaleSet.add(new Locale("th"));	//thai
		} catch (Exception e) {
			e.printStackTrace();
		}
		DEFAULT_LOCALE = Locale.US;
	}

	public static Locale getLocale() {
		Locale currentLocale =  Locale.getDefault();
		if (!supportedLocaleSet.contains(currentLocale)) {
			String curLanguage = currentLocale.getLanguage();
			// For example, es_MX is not in the set but es is, so es is returned; fr_FR falls
			// through to Locale.US.
			Locale curLocale = new Locale(curLanguage);

			if (!supportedLocaleSet.contains(curLocale)) {
				currentLocale = DEFAULT_LOCALE;
			} else {
				currentLocale = curLocale;
			}
		}
		return currentLocale;
	}

	public static boolean isDefaultLocale() {
		return getLocale().equals(DEFAULT_LOCALE);
	}

	public static boolean isJapanLocale() {
		boolean isJapanLocale = false;
		Locale currentLocale = getLocale();

		// Both ja and ja_JP count, since getLocale can return either one.
		if (Locale.JAPANESE.equals(currentLocale) || Locale.JAPAN.equals(currentLocale)) {
			isJapanLocale = true;
		}

		return isJapanLocale;
	}
}
