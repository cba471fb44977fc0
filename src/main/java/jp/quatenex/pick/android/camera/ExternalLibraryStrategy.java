/*
 * LibraryStrategy for running the camera as an external library: it reports external mode, turns
 * off the gallery and capture requests, and leaves several lifecycle hooks empty. Its real work is
 * handing a finished shot back through an ACTION_EDIT intent, showing the close button and a
 * one-time preview when the camera fragment is ready, and sending the settings button to
 * SettingCameraActivity.
 */
package jp.quatenex.pick.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.activity.setting.SettingCameraActivity;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.activity.param.ShareParam;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.shooting.view.AlbumPreviewView;
import jp.quatenex.pick.camera.R;

public class ExternalLibraryStrategy implements LibraryStrategy {
	
	private static final Uri PICK_DATA_URI = Uri.parse("jp.quatenex.pick://");

	@Override
	public void onCameraLibraryTerminated(boolean isRootTask) {
	}

	@Override
	public boolean isExternalLibraryMode() {
		return true;
	}
	
	@Override
	public boolean onProxyActivityCreated(Activity activity) {
		return true;
	}

	@Override
	public void onCameraLibraryEnded(Activity activity, int cameraViewId, ShareParam shareParam) {
		// The result goes out as an edit request on the custom URI, with the deco re-entry flag
		// and saved photo path as extras; cameraViewId doubles as the request code for the
		// activity result.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(PICK_DATA_URI);
		intent.putExtra("reentryImageDeco", shareParam.reentryImageDeco);
		intent.putExtra("savedPhotoPath", shareParam.savedPhotoPath);
		activity.startActivityForResult(intent, cameraViewId);
		
	}

	@Override
	public void onCameraFragmentReady(Activity activity, AlbumPreviewView previewView, ViewFindableById viewFindable) {
		viewFindable.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
		CameraPreference pref = CameraPreferenceAsyncImpl.instance();
		// The flag is cleared right after showing, so later fragment starts skip the preview.
		if (pref.getCameraInstancedFirst()) {
			// Shown once, after the fragment is ready.
			previewView.show();
			pref.setCameraInstancedFirst(false);
		}
	}
	
	@Override
	public boolean isLineGalleryEnabled() {
		return false;
	}
	
	public static boolean isEnabled() {
		BeanContainer cp = BeanContainerImpl.instance();
		LibraryStrategy libraryConfiguration = cp.getBean(LibraryStrategy.class);
		// True only when the container's registered LibraryStrategy bean is this class; a null
		// bean also gives false.
		return libraryConfiguration instanceof ExternalLibraryStrategy;
	}
	
	@Override
	public void onClickSettingsBtn(Context btnContext, View v) {
		SettingCameraActivity.startActivity(btnContext);
	}

	@Override
	public void onEntryActivityStarted() {
	}

	@Override
	public void onHomeReady(Activity activity) {
	}

	@Override
	public void onClickEditSettingsBtn(Context context) {
	}

	@Override
	public boolean isCaptureRequested(String action) {
		return false;
	}
	
}
