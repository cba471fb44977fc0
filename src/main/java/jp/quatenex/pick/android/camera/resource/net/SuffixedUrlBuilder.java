/*
 * Appends the device's locale, country code and display width to request URLs and to POST bodies.
 * setContext must be called before any getter, because init reads the window and telephony
 * services and shared preferences through that static Context. init runs once per process under
 * the class lock. It takes the shorter screen side as the width and the SIM country ISO as the
 * country. When the SIM gives no code, it falls back to the last code stored in preferences, and
 * it writes back any non-empty code it uses.
 */
package jp.quatenex.pick.android.camera.resource.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.common.preference.LocaleType;

public class SuffixedUrlBuilder {
	public static final int MAX_REPRESENTATIVES = 10;
	public static final int MAX_REPRESENTATIVES_FOR_SHOP = 11;
	/**
	 * Used as the width until init reads the display, and kept if reading the display throws.
	 */
	private static final int DEFAULT_DISPLAY_WIDTH = 480;
	protected final static LogObject LOG = new LogObject("njapp");
	static final String PREFS_APP_LOCALE_URL = "appLocale";
	static final String PREF_CACHED_NETWORK_COUNTRY_ISO = "cachedNetworkCountryIso";
	private static Context context;

	private static volatile boolean inited = false;

	private static int displayWidth = DEFAULT_DISPLAY_WIDTH;

	static String countryIso;

	private static String getCachedNetworkCountryIso() {
		return context.getSharedPreferences(PREFS_APP_LOCALE_URL,
				Context.MODE_MULTI_PROCESS).getString(
				PREF_CACHED_NETWORK_COUNTRY_ISO, "");
	}

	/**
	 * Writes only a non-empty code that differs from the stored one, so a start with the same SIM
	 * commits nothing.
	 */
	private static void setCachedNetworkCountryIso(String cachedNetworkContryIso) {
		if (StringUtils.isEmpty(cachedNetworkContryIso))
			return;
		String old = getCachedNetworkCountryIso();
		if (old.equals(cachedNetworkContryIso))
			return;
		SharedPreferences pref = context.getSharedPreferences(
				PREFS_APP_LOCALE_URL, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_CACHED_NETWORK_COUNTRY_ISO,
				cachedNetworkContryIso);
		editor.commit();
	}

	static synchronized void init() {
		if (!inited) {
			try {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Taking the smaller side makes the width independent of orientation: a 1280x720
				// screen yields 720 either way.
				displayWidth = Math.min(display.getWidth(), display.getHeight());
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				countryIso = tm.getSimCountryIso();
			} catch (Exception e) {
				LOG.warn(e);
			}
			if (StringUtils.isEmpty(countryIso)) {
				countryIso = getCachedNetworkCountryIso();
				LOG.warn("countryIso is empty => loading from cache "
						+ countryIso);
			}
			
			// The cache lookup defaults to an empty string, so countryIso ends up "" rather than
			// null when neither source has a value.
			countryIso = countryIso.toUpperCase();
			
			setCachedNetworkCountryIso(countryIso);
			// Set even when the lookups failed, so the values are not read again during the
			// process.
			inited = true;
		}
	}

	public static String getSuffixedUrlFromUrl(String url) {
		init();
		String appLocale = getLocaleFromPreference();
		StringBuilder urlBuilder = new StringBuilder(128);
		// For url "/sections", country JP and width 720 this gives
		// "/sections?locale=<code>-JP&occ=JP&displayWidth=720", where <code> is the matched
		// LocaleType's API language code. The values are appended without URL encoding.
		urlBuilder.append(url).append("?locale=").append(appLocale)
				.append("&occ=").append(countryIso).append("&displayWidth=")
				.append(displayWidth);

		return urlBuilder.toString();
	}

	public static void populateBasePostParam(BaseJsonBodyForPost body) {
		body.locale = getLocale();
		body.displayWidth = getDisplayWidth();
		body.occ = getOcc();
		body.mrs = MAX_REPRESENTATIVES;
		body.mrss = MAX_REPRESENTATIVES_FOR_SHOP;
	}

	public static int getDisplayWidth() {
		init();
		return displayWidth;
	}

	public static String getLocale() {
		init();
		return getLocaleFromPreference();
	}

	public static String getOcc() {
		init();
		return countryIso;
	}

	public static String getLocaleFromPreference() {
		Locale locale = Locale.getDefault();
		LocaleType localeType = LocaleType.getLocaleTypeFromLocale(locale);
		String country = Locale.getDefault().getCountry();
		if (StringUtils.isEmpty(country)) {
			country = locale.getCountry();
		}
		return localeType.languageCodeForApi + "-" + country;
	}

	public static class BaseJsonBodyForPost {
		int displayWidth;
		int mrs;
		int mrss;
		String occ;
		String locale;
	}

	public static void setContext(Context context) {
		SuffixedUrlBuilder.context = context;
	}

}
