/*
 * Lists the supported app languages, each with its Locale, label resource, nation code, display
 * name, click code and API language code. The three lookups each scan the constants in declared
 * order, return the first match, and fall back to ENGLISH when nothing matches.
 */
package jp.quatenex.pick.android.camera.common.preference;

import java.util.Locale;

import jp.quatenex.pick.R;

public enum LocaleType {

		ENGLISH(Locale.US, R.string.setting_basic_language_en, "EN", "English", "en", "en"),
		JAPANESE(Locale.JAPAN, R.string.setting_basic_language_jp, "JA", "Japanese", "ja", "ja"),
		KOREAN(Locale.KOREA, R.string.setting_basic_language_kr, "KO", "Korean", "kr", "ko"),
		CHINA(Locale.CHINA, R.string.setting_basic_language_cn, "ZH-Hans", "Chinese: Simplified", "zhhans", "zh-hans"),
		TAIWAN(Locale.TAIWAN, R.string.setting_basic_language_tw, "ZH-Hant", "Chinese: Traditional", "zhhant", "zh-hant"),
		/**
		 * Thai and Spanish have no Locale constant of their own, so they are built from language
		 * and country codes.
		 */
		THAILAND(new Locale("th", "TH"), R.string.setting_basic_language_th, "TH", "Thai", "th", "th"),
		
		FRENCH(Locale.FRANCE, R.string.setting_basic_language_fr, "FR", "French", "fr", "fr"), 
		SPANISH(new Locale("es", "ES"), R.string.setting_basic_language_es, "ES", "Spanish", "es", "es"),
		;
	
	public final Locale locale;
	public final int resId;
	public final String nationCode;
	public final String sectionName;
	public final String nClickCode;
	public final String languageCodeForApi;

	LocaleType(Locale locale, int resId, String nationCode, String sectionName, String nClickCode, String languageCodeForApi) {
		this.locale = locale;
		this.resId = resId;
		this.nationCode = nationCode;
		this.sectionName = sectionName;
		this.nClickCode = nClickCode;
		this.languageCodeForApi = languageCodeForApi;
	}

	/**
	 * The match is exact and case-sensitive, so "ZH-Hant" gives TAIWAN but "zh-hant" gives
	 * ENGLISH; a null argument also gives ENGLISH, because equals(null) is false.
	 */
	public static LocaleType getLocaleType(String nationCode) {
		for (LocaleType item : values()) {
			if (item.nationCode.equals(nationCode)) {
				return item;
			}
		}
		
		return ENGLISH;
	}

	/**
	 * The API codes can differ from the click codes; KOREAN uses "ko" here but "kr" as its click
	 * code.
	 */
	public static LocaleType getLocaleTypeFromApi(String languageCodeForApi) {
		for (LocaleType item : values()) {
			if (item.languageCodeForApi.equals(languageCodeForApi)) {
				return item;
			}
		}
		
		return ENGLISH;
	}

	/**
	 * A Locale matches only when its language, country and variant all agree, so Locale.ENGLISH,
	 * which has no country, falls back to ENGLISH rather than matching Locale.US.
	 */
	public static LocaleType getLocaleTypeFromLocale(Locale locale) {
		for (LocaleType item : values()) {
			// Compares by value, so an equal locale built with new Locale also matches,
			// including THAILAND and SPANISH when given a separate instance.
			if (item.locale.equals(locale)) {
				return item;
			}
		}
		
		return ENGLISH;
	}


}
