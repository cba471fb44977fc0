package jp.quatenex.gallery.android.interfaces;

import android.support.v4.app.Fragment;

import jp.quatenex.gallery.android.fragment.LineGalleryManagerFragment;

/**
 * Implemented by the host that switches between the camera and gallery views and exposes both
 * fragments.
 */
public interface LineGalleryContainer {
	/**
	 * Show camera view
	 */
	void showCamera();

	/**
	 * Show gallery view
	 */
	void showGallery();

	/**
	 * Returns a LineGalleryManagerFragment 
	 * @return the fragment
	 */
	LineGalleryManagerFragment getLineGalleryManager();

	/**
	 * Returns the camera fragment
	 * @return the fragment
	 */
	Fragment getCameraFragment();
}
