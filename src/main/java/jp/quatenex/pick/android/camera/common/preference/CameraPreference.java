/*
 * Defines the read and write contract for the camera settings: flash, aspect ratio, self-camera
 * flip, sounds, shot and touch-shot modes, grid, inclinometer, first-launch and status flags, and
 * the last saved image URI. Both a synchronous shared-preferences implementation and a cached
 * asynchronous wrapper implement it.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.net.Uri;

import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;

public interface CameraPreference {

    /**
     * A shared Uri that implementations return or store when no saved image URI exists, so callers
     * get a non-null Uri instead of null.
     */
    Uri EMPTY_URI = Uri.parse("");

    void setFlashType(FlashType flashType);

    FlashType getFlashType();

    AspectRatioType getAspectRatioType();

    void setAspectRatioType(AspectRatioType aspectRatioType);

    boolean getFlipFlagForSelfCamera();

    void setFlipFlagForSelfCamera(boolean selfCameraFlag);

    boolean getFocusSoundFlag();

    void setFocusSoundFlag(boolean focusSoundFlag);

    ShotType getShotType();

    void setShotType(ShotType shotType);

    TouchShotType getTouchShotType();

    void setTouchShotType(TouchShotType touchShotType);

    boolean getGridModeFlag();

    void setGridModeFlag(boolean gridModeFlag);
    
    boolean getInclinometerModeFlag();
    
    void setInclinometerModeFlag(boolean inclinometerModeFlag);

    boolean getCameraInstancedFirst();

    void setCameraInstancedFirst(boolean cameraInstancedFirst);

    void setCameraSoundMuteFlag(boolean shutterSoundFlag);

    boolean getCameraSoundMuteFlag();

    void setShowCameraStatusFlag(boolean showCameraStatusFlag);

    boolean getShowCameraStatusFlag();

    void setSavedImageUri(Uri uri);

    Uri getSavedImageUri();

    boolean getFlipHomeNewMarkFlag();

    /**
     * There is no setter for this flag; through this interface it can only be cleared, never set
     * back to true.
     */
    void clearFlipHomeNewMarkFlag();

}
