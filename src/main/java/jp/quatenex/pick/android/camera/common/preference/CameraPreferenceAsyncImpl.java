/*
 * Wraps CameraPreferenceImpl as a process-wide singleton that keeps each setting in a field, so
 * reads after the first load are served from memory. Each getter loads from the wrapped
 * implementation only while its field is null. Each setter updates the field immediately on the
 * caller's thread and hands the persistent write to HandyExecutor, so a get right after a set
 * returns the new value before the write has finished. The static context must be set with
 * setContext before the first instance() call, because the wrapped implementation captures it when
 * the singleton is built.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.net.Uri;

import jp.quatenex.pick.android.camera.common.receiver.SettingsChangedReceiver;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class CameraPreferenceAsyncImpl implements CameraPreference, Refreshable {

    /**
     * Shared by the singleton. It is read when the impl field is initialised and again on every
     * sendBroadcast call.
     */
    static Context context;
    /**
     * This initialiser runs when the singleton is constructed and copies whatever context is set
     * at that moment. A later setContext changes the broadcast context but not this impl's
     * context.
     */
    CameraPreferenceImpl impl = new CameraPreferenceImpl(context);
    static CameraPreferenceAsyncImpl instance;

    /**
     * Boxed types let null mean "not loaded yet" as distinct from false. The getters unbox these
     * fields when returning a primitive.
     */
    Boolean showCameraStatusFlag;
    Boolean cameraSoundMuteFlag;
    FlashType flashType;
    AspectRatioType aspectRatioType;
    Boolean flipFlagForSelfCamera;
    Boolean focusSoundFlag;
    ShotType shotType;
    TouchShotType touchShotType;
    Boolean gridModeFlag;
    Boolean inclinometerModeFlag;
    Uri uri;
    Boolean cameraInstancedFirst;
    Boolean flipHomeNewMarkFlag;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static CameraPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new CameraPreferenceAsyncImpl();
        }
        return instance;
    }

    private CameraPreferenceAsyncImpl() {
    }

    public static void setContext(Context context) {
        CameraPreferenceAsyncImpl.context = context;
    }

    @Override
    public void setFlashType(final FlashType type) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setFlashType(type);
            }
        });
        // The cache is updated right after the write is scheduled, not after it completes.
        flashType = type;
    }

    @Override
    public FlashType getFlashType() {
        // Loads from storage only while the field is null, so later calls skip the preferences
        // read.
        if (flashType == null) {
            flashType = impl.getFlashType();
        }
        return flashType;
    }

    @Override
    public AspectRatioType getAspectRatioType() {
        if (aspectRatioType == null) {
            aspectRatioType = impl.getAspectRatioType();
        }
        return aspectRatioType;
    }

    @Override
    public void setAspectRatioType(final AspectRatioType type) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setAspectRatioType(type);
            }
        });
        aspectRatioType = type;
    }

    @Override
    public boolean getFlipFlagForSelfCamera() {
        if (flipFlagForSelfCamera == null) {
            flipFlagForSelfCamera = impl.getFlipFlagForSelfCamera();
        }
        return flipFlagForSelfCamera;
    }

    @Override
    public void setFlipFlagForSelfCamera(final boolean flip) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setFlipFlagForSelfCamera(flip);
                // Of all the setters, only this one, setFocusSoundFlag and setShotType send the
                // settings-changed broadcast. They send it after the synchronous commit on the
                // background thread, so receivers that read the file see the new value.
                sendBroadcast();
            }
        });
        flipFlagForSelfCamera = flip;
    }

    @Override
    public boolean getFocusSoundFlag() {
        if (focusSoundFlag == null) {
            focusSoundFlag = impl.getFocusSoundFlag();
        }
        return focusSoundFlag;
    }

    @Override
    public void setFocusSoundFlag(final boolean focusSoundFlag) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setFocusSoundFlag(focusSoundFlag);
                sendBroadcast();
            }
        });
        this.focusSoundFlag = focusSoundFlag;
    }

    @Override
    public ShotType getShotType() {
        if (shotType == null) {
            shotType = impl.getShotType();
        }
        return shotType;
    }

    @Override
    public void setShotType(final ShotType shotType) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setShotType(shotType);
                sendBroadcast();
            }
        });
        this.shotType = shotType;
    }

    /**
     * Reloads most cached fields from storage on the executor thread. Flash type, the status flag,
     * the saved URI and the new-mark flag are not reloaded and keep their cached values.
     */
    @Override
    public void refresh() {
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                flipFlagForSelfCamera = impl.getFlipFlagForSelfCamera();
                focusSoundFlag = impl.getFocusSoundFlag();
                shotType = impl.getShotType();
                touchShotType = impl.getTouchShotType();
                gridModeFlag = impl.getGridModeFlag();
                inclinometerModeFlag = impl.getInclinometerModeFlag();
                cameraInstancedFirst = impl.getCameraInstancedFirst();
                focusSoundFlag = impl.getFocusSoundFlag();
                aspectRatioType = impl.getAspectRatioType();
                cameraSoundMuteFlag = impl.getCameraSoundMuteFlag();

            }
        });
    }

    @Override
    public void sendBroadcast() {
        // Uses the static context, so it depends on setContext having been called.
        SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.CAMERA_PREFERENCE);
    }

    @Override
    public TouchShotType getTouchShotType() {
        if (touchShotType == null) {
            touchShotType = impl.getTouchShotType();
        }
        return touchShotType;
    }

    @Override
    public void setTouchShotType(final TouchShotType touchShotType) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setTouchShotType(touchShotType);
            }
        });
        this.touchShotType = touchShotType;
    }

    @Override
    public boolean getGridModeFlag() {
        if (gridModeFlag == null) {
            gridModeFlag = impl.getGridModeFlag();
        }
        return gridModeFlag;
    }

    @Override
    public void setGridModeFlag(final boolean gridModeFlag) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setGridModeFlag(gridModeFlag);
            }
        });
        this.gridModeFlag = gridModeFlag;
    }

    @Override
    public boolean getInclinometerModeFlag() {
        if (inclinometerModeFlag == null) {
            inclinometerModeFlag = impl.getInclinometerModeFlag();
        }
        return inclinometerModeFlag;
    }

    @Override
    public void setInclinometerModeFlag(final boolean inclinometerModeFlag) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setInclinometerModeFlag(inclinometerModeFlag);
            }
        });
        this.inclinometerModeFlag = inclinometerModeFlag;
    }

    @Override
    public boolean getCameraInstancedFirst() {
        if (cameraInstancedFirst == null) {
            cameraInstancedFirst = impl.getCameraInstancedFirst();
        }
        return cameraInstancedFirst;
    }

    @Override
    public void setCameraInstancedFirst(final boolean cameraInstancedFirst) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setCameraInstancedFirst(cameraInstancedFirst);
            }
        });
        this.cameraInstancedFirst = cameraInstancedFirst;
    }

    @Override
    public void setCameraSoundMuteFlag(boolean cameraSoundMuteFlag) {
        // Copied to a final local so the anonymous Runnable can capture it.
        final boolean value = cameraSoundMuteFlag;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setCameraSoundMuteFlag(value);
            }
        });
        this.cameraSoundMuteFlag = cameraSoundMuteFlag;
    }

    @Override
    public boolean getCameraSoundMuteFlag() {
        if (cameraSoundMuteFlag == null) {
            cameraSoundMuteFlag = impl.getCameraSoundMuteFlag();
        }
        return cameraSoundMuteFlag;
    }

    @Override
    public void setShowCameraStatusFlag(boolean showCameraStatusFlag) {
        final boolean value = showCameraStatusFlag;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setShowCameraStatusFlag(value);
            }
        });
        this.showCameraStatusFlag = showCameraStatusFlag;
    }

    @Override
    public boolean getShowCameraStatusFlag() {
        if (showCameraStatusFlag == null) {
            showCameraStatusFlag = impl.getShowCameraStatusFlag();
        }
        return showCameraStatusFlag;
    }

    @Override
    public void setSavedImageUri(Uri uri) {
        final Uri value = uri;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSavedImageUri(value);
            }
        });
        this.uri = uri;
    }

    @Override
    public Uri getSavedImageUri() {
        // The wrapped implementation never returns null here, so once the value is loaded it stays
        // cached. After setSavedImageUri(null) the field is null again, so the next get rereads
        // the file, which holds EMPTY_URI's string once the background write has run.
        if (uri == null) {
            uri = impl.getSavedImageUri();
        }
        return uri;
    }

    @Override
    public boolean getFlipHomeNewMarkFlag() {
        if (flipHomeNewMarkFlag == null) {
            flipHomeNewMarkFlag = impl.getFlipHomeNewMarkFlag();
        }
        return flipHomeNewMarkFlag;
    }

    @Override
    public void clearFlipHomeNewMarkFlag() {
        // Acts only when the cached value is TRUE. If the getter was never called (field null),
        // nothing is written. For example, a get that loads the default true, followed by a clear,
        // writes false and caches false, so a second clear does nothing.
        if (Boolean.TRUE.equals(flipHomeNewMarkFlag)) {
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    impl.clearFlipHomeNewMarkFlag();
                }
            });
            flipHomeNewMarkFlag = false;
        }
    }

}
