/*
 * Reads and writes the basic settings in one SharedPreferences file, opening it on every call
 * instead of keeping a handle. Getters fall back to per-key defaults when a key is absent, and
 * each setter commits one key synchronously. The language is stored as a LocaleType ordinal. When
 * none is stored, the device's default Locale is mapped to a LocaleType through a table filled in
 * the constructor, with ENGLISH as the fallback.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;

public class BasicPreferenceImpl implements BasicPreference {

    public static final String PREFERENCE_FILE_NAME = "basicSettings";
    /**
     * MODE_MULTI_PROCESS asks Android to reload the file if another process changed it; since each
     * method calls getSharedPreferences anew, every read can pick that change up.
     */
    private static final int PREFERENCE_MODE = Context.MODE_MULTI_PROCESS;

    private static final String PREF_KEY_SHOW_RECENT_PHOTO = "showRecentPhoto";
    private static final String PREF_KEY_PUSH_NOTIFICATION = "pushNotification";
    private static final String PREF_KEY_SOUND_EFFECT = "soundEffect";
    private static final String PREF_KEY_LOCALE = "locale";
    /**
     * The key string keeps its own spelling; changing it would orphan values already stored under
     * it.
     */
    private static final String PREF_KEY_LATEST_VERSION = "lastestVersion";
    private static final String PREF_KEY_USE_LINE_GALLERY = "useLineGallery";
    private static final String PREF_KEY_INITIAL_STAMP_BTN_ENABLED = "initialStampBtnEnabled";
    private static final String PREF_KEY_HOME_ENABLED = "homeEnabled";

    private Context context;
    /**
     * Keyed by exact Locale equality on language, country and variant, so only the listed locales
     * resolve.
     */
    private HashMap<Locale, LocaleType> defaultLocaleMap = new HashMap<Locale, LocaleType>();

    /**
     * Package-private; the table is filled here, before any getDefaultLocale call can run.
     */
    BasicPreferenceImpl(Context context) {
        this.context = context;
        initLocaleMap();
    }

    /**
     * Locale.CHINA, SIMPLIFIED_CHINESE and PRC are all zh_CN, and TAIWAN equals
     * TRADITIONAL_CHINESE, so the repeated puts overwrite with the same value; language-only keys
     * such as Locale.JAPANESE catch devices that report no country.
     */
    private void initLocaleMap() {
        defaultLocaleMap.put(Locale.JAPAN, LocaleType.JAPANESE);
        defaultLocaleMap.put(Locale.JAPANESE, LocaleType.JAPANESE);

        defaultLocaleMap.put(Locale.KOREA, LocaleType.KOREAN);
        defaultLocaleMap.put(Locale.KOREAN, LocaleType.KOREAN);

        defaultLocaleMap.put(Locale.CHINA, LocaleType.CHINA);
        defaultLocaleMap.put(Locale.CHINESE, LocaleType.CHINA);
        defaultLocaleMap.put(Locale.SIMPLIFIED_CHINESE, LocaleType.CHINA);
        defaultLocaleMap.put(Locale.PRC, LocaleType.CHINA);

        defaultLocaleMap.put(Locale.TAIWAN, LocaleType.TAIWAN);
        defaultLocaleMap.put(Locale.TRADITIONAL_CHINESE, LocaleType.TAIWAN);
    }

    @Override
    public boolean getShowRecentPhoto() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        return preference.getBoolean(PREF_KEY_SHOW_RECENT_PHOTO, true);
    }

    @Override
    public void setShowRecentPhoto(boolean show) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_SHOW_RECENT_PHOTO, show);
        // commit writes synchronously and its boolean result is dropped; the same holds for every
        // setter here.
        editor.commit();
    }

    @Override
    public LocaleType getLocale() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        // -1 marks no stored choice; any other value is an ordinal, e.g. 2 reads back as KOREAN.
        int value = preference.getInt(PREF_KEY_LOCALE, -1);

        if (value == -1) {
            return getDefaultLocale();
        }

        // values()[value] throws ArrayIndexOutOfBoundsException if the stored ordinal is beyond
        // the current number of constants.
        return LocaleType.values()[value];
    }

    /**
     * Works from Locale.getDefault() at call time, not from the stored setting; e.g. ja_JP gives
     * JAPANESE, while en_GB, fr_FR or th_TH are not in the map and give ENGLISH.
     */
    @Override
    public LocaleType getDefaultLocale() {
        Locale defaultLocale = Locale.getDefault();
        LocaleType defaultLocaleType = defaultLocaleMap.get(defaultLocale);
        if (defaultLocaleType == null) {
            defaultLocaleType = LocaleType.ENGLISH;
        }
        return defaultLocaleType;
    }
    
    @Override
    public void setLocale(LocaleType localeType) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        // Stores the ordinal, so the order of the LocaleType constants is part of the stored
        // format.
        editor.putInt(PREF_KEY_LOCALE, localeType.ordinal());
        editor.commit();
    }
    
    @Override
    public int getLatestVersionCode() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        // 0 when absent; BasicPreferenceAsyncImpl also treats 0 as not yet loaded.
        return preference.getInt(PREF_KEY_LATEST_VERSION, 0);
    }
    
    @Override
    public void setLatestVersionCode(int versionCode) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(PREF_KEY_LATEST_VERSION, versionCode);
        editor.commit();
    }

    @Override
    public boolean getPushNotification() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        return preference.getBoolean(PREF_KEY_PUSH_NOTIFICATION, true);
    }

    @Override
    public void setPushNotification(boolean enabled) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_PUSH_NOTIFICATION, enabled);
        editor.commit();
    }

    @Override
    public boolean getSoundEffect() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        return preference.getBoolean(PREF_KEY_SOUND_EFFECT, true);
    }

    @Override
    public void setSoundEffect(boolean enabled) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_SOUND_EFFECT, enabled);
        editor.commit();
    }

    @Override
    public boolean getUseLineGallery() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        return preference.getBoolean(PREF_KEY_USE_LINE_GALLERY, true);
    }

    @Override
    public void setUseLineGallery(boolean enabled) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_USE_LINE_GALLERY, enabled);
        editor.commit();
    }

    @Override
    public boolean getInitialStampBtnEnabled() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        return preference.getBoolean(PREF_KEY_INITIAL_STAMP_BTN_ENABLED, true);
    }

    @Override
    public void setInitialStampBtnEnabled(boolean enabled) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_INITIAL_STAMP_BTN_ENABLED, enabled);
        editor.commit();
    }

    @Override
    public boolean getUseHomeFlag() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        // Unlike the other flags, which default to true, the home flag defaults to false.
        return preference.getBoolean(PREF_KEY_HOME_ENABLED, false);
    }

    @Override
    public void setUseHomeFlag(boolean enabled) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_HOME_ENABLED, enabled);
        editor.commit();
    }

}
