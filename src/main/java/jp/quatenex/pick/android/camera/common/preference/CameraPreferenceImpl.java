/*
 * Reads and writes camera settings directly and synchronously in shared preferences. Most values
 * live in the "cameraSettings" file opened with MODE_MULTI_PROCESS. The first-launch flag lives in
 * a separate "appInfo" file, and the new-mark flag opens the settings file with MODE_PRIVATE. Enum
 * settings are stored as strings (paramName or toString) and mapped back through each type's
 * getType. Shot type is stored as a single boolean, and touch-shot type falls back to a legacy
 * boolean key. Every setter blocks until commit returns, which is why the async wrapper runs them
 * on HandyExecutor.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;

public class CameraPreferenceImpl implements CameraPreference {

    public static final String PREFERENCE_FILE_NAME = "cameraSettings";

    public static final String PREF_KEY_FLASH = "flash";
    public static final String PREF_KEY_ASPECT_RATIO = "aspectRatio";
    public static final String PREF_KEY_FLIP_FLAG_FOR_SELF_CAMERA = "flipFlagForSelfCamera";
    public static final String PREF_KEY_FOCUS_SOUND_FLAG = "focusSoundFlag";
    /**
     * The camera sound mute flag is stored under this key.
     */
    public static final String PREF_KEY_SHUTTER_SOUND_FLAG = "shutterSoundFlag";
    /**
     * Holds true for SingleShot and false for any other shot type.
     */
    public static final String PREF_KEY_SINGLE_SHOT_FLAG = "singleShotFlag";
    public static final String PREF_KEY_TOUCH_SHOT_TYPE = "touchShotType";
    /**
     * A legacy boolean key. It is read only when the newer touch-shot-type key is absent, and it
     * is never written or removed here.
     */
    public static final String PREF_KEY_TOUCH_SHOT_MODE_FLAG = "touchShotModeFlag";
    public static final String PREF_KEY_GRID_MODE_FLAG = "gridModeFlag";
    public static final String PREF_KEY_INCLINOMETER_MODE_FLAG = "inclinometerModeFlag";
    public static final String PREF_KEY_TOUCH_SHOT_TOOPTIP_FLAG = "touchShotToolTipFlag";
    public static final String PREF_KEY_SHOW_CAMERA_STATUS_FLAG = "showCameraStatusFlag";
    public static final String PREF_KEY_SAVED_IMAGE_URI = "savedImageUri";
    public static final String PREF_KEY_FLIP_HOME_NEW_MARK = "flipHomeNewMarkFlag";
    /**
     * These two constants use the separate appInfo file rather than the camera settings file.
     */
    static final String PREFS_APP_INFO = "appInfo";
    static final String PREF_FIRST_INSTANCED = "firstInstanced";

    private final Context context;

    /**
     * Package-private, so outside this package instances come only through
     * CameraPreferenceAsyncImpl.
     */
    CameraPreferenceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setFlashType(FlashType flashType) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        // Stores the enum's paramName string, which getFlashType maps back through
        // FlashType.getType. A null flashType throws NullPointerException.
        edit.putString(PREF_KEY_FLASH, flashType.paramName);
        edit.commit();
    }

    @Override
    public FlashType getFlashType() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        // When nothing is stored, AUTO's paramName is looked up, so the result defaults to AUTO.
        return FlashType.getType(preference.getString(PREF_KEY_FLASH, FlashType.AUTO.paramName));
    }

    @Override
    public AspectRatioType getAspectRatioType() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        // The value is stored via toString and parsed with getType; when the key is missing it
        // defaults to FOUR_TO_THREE.
        return AspectRatioType.getType(preference.getString(PREF_KEY_ASPECT_RATIO,
                AspectRatioType.FOUR_TO_THREE.toString()));
    }

    @Override
    public void setAspectRatioType(AspectRatioType flashType) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putString(PREF_KEY_ASPECT_RATIO, flashType.toString());
        edit.commit();
    }

    @Override
    public boolean getFlipFlagForSelfCamera() {
        // Defaults to true when the key has never been written.
        return context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS).getBoolean(PREF_KEY_FLIP_FLAG_FOR_SELF_CAMERA, true);
    }

    @Override
    public void setFlipFlagForSelfCamera(boolean selfCameraFlag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putBoolean(PREF_KEY_FLIP_FLAG_FOR_SELF_CAMERA, selfCameraFlag);
        edit.commit();
    }

    @Override
    public boolean getFocusSoundFlag() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS)
                .getBoolean(PREF_KEY_FOCUS_SOUND_FLAG, false);
    }

    @Override
    public void setFocusSoundFlag(boolean focusSoundFlag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putBoolean(PREF_KEY_FOCUS_SOUND_FLAG, focusSoundFlag);
        edit.commit();
    }

    @Override
    public ShotType getShotType() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        // A missing key counts as single shot. For example, after setShotType(null) the stored
        // value is false, so this returns ContinuousShot.
        boolean singleShotFlag = preference.getBoolean(PREF_KEY_SINGLE_SHOT_FLAG, true);
        return singleShotFlag ? ShotType.SingleShot : ShotType.ContinuousShot;
    }

    @Override
    public void setShotType(ShotType shotType) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        // Calling equals on the constant rather than on the argument means a null shotType stores
        // false instead of throwing.
        edit.putBoolean(PREF_KEY_SINGLE_SHOT_FLAG, ShotType.SingleShot.equals(shotType));
        edit.commit();
    }

    @Override
    public TouchShotType getTouchShotType() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        TouchShotType result;
        // The boolean key is used only when it exists and the new key does not: true maps to ON
        // and false to OFF. Once setTouchShotType has written the new key, the new key wins even
        // though the old one is still present.
        if (!preference.contains(PREF_KEY_TOUCH_SHOT_TYPE)
                && preference.contains(PREF_KEY_TOUCH_SHOT_MODE_FLAG)) {
            // 이전 형식의 터치샷 모드 플래그만 저장되어 있는 경우
            boolean touchShotModeFlag = preference.getBoolean(PREF_KEY_TOUCH_SHOT_MODE_FLAG, false);
            result = touchShotModeFlag ? TouchShotType.ON : TouchShotType.OFF;
        } else {
            // With neither key present, the OFF default string is passed to getType.
            result = TouchShotType.getType(preference.getString(PREF_KEY_TOUCH_SHOT_TYPE,
                    TouchShotType.OFF.toString()));
        }
        return result;
    }

    @Override
    public void setTouchShotType(TouchShotType touchShotType) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putString(PREF_KEY_TOUCH_SHOT_TYPE, touchShotType.toString());
        edit.commit();
    }

    @Override
    public boolean getGridModeFlag() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS)
                .getBoolean(PREF_KEY_GRID_MODE_FLAG, false);
    }

    @Override
    public void setGridModeFlag(boolean gridModeFlag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putBoolean(PREF_KEY_GRID_MODE_FLAG, gridModeFlag);
        edit.commit();
    }

    @Override
    public boolean getInclinometerModeFlag() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS).getBoolean(PREF_KEY_INCLINOMETER_MODE_FLAG, false);
    }

    @Override
    public void setInclinometerModeFlag(boolean inclinometerModeFlag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putBoolean(PREF_KEY_INCLINOMETER_MODE_FLAG, inclinometerModeFlag);
        edit.commit();
    }

    @Override
    public boolean getCameraInstancedFirst() {
        // Reads from the appInfo file. It defaults to true until setCameraInstancedFirst(false) is
        // committed.
        return context.getSharedPreferences(PREFS_APP_INFO, Context.MODE_MULTI_PROCESS).getBoolean(
                PREF_FIRST_INSTANCED, true);
    }

    @Override
    public void setCameraInstancedFirst(boolean cameraInstancedFirst) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_APP_INFO,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preferences.edit();
        edit.putBoolean(PREF_FIRST_INSTANCED, cameraInstancedFirst);
        edit.commit();
    }

    @Override
    public void setCameraSoundMuteFlag(boolean shutterSoundFlag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        // The mute flag is stored under the shutter-sound key and reads back false by default.
        edit.putBoolean(PREF_KEY_SHUTTER_SOUND_FLAG, shutterSoundFlag);
        edit.commit();
    }

    @Override
    public boolean getCameraSoundMuteFlag() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS)
                .getBoolean(PREF_KEY_SHUTTER_SOUND_FLAG, false);
    }

    @Override
    public void setShowCameraStatusFlag(boolean showCameraStatusFlag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putBoolean(PREF_KEY_SHOW_CAMERA_STATUS_FLAG, showCameraStatusFlag);
        edit.commit();
    }

    @Override
    public boolean getShowCameraStatusFlag() {
        // Unlike most flags here, this one defaults to true.
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS)
                .getBoolean(PREF_KEY_SHOW_CAMERA_STATUS_FLAG, true);
    }

    @Override
    public void setSavedImageUri(Uri uri) {
        // Null is replaced by EMPTY_URI before writing, so toString is never called on null.
        if (uri == null) {
            uri = EMPTY_URI;
        }

        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        edit.putString(PREF_KEY_SAVED_IMAGE_URI, uri.toString());
        edit.commit();
    }

    @Override
    public Uri getSavedImageUri() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        // A missing key returns the shared EMPTY_URI constant, while any stored string, including
        // EMPTY_URI's own, is parsed into a new Uri.
        String uriStr = preference.getString(PREF_KEY_SAVED_IMAGE_URI, null);
        if (uriStr == null) {
            return EMPTY_URI;
        } else {
            return Uri.parse(uriStr);
        }
    }

    @Override
    public boolean getFlipHomeNewMarkFlag() {
        // Opens the same file with MODE_PRIVATE instead of MODE_MULTI_PROCESS. The flag defaults
        // to true until it is cleared.
        return context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE).getBoolean(PREF_KEY_FLIP_HOME_NEW_MARK, true);
    }

    @Override
    public void clearFlipHomeNewMarkFlag() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        Editor edit = preference.edit();
        // The only write for this key, and it always stores false.
        edit.putBoolean(PREF_KEY_FLIP_HOME_NEW_MARK, false);
        edit.commit();
    }

}
