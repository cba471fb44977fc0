/*
 * Lazily resolves and caches the children of one image cell view: the image, its selection and
 * video marks, its layout and a load-failure view. Each findViewById runs once per wrapper unless
 * it found nothing.
 */
package jp.quatenex.gallery.android.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.quatenex.gallery.R;

public class ImageViewWrapper extends ViewWrapper {

	RelativeLayout imageLayout;
	View failLayout;
	ImageView image;
	ImageView imageSelect;
	ImageView videoMarkImage;
	
	public ImageViewWrapper(View v) {
		super(v);
	}
	
	/**
	 * The cast assumes R.id.image_layout is a RelativeLayout in the wrapped view; any other type
	 * throws ClassCastException here.
	 */
	public RelativeLayout getImageLayout() {
		if (imageLayout == null) {
			imageLayout = (RelativeLayout) base.findViewById(R.id.image_layout);
		}
		return imageLayout;
	}
	
	public View getFailLayout() {
		if (failLayout == null) {
			failLayout = base.findViewById(R.id.load_fail);
		}
		return failLayout;
	}
	
	public ImageView getImage() {
		if (image == null) {
			image = (ImageView) base.findViewById(R.id.image);
		}
		return image;
	}

	public ImageView getSelectImage() {
		if (imageSelect == null) {
			imageSelect = (ImageView) base.findViewById(R.id.image_select);
		}
		return imageSelect;
	}

	public ImageView getVideoMarkImage() {
		if (videoMarkImage == null) {
			videoMarkImage = (ImageView) base.findViewById(R.id.video_mark);
		}
		return videoMarkImage;
	}
	
}
