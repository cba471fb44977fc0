/*
 * Declares the read/write contract for the app's basic settings, with one getter and setter per
 * value, plus the LocaleType enum of supported languages. Each LocaleType bundles a Locale, a
 * string resource and several codes. Its two static lookups resolve a constant from a nation code
 * or from an API language code, falling back to ENGLISH.
 */
package jp.quatenex.pick.android.camera.common.preference;

import java.util.Locale;

import jp.quatenex.pick.camera.R;

public interface BasicPreference {

    public boolean getShowRecentPhoto();
    public void setShowRecentPhoto(boolean show);

    public boolean getPushNotification();
    public void setPushNotification(boolean enabled);
    
    public boolean getSoundEffect();
    public void setSoundEffect(boolean enabled);

    public LocaleType getLocale();
    public void setLocale(LocaleType type);
    /**
     * Gives the language to use when none has been chosen, rather than the stored choice.
     */
    public LocaleType getDefaultLocale();

    /**
     * Zero from an implementation means no version code has been stored yet.
     */
    public int getLatestVersionCode();
    public void setLatestVersionCode(int Version);

    public boolean getUseLineGallery();
    public void setUseLineGallery(boolean enabled);

    public boolean getInitialStampBtnEnabled();
    public void setInitialStampBtnEnabled(boolean enabled);

    public boolean getUseHomeFlag();
    public void setUseHomeFlag(boolean enabled);

    /**
     * Implementations store a LocaleType by its ordinal, so inserting or reordering constants
     * changes which language a stored value reads back as.
     */
    public static enum LocaleType {
        ENGLISH     (Locale.US,             R.string.setting_basic_language_en,   "EN",    "English",              102, "en",     "en"),
        JAPANESE    (Locale.JAPAN,          R.string.setting_basic_language_jp,   "JA",    "Japanese",             103, "ja",     "ja"),
        KOREAN      (Locale.KOREA,          R.string.setting_basic_language_kr,   "KO",    "Korean",               104, "kr",     "ko"),
        CHINA       (Locale.CHINA,          R.string.setting_basic_language_cn,   "ZH-Hans","Chinese: Simplified", 105, "zhhans", "zh-hans"),
        TAIWAN      (Locale.TAIWAN,         R.string.setting_basic_language_tw,   "ZH-Hant","Chinese: Traditional",106, "zhhant", "zh-hant"),
        THAILAND    (new Locale("th", "TH"),R.string.setting_basic_language_th,   "TH",    "Thai",                 107, "th",     "th"),
        FRENCH      (Locale.FRANCE,         R.string.setting_basic_language_fr,   "FR",    "French",                  108, "fr",  "fr"),
        SPANISH     (new Locale("es", "ES"),R.string.setting_basic_language_es,   "ES",    "Spanish",                 109, "es",  "es"),

        ;

        public final Locale locale;
        public final int    resId;
        public final String nationCode;
        public final String sectionName;

        public final long   sectionId;
        public final String nClickCode;
        public final String languageCodeForApi;

        private LocaleType(Locale locale, int resId, String nationCode, String sectionName, long sectionId, String nClickCode, String languageCodeForApi) {
            this.locale     = locale;
            this.resId      = resId;
            this.nationCode = nationCode;
            this.sectionName = sectionName;
            this.sectionId = sectionId;
            this.nClickCode = nClickCode;
            this.languageCodeForApi = languageCodeForApi;
        }

        /**
         * Compares nationCode with case-sensitive equals, so "ZH-Hant" resolves to TAIWAN while
         * "zh-hant" or null falls through to ENGLISH.
         */
        public static LocaleType getLocaleType(String nationCode) {
            for (LocaleType type : values()) {
                if (type.nationCode.equals(nationCode)) {
                    return type;
                }
            }
            
            return ENGLISH;
        }

        /**
         * Matches against languageCodeForApi, the lowercase column, so "zh-hans" gives CHINA and
         * "ZH-Hans" gives ENGLISH; any unmatched input, null included, also gives ENGLISH.
         */
        public static LocaleType getLocaleTypeFromApi(String api) {
            for (LocaleType type : values()) {
                if (type.languageCodeForApi.equals(api)) {
                    return type;
                }
            }

            return ENGLISH;
        }
    }
}
