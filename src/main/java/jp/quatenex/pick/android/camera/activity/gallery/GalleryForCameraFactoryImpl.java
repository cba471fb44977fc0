/*
 * Implements GalleryForCameraFactory by handing out this app's CameraFragment.
 */
package jp.quatenex.pick.android.camera.activity.gallery;

import jp.quatenex.gallery.android.camera.AbstractCameraFragment;
import jp.quatenex.gallery.android.camera.GalleryForCameraFactory;
import jp.quatenex.pick.android.camera.activity.fragment.CameraFragment;

public class GalleryForCameraFactoryImpl implements GalleryForCameraFactory {

	public GalleryForCameraFactoryImpl() {
	}

	@Override
	public AbstractCameraFragment getCameraFragment() {
		// Builds a new instance on every call; nothing is kept between calls.
		AbstractCameraFragment f = new CameraFragment();
		return f;
	}

}
