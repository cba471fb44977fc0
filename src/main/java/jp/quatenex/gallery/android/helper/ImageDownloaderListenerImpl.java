/*
 * Load listener that drives the views around an ImageView inside its parent: the progress
 * indicator, the load-fail view and the video mark. On failure it shows the fail view and either a
 * transparent drawable or a fallback resource. On success it keeps the SafeBitmap in the view's
 * safe_bitmap_tag only when the view's context is the same object as currentContext, and otherwise
 * it releases the bitmap. Before a download is reserved, it releases the view's old bitmap and
 * shows progress.
 */
package jp.quatenex.gallery.android.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.gallery.R;

public class ImageDownloaderListenerImpl implements ImageDownloader.OnLoadListener {

    public static final int RELOADABLE = -1;
    /**
     * When this is 0, a failed load shows a transparent drawable; otherwise it is the drawable
     * resource shown.
     */
    int defaultImageNotFoundResourceId;
    /**
     * Compared by reference with each view's context when a load succeeds.
     */
    Context currentContext = null;

    public ImageDownloaderListenerImpl() {
        // The default listener shows the small fail icon and starts with no context.
        this(R.drawable.icon_loadfailed_small, null);
    }

    /**
     * defaultImageNotFoundResourceId
     * : 0이면 로딩 실패 시 투명 이미지, 그 외에는 로딩 실패 시 보여줄 Resource ID
     */
    public ImageDownloaderListenerImpl(int defaultImageNotFoundResourceId, Context currentContext) {
        this.defaultImageNotFoundResourceId = defaultImageNotFoundResourceId;
        this.currentContext = currentContext;
    }

    /**
     * This and the two finders below look for a sibling by ID in the image view's parent. They
     * return null when the view has no parent or its parent is not a View, as happens for a root
     * view.
     */
    View getProgressFromImageView(ImageView iv) {
        ViewParent v = iv.getParent();

        if (v == null || v instanceof View == false) {
            return null;
        }

        return ((View) v).findViewById(R.id.image_loading_progress);
    }

    View getVideoMarkImageView(ImageView iv) {
        ViewParent v = iv.getParent();

        if (v == null || v instanceof View == false) {
            return null;
        }

        return ((View) v).findViewById(R.id.video_mark);
    }

    View getLoadFailView(ImageView iv) {
        ViewParent v = iv.getParent();

        if (v == null || v instanceof View == false) {
            return null;
        }

        return ((View) v).findViewById(R.id.load_fail);
    }

    public void setCurrentContext(Context currentContext) {
        if (ImageLogger.canDebug()) {
            ImageLogger.debug("ImageDownloaderListenerImpl.currentContext = " + currentContext);
        }
        this.currentContext = currentContext;
    }
    @Override
    public void onPreExecute(final ImageView iv) {
    }

    /**
     * 넘어 받은 imageView가 null이면 safeBitmap만 반납한다.
     * 로딩 실패 시 실패 뷰와 기본 이미지를 보여주고,
     * 성공 시 currentContext가 imageView의 context와 다르면 safeBitmap을 반납하고,
     * 같으면 safeBitmap을 imageView의 tag로 설정한다.
     */
    @Override
    public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap safeBitmap) {
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("ImageDownloaderListenerImpl.onLoadCompleted (%s, %s, %s)",
                    iv, result, safeBitmap));
        }

        // A placeholder, so the logging and release calls below need no null check.
        if (safeBitmap == null) {
            safeBitmap = new SafeBitmap();
        }

        if (iv == null) {
            safeBitmap.release();
        } else {
            // Progress is hidden whatever the result, except on preloaded views.
            showProgress(iv, false);
            if (result == false) {
                ImageLogger.info("ImageDownloaderListener.onLoadCompleted: " + safeBitmap.uri + " is FAILED");

                // videoThumbnail일 경우 에러시에는 videoMark를 지워준다.
                View v = getVideoMarkImageView(iv);
                // Only a visible video mark is removed. Switching to CENTER shows the fail image
                // at its own size instead of scaled to the view.
                if (v != null && v.getVisibility() == View.VISIBLE) {
                    iv.setScaleType(ImageView.ScaleType.CENTER);
                    v.setVisibility(View.GONE);
                }

                //loadFail을 보여준다.
                v = getLoadFailView(iv);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                if (defaultImageNotFoundResourceId == 0) {
                    iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    iv.setImageResource(defaultImageNotFoundResourceId);
                }
            } else {
                //loadFail 를 안보여준다.
                View v = getLoadFailView(iv);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                // A reference comparison: the bitmap is released and the drawable cleared for a
                // view created with another context, so that view is left blank.
                if (currentContext != iv.getContext()) {
                    if (ImageLogger.canInfo()) {
                        ImageLogger.info("** onLoadCompleted cancelled **: " + safeBitmap.uri);
                    }
                    safeBitmap.release();
                    iv.setImageDrawable(null);
                } else {
                	if (ImageLogger.canDebug()) {
                        ImageLogger.debug(String.format("currentContext : %s, safeBitmap : %s",
                                currentContext, safeBitmap));
                	}
                    // Releases the previous tagged bitmap before tagging the new one, so the view
                    // holds only one counted bitmap.
                    ImageCacheHelper.releaseExistingSafeBitmapInImageView(iv);
                    iv.setTag(R.id.safe_bitmap_tag,safeBitmap);
                    iv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * image_preload_tag가 설정되어 있고 false가 아니면 true를 반환한다.
     */
    private boolean isPreloadedImageView(ImageView iv) {
        // The tag must be a Boolean or the cast throws. null and false give false, and true gives
        // true.
        Boolean override = (Boolean) iv.getTag(R.id.image_preload_tag);
        return (override != null && override.equals(false) == false);
    }

    protected void showProgress(ImageView iv, boolean show) {
        // Preloaded views never have their progress view shown or hidden.
        if (isPreloadedImageView(iv) == false) {
            View progress = getProgressFromImageView(iv);
            if (progress != null) {
                progress.setVisibility((show) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onPreReserved(ImageView iv, String url) {
        if (iv == null) {
            return;
        }

        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("onPreReserved (%s)", url));
        }

        // Releases the old bitmap and clears the drawable before showing progress, so no stale
        // image shows while the reserved download waits.
        ImageCacheHelper.releaseBitmapInImageView(iv);
        showProgress(iv, true);
    }

    @Override
    public void onBeginOfTask(ImageView imageView, String url) {

    }

    @Override
    public void onEndOfTask(ImageView imageView, String url) {

    }
}
