/*
 * Remembers the last camera id in two slots, one for beauty-mode launches and one for every other
 * launch type. Reads go through an in-memory cache that is filled lazily from SharedPreferences.
 * Writes update the cache at once and persist on a background task through HandyExecutor.
 * setContext must run before the first preference read or write, because both use the static
 * context.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

/**
 * 카메라ID를 유지하는 클래스.
 * 
 */
public class CameraIdHolder {

    static final int ID_HOLDERS_SIZE = 2;
    public static final String PREFERENCE_FILE_NAME = "cameraIdHolder";
    public static final String PREF_KEY_CAMERA_ID = "cameraId";

    static class IdHolder {
        /**
         * Nullable so that "not loaded yet" can be told apart from a stored id.
         */
        public Integer lastCameraId;
    }

    static CameraIdHolder instance;
    static Context context;

    public static CameraIdHolder instance() {
        if (instance == null) {
            instance = new CameraIdHolder();
        }
        return instance;
    }

    public static void setContext(Context context) {
        CameraIdHolder.context = context;
    }

    IdHolder[] idHolders;

    private CameraIdHolder() {
        idHolders = new IdHolder[ID_HOLDERS_SIZE];
        for (int i = 0; i < idHolders.length; i++) {
            idHolders[i] = new IdHolder();
        }
    }

    IdHolder getIdHolder(CameraLaunchType cameraLaunchType) {
        // Index 1 holds beauty-mode launches and index 0 every other type, which is why
        // ID_HOLDERS_SIZE is 2.
        return idHolders[cameraLaunchType.isBeautyMode() ? 1 : 0];
    }

    /**
     * The cache is set before the write is queued, so a getLastCameraId right after this sees the
     * new id even while the preference write is still pending.
     */
    public void updateCameraId(final CameraLaunchType type, final int cameraId) {
        getIdHolder(type).lastCameraId = cameraId;

        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                setLastCameraIdAtPreference(type, cameraId);
            }
        });
    }

    /**
     * Only the ableToReset flag of the passed type matters; when it is set, both slots go back to
     * their defaults.
     */
    public void reset(CameraLaunchType cameraLaunchType) {
        if (cameraLaunchType.ableToReset) {
            updateCameraId(CameraLaunchType.HOME_AS_CAMERA, CameraLaunchType.HOME_AS_CAMERA.getDefaultCameraId());
            updateCameraId(CameraLaunchType.BEAUTY, CameraLaunchType.BEAUTY.getDefaultCameraId());
        }
    }

    public int getLastCameraId(CameraLaunchType cameraLaunchType) {
        if (getIdHolder(cameraLaunchType).lastCameraId == null) {
            getIdHolder(cameraLaunchType).lastCameraId = getLastCameraIdFromPreference(cameraLaunchType);
        }

        return getIdHolder(cameraLaunchType).lastCameraId;
    }

    String getCameraIdKeyName(CameraLaunchType type) {
        String keyName = "";
        // Gives "cameraId" for normal launches and "cameraIdBeauty" for beauty mode, matching the
        // two cache slots.
        keyName += PREF_KEY_CAMERA_ID + (type.isBeautyMode() ? "Beauty" : "");
        return keyName;
    }

    int getLastCameraIdFromPreference(CameraLaunchType type) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		// Falls back to the type's default camera id when nothing is stored under the key.
		return pref.getInt(getCameraIdKeyName(type), type.getDefaultCameraId());
	}

	void setLastCameraIdAtPreference(CameraLaunchType type, int lastCameraId) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(getCameraIdKeyName(type), lastCameraId);		
		editor.commit();
	}
    
}
