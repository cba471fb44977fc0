/*
 * Chooses between portrait, landscape and forced-landscape screen modes, and gives each mode its
 * layout resource and its way of setting the activity's orientation. The current mode lives in one
 * static field shared by all callers. getType fills it once through determine,
 * updateTypeByConfiguation then switches between portrait and landscape from the device
 * configuration, and setType overrides it directly. Once FORCE_LANDSCAPE is chosen, configuration
 * updates never replace it.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.camera.R;

public enum OrientationType {
    PORTRAIT {
        @Override
        public boolean isLandscape() {
            return false;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.camera_preview_layout;
        }

        @Override
        public void setRequestedOrientation(Activity owner) {
            setFullSensorOrientationWithoutSDKDependency(owner);
        }

        @Override
        public boolean isForceLandscape() {
            return false;
        }
    },
    LANDSCAPE {
        @Override
        public boolean isLandscape() {
            return true;
        }

        @Override
        public boolean isForceLandscape() {
            return false;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.camera_preview_layout_land;
        }

        @Override
        public void setRequestedOrientation(Activity owner) {
            setFullSensorOrientationWithoutSDKDependency(owner);
        }

    },
    FORCE_LANDSCAPE {
        @Override
        public boolean isLandscape() {
            return true;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.camera_preview_layout_land;
        }

        @Override
        public void setRequestedOrientation(Activity owner) {
            // The only mode that pins the activity to landscape.
            owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public boolean isForceLandscape() {
            return true;
        }
    };

    /**
     * Null until getType, updateTypeByConfiguation or setType first stores a value.
     */
    static OrientationType orientationType = null;
    /**
     * Matched as prefixes of Build.MODEL, and only on API level 10 or lower.
     */
    static final String[] LANDSCAPE_MODELS =
        {"GT-S5360", "GT-S5660", "YP-G1", "YP-G70", "GT-S6102", "GT-S5830", "SCH-i569", "SCH-I619", "IM-A710K", "GT-S6802", "GT-S5300",
            "GT-S6102", "LG-E739", "LG-E730", "GT-P1000", "HTC ChaCha A810e", "GT-B5510", "GT-B7510", "eye1828", "L-07C",
            "LG-LU", "LG-P500", "SH-12C",};

    /**
     * Matched as prefixes of Build.DEVICE, under the same API level check.
     */
    static final String[] LANDSCAPE_DEVICES = {"atlas40", "roamer2"};
    
    /**
     * Takes effect only if set before the type is first determined, because determine runs only
     * while the cached type is null.
     */
    static boolean forceLandscapeFlag = false;

    public abstract int getLayoutResId();
	public abstract boolean isLandscape();
	public abstract void setRequestedOrientation(Activity owner);
	public abstract boolean isForceLandscape();
	
    static void setFullSensorOrientationWithoutSDKDependency(Activity owner) {
        
    }

    protected static final LogObject LOG = new LogObject("njapp");

    /**
     * Calls getType first so that determine runs at least once. Unless the result is
     * FORCE_LANDSCAPE, the configuration decides: ORIENTATION_LANDSCAPE gives LANDSCAPE, and any
     * other value gives PORTRAIT.
     */
    public static void updateTypeByConfiguation(Configuration config) {
        orientationType = getType();

        if (orientationType != FORCE_LANDSCAPE) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationType = LANDSCAPE;
            } else {
                orientationType = PORTRAIT;
            }
            
            if (AppConfig.isDebug()) {
                LOG.info("=== updateTypeByConfiguation " + orientationType);
            }
        }
    }

    public static OrientationType getType() {
        if (orientationType == null) {
            orientationType = determine();
        }

        return orientationType;
    }
    
    public static void setType(OrientationType type) {
        OrientationType.orientationType = type;
    }

    public static void setForceLandscapeFlag(boolean forceLandscapeFlag) {
        OrientationType.forceLandscapeFlag = forceLandscapeFlag;
    }

    /**
     * Returns FORCE_LANDSCAPE when the flag is set, or on API level 10 or lower when the device or
     * model name starts with a listed prefix; a model "GT-P1000X", for example, matches
     * "GT-P1000". Otherwise it returns PORTRAIT. An exception also yields FORCE_LANDSCAPE, because
     * result changes only after every check passes. The finally block logs the chosen type in
     * debug builds on every path.
     */
    static OrientationType determine() {
        OrientationType result = FORCE_LANDSCAPE;
        try {
            if (forceLandscapeFlag) {
                return result;
            }
            
            if (Build.VERSION.SDK_INT <= 10) {
                for (String deviceName : LANDSCAPE_DEVICES) {
                    if (Build.DEVICE.startsWith(deviceName)) {
                        return result;
                    }
                }

                for (String modelName : LANDSCAPE_MODELS) {
                    if (Build.MODEL.startsWith(modelName)) {
                        return result;
                    }
                }
            }

            result = PORTRAIT;
            return result;
        } catch (Exception e) {
            LOG.warn(e);
            return result;
        } finally {
            if (AppConfig.isDebug()) {
                LOG.info("=== " + result + " mode ===");
            }
        }
    }
}
