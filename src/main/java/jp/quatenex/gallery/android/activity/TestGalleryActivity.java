/*
 * Test screen that opens the gallery picker in four modes and shows each result as a toast. Each
 * click handler builds an intent and starts it with its own request code, and onActivityResult
 * uses that code to read either a single uri or a list of uris. Every result, including a
 * cancelled one, first clears the shared "selectedItems" bean. Going back also calls
 * GalleryApplication.onTerminated before the screen closes.
 */
package jp.quatenex.gallery.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.fragment.LineGalleryFragment;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;

public class TestGalleryActivity extends Activity {
	
	// gallery request code
	private static final int REQUEST_SINGLE_IMAGE = 1001;
	/**
	 * Each button uses its own code so onActivityResult can tell which pick returned.
	 */
	private static final int REQUEST_SINGLE_VIDEO = 1002;
	private static final int REQUEST_MULTI_IMAGE = 1003;
	private static final int REQUEST_MULTI_VIDEO = 1004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_screen_test);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// reset the selected items with an empty set
		BeanContainerImpl.instance().registerBean("selectedItems", new MediaSet());
		
		// Cancelled picks skip all toasts, but the selection reset above has already run.
		if (resultCode == Activity.RESULT_OK) {
			
			if (requestCode == REQUEST_SINGLE_IMAGE) {
				
				// Single picks return the chosen item as the result intent's data uri.
				Uri uri = data.getData();
				
				ToastHelper.show(uri.toString());
				
			} else if (requestCode == REQUEST_SINGLE_VIDEO) {
				
				Uri uri = data.getData();
				
				ToastHelper.show(uri.toString());
				
			} else if (requestCode == REQUEST_MULTI_IMAGE) {
				
				// Multi picks return their uris under EXTRA_STREAM; the toast shows only how many
				// came back.
				ArrayList<Uri> uriList = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				
				ToastHelper.show(Integer.toString(uriList.size()));
				
			} else if (requestCode == REQUEST_MULTI_VIDEO) {
				
				ArrayList<Uri> uriList = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

				ToastHelper.show(Integer.toString(uriList.size()));
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClickSingleImage(View v) {
		
		// request select a single image from gallery.
		Intent intent = LineGalleryStartUtils.createIntentForImageSelectSingleByType(
				this, 
				"/mnt/sdcard/LINEcamera", 
				GalleryType.EMPTY_GALLERY);
		
		// The result comes back under REQUEST_SINGLE_IMAGE.
		startActivityForResult(intent, REQUEST_SINGLE_IMAGE);
	}
	
	public void onClickSingleVideo(View v) {
		
		// build intent to start video select activity.
		Intent intent = new Intent(this, LineGalleryContainerActivity.class);
		
		// choose video file only.
		intent.setType("video/*");

		// select single video.
		intent.putExtra("multiselect", false);
		
		// run LineGalleryFragment.
		intent.putExtra("fragmentToRunByGalleryManager", LineGalleryFragment.class);
		
		// The result comes back as a single uri under REQUEST_SINGLE_VIDEO.
		startActivityForResult(intent, REQUEST_SINGLE_VIDEO);
	}
	
	public void onClickMultiImage(View v) {
		
		// build intent to start image select activity.
		Intent intent = new Intent(this, LineGalleryContainerActivity.class);
		
		// choose image file.
		intent.setType("image/*");

		// select multi images.
		intent.putExtra("multiselect", true);
		
		// maximum select count.
		intent.putExtra("maxSelectCount", 6);
		
		// run LineGalleryFragment.
		intent.putExtra("fragmentToRunByGalleryManager", LineGalleryFragment.class);
		
		// The result comes back as an EXTRA_STREAM list under REQUEST_MULTI_IMAGE.
		startActivityForResult(intent, REQUEST_MULTI_IMAGE);
	}
	
	public void onClickMultiVideo(View v) {
		
		// build intent to start video select activity.
		Intent intent = new Intent(this, LineGalleryContainerActivity.class);
		
		// choose video file.
		intent.setType("video/*");
		
		// select multi videos.
		intent.putExtra("multiselect", true);
		
		// maximum select count.
		intent.putExtra("maxSelectCount", 6);
		
		// run LineGalleryFragment.
		intent.putExtra("fragmentToRunByGalleryManager", LineGalleryFragment.class);
		
		// The result comes back as an EXTRA_STREAM list under REQUEST_MULTI_VIDEO.
		startActivityForResult(intent, REQUEST_MULTI_VIDEO);
	}
	
	/**
	 * Passes false to clearMemoryCache.
	 */
	public void onClickCacheRelease(View v) {
		
		// Releases the in-memory cache.
		ImageCacheHelper.clearMemoryCache(false);
	}

	@Override
	public void onBackPressed() {
		
		// Runs the application's termination hook before the default back handling closes the
		// screen.
		GalleryApplication.onTerminated();
		
		super.onBackPressed();
	}
	
}
