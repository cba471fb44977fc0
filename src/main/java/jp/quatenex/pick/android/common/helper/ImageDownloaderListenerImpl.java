/*
 * Download callbacks that show or hide a progress view beside an ImageView and attach the loaded
 * SafeBitmap through the shared safe_bitmap_tag. A failed load falls back to a transparent
 * drawable, a resource image, or a refresh icon, depending on defaultImageNotFoundResourceId. A
 * completed load is kept only when the view's context is the one set through setCurrentContext.
 * Otherwise the bitmap is released and the view is cleared. Views tagged as preloaded never touch
 * the progress or refresh views.
 */
package jp.quatenex.pick.android.common.helper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;

public class ImageDownloaderListenerImpl implements ImageDownloader.OnLoadListener {
    
    /**
     * Passing this as defaultImageNotFoundResourceId selects the refresh-icon failure mode instead
     * of a fallback image.
     */
    public static final int RELOADABLE = -1;
    
	// context 가 변경되었다면 이미지를 set 해주면 안됩니다.
	// getActivity나 getContext를 사용해야하며, view로부터 가져와서는 안됩니다.
	Context currentContext = null;

	// 실패했을 때 셋팅할 이미지.
	int defaultImageNotFoundResourceId;

	public ImageDownloaderListenerImpl() {
		this(R.drawable.list_profile_box_120x120_default, null);
	}

	public ImageDownloaderListenerImpl(int defaultImageNotFoundResourceId, Context currentContext) {
		this.defaultImageNotFoundResourceId = defaultImageNotFoundResourceId;
		this.currentContext = currentContext;
	}

	/**
	 * The progress view is looked up among the ImageView's siblings through its parent. A detached
	 * view yields null.
	 */
	View getProgressFromImageView(ImageView iv) {
		ViewParent parent = iv.getParent();
		return (parent != null && parent instanceof View)
            ? ((View) parent).findViewById(R.id.image_loading_progress) : null;
	}

	/**
	 * context 가 변경되었다면 이미지를 set 해주면 안됩니다.
	 * getActivity나 getContext를 사용해야하며, view로부터 가져와서는 안됩니다.
	 * @param context
	 */
	public void setCurrentContext(Context context) {
	    // With the default constructors the context starts as null. No real view's context matches
	    // null, so successful loads are discarded until this is called.
	    if (ImageLogger.canDebug())
	        ImageLogger.debug("ImageDownloaderListenerImpl.currentContext = " + context);

		currentContext = context;
	}

	/**
	 * A null view only releases the bitmap. A failed load applies the fallback and neither
	 * releases nor tags the bitmap. A context mismatch releases the bitmap and clears the view. A
	 * match releases any earlier tagged SafeBitmap and tags the new one, which the view then owns
	 * until its next release.
	 */
	@Override
	public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap safeBitmap) {
	    if (ImageLogger.canDebug())
	        ImageLogger.debug(String.format("onLoadCompleted (%s, %s, %s)", iv, result, safeBitmap));

		// release 를 보장하기 위해서 safeBitmap이 없더라도 release()를 콜하기 위해 만듭니다.
		if (safeBitmap == null)
			safeBitmap = new SafeBitmap(); 

		AssertException.assertNotNull(safeBitmap);
		
		if (iv == null) {
			safeBitmap.release();
		} else {
			// Progress is hidden for every outcome, before the branch is chosen.
			showProgress(iv, false);

			if (!result) {
				onFailedToLoad(iv);

			} else if (currentContext != iv.getContext()) {
				if (ImageLogger.canInfo()) ImageLogger.info("** onLoadCompleted cancelled **");
				safeBitmap.release();
				iv.setImageDrawable(null);
			} else {

				if (ImageLogger.canDebug())
					ImageLogger.debug(String.format("currentContext : %s, safeBitmap : %s", currentContext, safeBitmap));

				// 로딩 이전 이미지가 있다면 release를 해줘야 한다.
				ImageCacheHelper.releaseExistingSafeBitmapInImageView(iv);

				iv.setTag(R.id.safe_bitmap_tag, safeBitmap);
			}
		}
	}

	/**
	 * Resource 0 gives a transparent drawable. RELOADABLE on a non-preloaded view shows a
	 * refresh_iv sibling and clears the image, but only if that sibling exists. Any other value is
	 * loaded as a drawable resource.
	 */
	private void onFailedToLoad(ImageView iv) {
	    if (defaultImageNotFoundResourceId == 0) {
	        iv.setImageDrawable(new ColorDrawable(0));
	    }else if(defaultImageNotFoundResourceId == RELOADABLE){
	    	if(!isPreloadedImageView(iv)) {
	    		ImageLogger.debug("refreshIcon visible");
	    		View parent = (View)iv.getParent();
	    		View refreshIcon = parent.findViewById(R.id.refresh_iv);
	    		if(refreshIcon != null){
	    			iv.setImageDrawable(new ColorDrawable(0));
	        		refreshIcon.setVisibility(View.VISIBLE);
	    		}

	    	}
	    } else {
	        iv.setImageResource(defaultImageNotFoundResourceId);
	    }
	}

	/**
	 * A null view counts as preloaded, so showProgress skips the sibling lookup instead of
	 * failing.
	 */
	private boolean isPreloadedImageView(ImageView iv){
		if(iv != null){
			Boolean preloaded = (Boolean)iv.getTag(R.id.image_preload_tag);
			// A missing tag is treated as not preloaded, the same as an explicit false.
			if(preloaded == null || !preloaded){
				return false;
			}
		}

		return true;
	}

	/**
	 * Preloaded views never touch the progress view.
	 */
	protected void showProgress(ImageView iv, boolean showFlag) {
		if(!isPreloadedImageView(iv)){
			View view = getProgressFromImageView(iv);

			if (view != null) {
				view.setVisibility(showFlag ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onBeginOfTask(ImageView imageView, String url) {
		// do nothing
	}

	/**
	 * Any existing bitmap is released and progress is shown before the download starts.
	 */
	@Override
	public void onPreReserved(ImageView iv, String url) {
	    if (iv != null) {
	        if (ImageLogger.canDebug())
	            ImageLogger.debug(String.format("onPreReserved (%s, %s)", iv, url));

	        ImageCacheHelper.releaseBitmapInImageView(iv);
	        showProgress(iv, true);
	    }
	}

	@Override
	public void onEndOfTask(ImageView imageView, String url){
		// do nothing
	}

	@Override
	public void onPreExecute(ImageView iv) {
		// do nothing
	}
}
