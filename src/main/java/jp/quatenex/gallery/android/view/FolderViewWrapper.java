/*
 * Holds one folder row's view and hands out its child views, each looked up by id under base on
 * first request and cached in a field so later calls skip findViewById. A lookup that finds
 * nothing leaves the field null, so it is retried on the next call.
 */
package jp.quatenex.gallery.android.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.gallery.R;

public class FolderViewWrapper extends ViewWrapper {

	/**
	 * Each cached child stays null until its getter first runs.
	 */
	ImageView folderImage;
	ImageView videoMarkImage;
	View failLayout;
	TextView selectImageCount;

	TextView folderName;
	TextView folderImageCount;
	
	public FolderViewWrapper(View v) {
		super(v);
	}
	
	public ImageView getFolderImage() {
		if (folderImage == null) {
			folderImage = (ImageView) base.findViewById(R.id.folder_image);
		}
		return folderImage;
	}

	public ImageView getVideoMarkImage() {
		if (videoMarkImage == null) {
			videoMarkImage = (ImageView) base.findViewById(R.id.video_mark);
		}
		return videoMarkImage;
	}

	public View getFailLayout() {
		if (failLayout == null) {
			failLayout = base.findViewById(R.id.load_fail);
		}
		return failLayout;
	}

	public TextView getSelectImageCount() {
		if (selectImageCount == null) {
			selectImageCount = (TextView) base.findViewById(R.id.select_image_count);
		}
		return selectImageCount;
	}

	public TextView getFolderName() {
		if (folderName == null) {
			folderName = (TextView) base.findViewById(R.id.folder_name);
		}
		return folderName;
	}

	public TextView getFolderImageCount() {
		if (folderImageCount == null) {
			folderImageCount = (TextView) base.findViewById(R.id.folder_image_count);
		}
		return folderImageCount;
	}

}
