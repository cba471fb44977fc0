/*
 * Listener for a ZoomImageView's first load. It runs the parent listener's handling, and on
 * failure it then hides the image and its fail view and shows the progress view instead. It then
 * marks the view as a thumbnail, which requires iv to be a ZoomImageView or the cast throws, and
 * passes the result on to the optional completion listener.
 */
package jp.quatenex.gallery.android.helper;

import android.view.View;
import android.widget.ImageView;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.gallery.android.view.ZoomImageView;

import junit.framework.Assert;

public class ImageDownloaderFirstListenerImpl extends ImageDownloaderListenerImpl {
    /**
     * Optional; when it is null, the result is only logged.
     */
    private ImageDownloader.OnLoadCompletedListener onLoadCompletedListener = null;

    public void setOnLoadListener(ImageDownloader.OnLoadCompletedListener onLoadCompletedListener) {
        this.onLoadCompletedListener = onLoadCompletedListener;
    }

    /**
     * 이 함수에서는 RELOADABLE처리를 하지 않는다.
     * 로딩 실패 시 이미지뷰와 로딩 실패 뷰를 숨기고 progress를 보여준다.
     */
    @Override
    public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap safeBitmap) {
        // The parent releases or tags the bitmap and sets the fail view and progress. The failure
        // branch below then overrides those visibilities.
        super.onLoadCompleted(iv, result, safeBitmap);

        // A placeholder, so that uri can be read and release called without a null check.
        if (safeBitmap == null) {
            safeBitmap = new SafeBitmap();
        }

        if (iv == null) {
            // With no view, the bitmap is released and the completion listener is not called.
            safeBitmap.release();
            ImageLogger.info("ImageDownloaderFirstListener.onLoadCompleted: ImageView is NULL");
        } else {
            if (result == false) {
                ImageLogger.info("ImageDownloaderFirstListener.onLoadCompleted: " + safeBitmap.uri + " is FAILED");
                iv.setVisibility(View.GONE);

                View v;
                v = getLoadFailView(iv);
                // junit's Assert throws AssertionFailedError when the view is missing.
                Assert.assertNotNull(v);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                // The parent hid the progress view, and on failure this shows it again.
                v = getProgressFromImageView(iv);
                Assert.assertNotNull(v);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }

            ((ZoomImageView) iv).setIsThumbnail(true);

            if (onLoadCompletedListener != null) {
                onLoadCompletedListener.onLoadCompleted(iv, result, safeBitmap);
            } else {
                ImageLogger.debug("ImageDownloaderFirstListener.onLoadCompleted: Listener is NULL: " + safeBitmap.uri);
            }
        }
    }
}
