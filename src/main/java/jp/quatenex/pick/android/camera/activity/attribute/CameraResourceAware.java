/*
 * Exposes the CameraResource held by an implementer; CameraAccessible extends it.
 */
package jp.quatenex.pick.android.camera.activity.attribute;

import jp.quatenex.pick.android.camera.shooting.model.CameraResource;

public interface CameraResourceAware {
	CameraResource getCameraResource();
}
