/*
 * Exposes a CameraLaunchType; the camera, edit and share param classes implement it.
 */
package jp.quatenex.pick.android.camera.activity.attribute;

import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;

public interface CameraLaunchTypeAware {
	CameraLaunchType getCameraLaunchType();
}
