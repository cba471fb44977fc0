/*
 * Drives an ImageView through a load: onPreLoaded sets a placeholder bitmap and shows the sibling
 * progress view, and onLoadCompleted hides that view and sets the final bitmap or a transparent
 * drawable.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.camera.R;

public class OnLoadListenerImpl implements OnLoadListener {

	/**
	 * Looks up the progress view through the image's parent by id; returns null if the image has
	 * no parent View or the id isn't found.
	 */
	View getProgressFromImageView(ImageView image) {
		ViewParent v = image.getParent();
		if (v != null && v instanceof View) {
			View progress = ((View) v).findViewById(R.id.image_loading_progress);
			return progress;
		}
		return null;
	}

	public void onLoadCompleted(ImageView image, boolean hasImage, SafeBitmap safeBitmap) {

		if (ImageLogger.canInfo()) {
			ImageLogger.info(
					String.format("onLoadCompleted (%s, %s)",
					hasImage, safeBitmap
					));
		}

		// An empty SafeBitmap stands in for null, so the release below and the hand-off need no
		// null checks.
		safeBitmap = safeBitmap == null
				? new SafeBitmap()
				: safeBitmap;

		AssertException.assertNotNull(safeBitmap);

		// With no view to show it in, the bitmap is released here instead of being handed off.
		if (image == null) {
			safeBitmap.release();

		} else {

			showProgress(image, false);

			if (!hasImage) {
				// Colour 0 is fully transparent, which clears the view when nothing was loaded.
				image.setImageDrawable(new ColorDrawable(0));

			} else {
				ImageCacheHelper.setSafeBtimapInImageViewWithoutReferenceCounting(
						safeBitmap, image);
			}
		}
	}

	protected void showProgress(ImageView image, boolean show) {
		final View progress = getProgressFromImageView(image);
		if (progress != null) {
			progress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void onPreLoaded(ImageView image, final String nextUri, SafeBitmap nextSafeBitmap) {
		if (image == null) {
			return;
		}

		if (ImageLogger.canInfo()) {
			ImageLogger.info(
					String.format("onPreLoaded (%s)", nextUri))
					;
		}

		final SafeBitmap old = (SafeBitmap)image.getTag(R.id.safe_bitmap_tag);
		// The placeholder is replaced only when its uri differs, so a view already showing nextUri
		// keeps its bitmap.
		if (old == null || !old.uri.equals(nextUri)) {
			ImageCacheHelper.setSafeBtimapInImageView(nextSafeBitmap, image);
		}

		showProgress(image, true);
	}
}
