package jp.quatenex.android.common.login.util;

import android.content.res.Configuration;

import java.util.Locale;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.common.android.login.LoginConfig;

/**
 * 多言語処理用クラス
 */
public class LanguageUtil{

	// Locale設定
	private static Locale loginLocale = null;

	// Locale言語設定
	private static String localeLanguage = null;

	// Locale言語フラグの設定
	private static LocaleFlag loginLocaleFlag = null;

	/**
	 * Locale がEnglishかどうか
	 *
	 * @param locale ロケール
	 * @return true : 英語の場合
	 */
	public static boolean isLocaleEnglish(Locale locale) {
		return locale.equals(Locale.ENGLISH)
				|| locale.equals(Locale.UK)
				|| locale.equals(Locale.US);
	}

	/**
	 * Locale がJapanかどうか
	 *
	 * @param locale ロケール
	 * @return true : 日本語の場合
	 */
	public static boolean isLocaleJapan(Locale locale) {
		return locale.equals(Locale.JAPAN)
				|| locale.equals(Locale.JAPANESE);
	}

	/**
	 * Locale がKoreanかどうか
	 *
	 * @param locale ロケール
	 * @return true : 韓国語の場合
	 */
	public static boolean isLocaleKorea(Locale locale) {
		return locale.equals(Locale.KOREA)
				|| locale.equals(Locale.KOREAN);
	}

	/**
	 * Locale が中国かどうか
	 *
	 * @param locale ロケール
	 * @return true : 中国語(簡体字)の場合
	 */
	public static boolean isLocaleChina(Locale locale) {
		return locale.equals(Locale.SIMPLIFIED_CHINESE)
				|| locale.equals(Locale.CHINA)
				|| locale.equals(Locale.CHINESE);
	}

	/**
	 * Locale が台湾かどうか
	 *
	 * @param locale ロケール
	 * @return true : 中国語(繁体字)の場合
	 */
	public static boolean isLocaleTaiwan(Locale locale) {
		return locale.equals(Locale.TAIWAN)
				|| locale.equals(Locale.TRADITIONAL_CHINESE);
	}

	/**
	 * ロケールフラグを設定する
	 *
	 * @param locale ロケール
	 */
	public static void setLocaleFlag(Locale locale){

		// Locales that match none of the checks below fall back to English.
		if (isLocaleEnglish(locale)) {
			loginLocaleFlag = LocaleFlag.en;
		} else if (isLocaleJapan(locale)) {
			loginLocaleFlag = LocaleFlag.ja;
		} else if (isLocaleKorea(locale)) {
			loginLocaleFlag = LocaleFlag.ko;
		} else if (isLocaleChina(locale)) { //中国の場合
			loginLocaleFlag = LocaleFlag.zh_CN;
		} else if (isLocaleTaiwan(locale)) { //台湾の場合
			loginLocaleFlag = LocaleFlag.zh_TW;
		} else {
			loginLocaleFlag = LocaleFlag.en;
		}

	}

	/**
	 * ローカライズ言語を設定する
	 */
	public static void initLocaleLanguage(){
		if(loginLocaleFlag == LocaleFlag.zh_CN)
		{
			localeLanguage = "zh";
		}
		else if(loginLocaleFlag == LocaleFlag.zh_TW)
		{
			// Only the two Chinese flags get fixed language strings. Every other flag uses the
			// Locale's toString form, such as "ja_JP".
			localeLanguage = "zh-hant";
		}
		else
		{
			// This is safe from recursion because execute sets loginLocale before it calls this
			// method.
			localeLanguage = getLoginLocale().toString();
		}
	}

	/**
	 * 指定したロケールで loginLocale 及びロケール言語フラグを設定します。
	 * LoginLocale : 現在の指定言語のロケール値 ロケール言語フラグ : 現在の指定言語のロケール言語値
	 *
	 * @param locale Locale
	 */
	public static void execute(Locale locale) {

		// LoginLocale の設定
		setLoginLocale(locale);

		// ロケールの言語フラグを設定
		setLocaleFlag(locale);

		// ロケールのローカライズ言語を設定
		initLocaleLanguage();

		// Loadするリソースを変更
		Configuration conf = new Configuration();
		// Resources are switched to the given locale for the whole app context, not only for this
		// class.
		conf.locale = locale;
		LoginConfig.getContext().getResources().updateConfiguration(conf,
				LoginConfig.getContext().getResources().getDisplayMetrics());
	}

	/**
	 * ロケールの値を設定
	 * @param locale
	 */
	public static void setLoginLocale(Locale locale){
		loginLocale = locale;
	}

	/**
	 * ロケールの値を取得
	 * @return locale
	 */
	public static Locale getLoginLocale(){
		// A null value triggers lazy setup from the current device configuration. This needs
		// LoginConfig's context to be set already.
		if (loginLocale == null) {
			execute(LoginConfig.getContext().getResources().getConfiguration().locale);
		}
		return loginLocale;
	}

	/**
	 * ロケールフラグを取得
	 * @return locale flag
	 */
	public static LocaleFlag getLoginLocaleFlag(){
		if (loginLocaleFlag == null) {
			execute(LoginConfig.getContext().getResources().getConfiguration().locale);
		}
		return loginLocaleFlag;
	}

	/**
	 * languageの文字列を取得
	 * @return String language
	 */
	public static String getLanguageString(){
		// An empty language string, not only null, also triggers setup again.
		if(StringUtils.isEmpty(localeLanguage)) {
			execute(LoginConfig.getContext().getResources().getConfiguration().locale);
		}

		return localeLanguage;
	}

}
