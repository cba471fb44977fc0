/*
 * Gallery container that ignores key presses until its first onResume, then passes them to the
 * base class. It offers no camera fragment and exposes the inherited galleryManager. showCamera
 * and showGallery do nothing.
 */
package jp.quatenex.pick.android.camera.activity;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import jp.quatenex.gallery.android.activity.LineGalleryContainerActivity;
import jp.quatenex.gallery.android.fragment.LineGalleryManagerFragment;
import jp.quatenex.gallery.android.interfaces.LineGalleryContainer;

public class LineGalleryActivity extends LineGalleryContainerActivity implements LineGalleryContainer {

	private boolean isForeground = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning false before the first resume lets the key event go to default handling
		// instead.
		return !isForeground ? false : super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return !isForeground ? false : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public Fragment getCameraFragment() {
		return null;
	}

	@Override
	public LineGalleryManagerFragment getLineGalleryManager() {
		return galleryManager;
	}

	@Override
	public void showCamera() {

	}

	@Override
	public void showGallery() {

	}

}
