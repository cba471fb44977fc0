/*
 * Joins the controllable and readable camera interfaces and adds setters for the layout composer
 * and orientation helper.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;

public interface CameraModel extends ControllableCamera, ReadableCamera {


	public void setCameraLayoutComposer(CameraLayoutComposer composer);
    public void setOrientationHelper(OrientationHelper orientationHelper);
}
