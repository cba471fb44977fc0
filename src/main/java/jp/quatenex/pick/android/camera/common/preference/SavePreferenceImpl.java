/*
 * Stores and reads the camera's save settings in the SharedPreferences file named by
 * PREFERENCE_FILE_NAME: save flags and resolutions per photo type, save location, sharing
 * resolution and two GPS-info flags. Each setter writes one key and commits; each getter reads one
 * key with its own default. On an empty file, saving is allowed, the location is Internal, the
 * sharing resolution is HIGH and GPS saving is off. The resolution getters also adjust the stored
 * value by photo type and by MemoryStrategy limits before returning it. The original-photo getter
 * moves a leftover older key into the current one when it finds it.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.pick.android.camera.common.model.SharingPhotoResolutionType;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;

public class SavePreferenceImpl implements SavePreference {

    public static final String PREFERENCE_FILE_NAME = "SavePreference";

    /**
     * Read as the fallback for the older original-resolution key when that key is absent.
     */
    static final int INVALID_VALUE = -1;

    private static final String PREF_KEY_SAVE_TAKEN_PHOTO_GPS_INFO = "saveTakenPhotoGPSInfo";
    private static final String PREF_KEY_SAVE_EDITED_PHOTO_GPS_INFO = "saveTakenEditedGPSInfo";

    private static final String PREF_SAVE_LOCATION = "prefSaveLocation";

    private static final String PREF_SHARING_PHOTO_RESOLUTION = "prefSharingPhotoResolution";

    /**
     * No SharedPreferences instance is kept; every method looks the file up again through this
     * context.
     */
    private Context context;

    SavePreferenceImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSaveAllowed(PhotoType type) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // A photo type whose flag was never written counts as allowed.
        return preference.getBoolean(type.saveFlagPreference, true);
    }

    @Override
    public void setSaveAllowed(PhotoType type, boolean allowed) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(type.saveFlagPreference, allowed);
        editor.commit();
    }

    @Override
    public SaveLocationType getSaveLocationType() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // The location is stored as the enum ordinal, so reordering the SaveLocationType constants
        // changes what existing stored values mean; a missing key gives Internal.
        SaveLocationType saveLocationType = SaveLocationType.values()[preference.getInt(PREF_SAVE_LOCATION,
                SaveLocationType.Internal.ordinal())];
        return saveLocationType;
    }

    @Override
    public void setSaveLocationType(SaveLocationType type) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(PREF_SAVE_LOCATION, type.ordinal());
        editor.commit();
    }

    @Override
    public ResolutionType getPhotoResolution(PhotoType type) {
        // Only DECORATED takes the decorated path; every other PhotoType is resolved as an
        // original photo.
        return type.equals(PhotoType.DECORATED) ? getDecoratedPhotoResolution() : getOriginalPhotoResolution();
    }

    ResolutionType getOriginalPhotoResolution() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

        // With no stored value, the original resolution starts as HIGHEST before the migration and
        // the memory limit below adjust it.
        ResolutionType resolutionType = ResolutionType.getResolutionTypeFromValue(preference.getInt(
                PhotoType.ORIGINAL.resolutionPreference, ResolutionType.HIGHEST.valueInPreference));

        // 이전 원본 해상도 설정값이 남아 있다면 옮기고 삭제한다.
        ResolutionType oldResolutionType = ResolutionType.getResolutionTypeFromValue(preference
                .getInt("prefOriginalPhotoResolution", INVALID_VALUE), null);
        if (oldResolutionType != null) {
            // 중간해상도였다면 원본도 중간해상도로 유지한다.
            // 중간해상도외에는 defalutValue에 의해 최고해상도설정값은 처음부터 있는 것으로 처리된다.
            if (oldResolutionType.equals(ResolutionType.MEDIUM)) {
                resolutionType = ResolutionType.MEDIUM;
                // The new key is written before the old one is removed, so an interruption between
                // the two commits leaves the old key to be migrated again on the next read.
                setPhotoResolution(PhotoType.ORIGINAL, ResolutionType.MEDIUM);
            }

            // For example, an old HIGH value leaves resolutionType at the HIGHEST default, and
            // only the old key is removed, so the ORIGINAL key stays unset.
            SharedPreferences.Editor editor = preference.edit();
            editor.remove("prefOriginalPhotoResolution");
            editor.commit();
        }

        // This limit applies on every read and is never written back, so a stored HIGHEST is
        // returned as HIGH while the strategy disallows it and as HIGHEST once it allows it.
        if (resolutionType.equals(ResolutionType.HIGHEST) && !MemoryStrategy.strategy.isHighestAvailableAtOriginal()) {
            resolutionType = ResolutionType.HIGH;
        }
        return resolutionType;
    }

    ResolutionType getDecoratedPhotoResolution() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

        // Decorated photos default to HIGH rather than HIGHEST.
        ResolutionType resolutionType = ResolutionType.getResolutionTypeFromValue(preference.getInt(
                PhotoType.DECORATED.resolutionPreference, ResolutionType.HIGH.valueInPreference));

        // 데코레이트는 최고해상도가 있다면 고해상도로 변경한다.
        if (resolutionType.equals(ResolutionType.HIGHEST)) {
            resolutionType = ResolutionType.HIGH;
        }

        // 메모리가 부족한 기종에서는 데코레이트는 고해상도를 사용하지 못하도록 한다.
        if (!MemoryStrategy.strategy.isHighAvailableAtDecorated()) {
            // This runs after the HIGHEST-to-HIGH step and replaces whatever was stored, so on
            // such devices the decorated resolution read here is always MEDIUM.
            resolutionType = ResolutionType.MEDIUM;
        }

        return resolutionType;
    }

    @Override
    public void setPhotoResolution(PhotoType photoType, ResolutionType resolution) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = preference.edit();
        // The raw valueInPreference is stored unchanged; the getters apply their limits only when
        // reading.
        editor.putInt(photoType.resolutionPreference, resolution.valueInPreference);
        editor.commit();
    }

    @Override
    public SharingPhotoResolutionType getSharingPhotoResolution() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Stored by ordinal like the save location; a missing key gives HIGH.
        return SharingPhotoResolutionType.values()[preference.getInt(PREF_SHARING_PHOTO_RESOLUTION,
                SharingPhotoResolutionType.HIGH.ordinal())];
    }

    @Override
    public void setSharingPhotoResolution(SharingPhotoResolutionType resolution) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(PREF_SHARING_PHOTO_RESOLUTION, resolution.ordinal());
        editor.commit();
    }

    @Override
    public boolean isTakenPhotoGPSInfoSaving() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // GPS info saving for taken photos stays off until it is set.
        return preference.getBoolean(PREF_KEY_SAVE_TAKEN_PHOTO_GPS_INFO, false);
    }

    @Override
    public void setTakePhotoGPSInfoSaving(boolean saving) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_SAVE_TAKEN_PHOTO_GPS_INFO, saving);
        editor.commit();
    }

    @Override
    public boolean isEditedPhotoGPSInfoSaving() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // GPS info saving for edited photos also defaults to off.
        return preference.getBoolean(PREF_KEY_SAVE_EDITED_PHOTO_GPS_INFO, false);
    }

    @Override
    public void setEditedPhotoGPSInfoSaving(boolean saving) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREF_KEY_SAVE_EDITED_PHOTO_GPS_INFO, saving);
        editor.commit();
    }

}
