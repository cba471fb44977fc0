/*
 * Defines what the camera screen asks of its album thumbnail strip: refreshing, adding a saved
 * picture, lifecycle hooks and orientation changes.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.common.model.SavedImageInfo;

public interface AlbumPreviewController extends OrientationHelper.OnOrientationChangedListener {

	void updatePreview();
	void onPictureAdded(SavedImageInfo savedImageInfo);
	void onResume();
	void onPause();
	void release();

}
