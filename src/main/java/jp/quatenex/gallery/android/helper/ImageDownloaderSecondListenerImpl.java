/*
 * Reacts to image-load results for zoomable image views. On completion it hides the sibling
 * progress indicator, then either shows the sibling load-failure view or stores the loaded bitmap
 * on the view. The context given at construction or through setCurrentContext acts as a gate: a
 * result for a view whose own context differs is discarded and its bitmap released. The
 * pre-execution and task begin/end callbacks do nothing.
 */
package jp.quatenex.gallery.android.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.view.ZoomImageView;

import junit.framework.Assert;

public class ImageDownloaderSecondListenerImpl implements ImageDownloader.OnLoadListener {

	@Override
	public void onPreExecute(ImageView imageView) {
	}

	@Override
	public void onPreReserved(ImageView imageView, String uri) {
	}

	/**
	 * Compared by identity with each view's own context in onLoadCompleted, so results for views
	 * of any other context are dropped.
	 */
	Context currentContext = null;

	public ImageDownloaderSecondListenerImpl(Context context) {
		currentContext = context;
	}

	/**
	 * Looks up the failure indicator among the image view's siblings through its parent. Returns
	 * null when the view has no parent or the parent is not a View.
	 */
	View getLoadFailView(ImageView iv) {
		ViewParent v = iv.getParent();

		if (v != null && v instanceof View) {
			return ((View)v).findViewById(R.id.load_fail);
		}

		return null;
	}

	View getProgressFromImageView(ImageView iv) {
		ViewParent v = iv.getParent();

		if (v != null && v instanceof View) {
			return ((View)v).findViewById(R.id.image_loading_progress);
		}

		return null;
	}
	

	public void setCurrentContext(Context currentContext) {
		if (ImageLogger.canDebug()) {
			ImageLogger.debug("ImageDownloaderSecondListenerImpl.currentContext(from) = " + this.currentContext);
			ImageLogger.debug("ImageDownloaderSecondListenerImpl.currentContext(to) = " + currentContext);
		}
		this.currentContext = currentContext;
	}

	@Override
	public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap safeBitmap) {
		if (ImageLogger.canDebug()) {
			ImageLogger.debug(String.format("onLoadCompleted (%s, %s, %s)", iv, result, safeBitmap));
		}

		// A null bitmap is swapped for an empty one, so the release calls and uri reads below need
		// no null checks.
		if (safeBitmap == null) {
			safeBitmap = new SafeBitmap();
		}
		
		AssertException.assertNotNull(safeBitmap);
		
		if (iv == null) {
			safeBitmap.release();
			return;
		}
		
		// The cast requires every view passed here to be a ZoomImageView.
		ZoomImageView zoomImageView = (ZoomImageView)iv;
		zoomImageView.setIsThumbnail(false);
		View v = getProgressFromImageView(iv);
		if (v != null) v.setVisibility(View.GONE);

		if (result == false) {
			ImageLogger.info("ImageDownloaderSecondListener.onLoadCompleted: " + safeBitmap.uri + " is FAILED");
			iv.setVisibility(View.GONE);
			
			v = getLoadFailView(iv);
			Assert.assertNotNull(v);
			if (v != null) v.setVisibility(View.VISIBLE);
		} else {
			if (currentContext != iv.getContext()) {
				if (ImageLogger.canInfo()) {
					ImageLogger.info("** onLoadCompleted cancelled ** " + safeBitmap.uri);
				}
				safeBitmap.release();
				iv.setImageDrawable(null);
			} else {
				if (ImageLogger.canDebug()) {
					ImageLogger.debug(String.format("currentContext : %s, safeBitmap : %s", currentContext, safeBitmap));
				}
				// Releases the bitmap the view already holds before the new one replaces it under
				// the tag, so replacing the tag does not drop the old bitmap unreleased.
				ImageCacheHelper.releaseExistingSafeBitmapInImageView(iv);
				iv.setTag(R.id.safe_bitmap_tag, safeBitmap);
				iv.setVisibility(View.VISIBLE);
				v = getLoadFailView(iv);
				Assert.assertNotNull(v);
				if (v != null) v.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBeginOfTask(ImageView imageView, String uri) {

	}

	@Override
	public void onEndOfTask(ImageView imageView, String uri) {

	}
}
