/*
 * Adds a one-shot per-view OnLoadCompletedListener, stored in the image_download_listener_tag, on
 * top of the base listener.
 */
package jp.quatenex.pick.android.common.helper;

import android.widget.ImageView;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;

public class ImageDownloaderSimpleListener extends ImageDownloaderListenerImpl {

	public interface OnLoadCompletedListener {
		void onLoadCompleted(boolean result, SafeBitmap safeBitmap);
		void onPreReserved(boolean isFileCacheReady);
		void onBeginOfTask();
	}

	/**
	 * Resource 0 makes failures transparent, and the null context means loads are discarded until
	 * setCurrentContext is called.
	 */
	public ImageDownloaderSimpleListener() {
		super(0, null);
	}

    @Override
    public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap safeBitmap) {
        // The base class runs first, so the bitmap is already tagged or released when the extra
        // listener is called.
        super.onLoadCompleted(iv, result, safeBitmap);

        if (iv == null) {
            return;
        }

        OnLoadCompletedListener extraListener = (OnLoadCompletedListener)iv.getTag(R.id.image_download_listener_tag);
        if (extraListener != null) {
            extraListener.onLoadCompleted(result, safeBitmap);
            // The tag is cleared after the call, so each registered listener is notified of one
            // completion only.
            iv.setTag(R.id.image_download_listener_tag, null);
        }
	}
    
    public void setExtraListener(ImageView iv, OnLoadCompletedListener extraListener) {
    	iv.setTag(R.id.image_download_listener_tag, extraListener);
    }
}
