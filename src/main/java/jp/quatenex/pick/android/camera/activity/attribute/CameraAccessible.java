/*
 * Joins camera resource access and camera holding into one type, adding nothing.
 */
package jp.quatenex.pick.android.camera.activity.attribute;

import jp.quatenex.gallery.android.camera.CameraHoldable;

public interface CameraAccessible extends CameraResourceAware, CameraHoldable {

}
