/*
 * Enumerates the ways the camera screen can be started, each carrying three fixed flags, and turns
 * them into a default camera id, a stats mode and a home-flag check. Camera ids come from a static
 * map from facing to id, built once from the Camera API on the first front-facing lookup. Values
 * travel in a Parcel as their ordinal.
 */
package jp.quatenex.pick.android.camera.common.model;

import android.hardware.Camera;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.nstat.NStatHelper;

public enum CameraLaunchType implements Parcelable {
    NONE(false, false, false),

    HOME_AS_MENU(false, false, true),

    HOME_AS_CAMERA(false, false, true),

    LAUNCHED_FROM_HOME(true, false, false),

    BEAUTY(true, true, false);

    private final boolean isLaunchedFromHome;
    private final boolean facingFrontFlag;
    public final boolean ableToReset;

    CameraLaunchType(boolean isLaunchedFromHome, boolean facingFrontFlag, boolean ableToReset) {
        this.isLaunchedFromHome = isLaunchedFromHome;
        this.facingFrontFlag = facingFrontFlag;
        this.ableToReset = ableToReset;
    }

    public boolean isLaunchedFromHome() {
        return isLaunchedFromHome;
    }

    /**
     * With the stored home flag on, every type except HOME_AS_CAMERA answers true; with it off,
     * only HOME_AS_CAMERA does.
     */
    public boolean isTaskRootSameWithPreference() {
        if (BasicPreferenceAsyncImpl.instance().getUseHomeFlag()) {
            return !HOME_AS_CAMERA.equals(this);
        } else {
            return HOME_AS_CAMERA.equals(this);
        }
    }


    public static final LogObject LOG = new LogObject("njapp");


    private static boolean inited = false;

    /**
     * Keyed by the facing-front flag, false for back and true for front; only initIfNotInited
     * fills it, guarded by inited.
     */
    static HashMap<Boolean, Integer> facingFrontFlagAndCameraIdMap = new HashMap<Boolean, Integer>();

    private void initIfNotInited() {
        if (!inited) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                int cameraCount = 0;
                try {
                    cameraCount = Camera.getNumberOfCameras();
                    // When several cameras share a facing, the later index overwrites the earlier
                    // one, so the highest id of each facing wins.
                    for (int i = 0; i < cameraCount; i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            facingFrontFlagAndCameraIdMap.put(Boolean.FALSE, i);
                        }
                        else {
                            facingFrontFlagAndCameraIdMap.put(Boolean.TRUE, i);
                        }
                    }
                } catch (Exception e) {
                    LOG.warn(e);
                }

                // 카메라 정보를 획득하지 못한 경우 cameraId 0/1을 순서대로 사용하게 한다.
                if (facingFrontFlagAndCameraIdMap.size() <= 1) {
                    facingFrontFlagAndCameraIdMap.put(Boolean.FALSE, 0);
                    facingFrontFlagAndCameraIdMap.put(Boolean.TRUE, 0);

                    if (cameraCount >= 2) {
                        facingFrontFlagAndCameraIdMap.put(Boolean.TRUE, 1);
                    }
                }
            }
            else {
                facingFrontFlagAndCameraIdMap.put(Boolean.FALSE, 0);
                facingFrontFlagAndCameraIdMap.put(Boolean.TRUE, 0);
            }

            inited = true;
        }
    }

    public boolean isBeautyMode() {
        return equals(BEAUTY);
    }

    public NStatHelper.NStatMode getNStateMode() {
        return isBeautyMode() ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
    }

    /**
     * Only front-facing types (BEAUTY) look up the map; all others return 0 without touching the
     * Camera API.
     */
    public int getDefaultCameraId() {
        int cameraDeviceId = 0;//default is back camera (0)
        if (facingFrontFlag ) {
            initIfNotInited();
            cameraDeviceId = facingFrontFlagAndCameraIdMap.get(facingFrontFlag);
        }

        return cameraDeviceId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so createFromParcel depends on the constant order being the
        // same on both ends.
        dest.writeInt(ordinal());
    }

    public static final Creator<CameraLaunchType> CREATOR = new Creator<CameraLaunchType>() {
        public CameraLaunchType createFromParcel(Parcel source) {
            return CameraLaunchType.values()[source.readInt()];
        };

        public CameraLaunchType[] newArray(int size) {
            return new CameraLaunchType[size];
        };
    };
}
