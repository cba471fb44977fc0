/*
 * Manages reference-counted SafeBitmaps attached to ImageViews under the R.id.safe_bitmap_tag tag.
 * Every release path reads that tag, calls release on the SafeBitmap, and clears the tag. The set
 * helpers release the old bitmap before attaching the new one. The remaining helpers apply the
 * same release to sets, arrays, whole view trees, and views with pending downloads, and one clears
 * background download reservations.
 */
package jp.quatenex.pick.android.common.helper;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Iterator;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.BackgroundImageDownloader;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;

public abstract class ImageCacheHelper {
	/**
	 * Delay in milliseconds before a posted release runnable runs.
	 */
	static final int RELEASE_DELAY = 100;

	static BeanContainer container = BeanContainerImpl.instance();

	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, such as the main thread.
	 */
	public static void releaseBitmapWithDelay(Runnable runnable) {
		Handler handler = new Handler();
		handler.postDelayed(runnable, RELEASE_DELAY);
    }

	/**
	 * The set is cleared after every view is released, so a later call cannot release the same
	 * views again.
	 */
	public static void releaseBitmapInHashSet(HashSet<? extends ImageView> imageViewSet) {

		if (ImageLogger.canDebug())
			ImageLogger.debug(String.format("releaseBitmapInHashSet size : %d", imageViewSet.size()));

		Iterator<? extends ImageView> iterator = imageViewSet.iterator();
		while (iterator.hasNext()) {
			releaseBitmapInImageView(iterator.next());
		}

		imageViewSet.clear();
	}

	/**
	 * A null array is ignored. Null elements are passed on and skipped inside
	 * releaseExistingSafeBitmapInImageView.
	 */
	public static void releaseBitmapInArray(ImageView[] ivArray) {
		if (ivArray != null) {
			for (ImageView imageView : ivArray) {
				releaseBitmapInImageView(imageView);
			}
		}
	}

	/**
	 * ImageView에 SafeBitmap을 할당합니다. 기존에 참조하고 있던 것은 release 됩니다.
	 * 새 SafeBitmap은 increase 됩니다.
	 * @param safeBitmap
	 * @param iv
	 */
	public static void setSafeBtimapInImageView(SafeBitmap safeBitmap, ImageView iv) {
	    // The old SafeBitmap is released before the new one is counted and tagged, so the view
	    // holds exactly one counted reference.
	    if (iv != null) {
	        releaseBitmapInImageView(iv);
	        safeBitmap.increase();
	        iv.setImageBitmap(safeBitmap.getBitmap());
	        iv.setTag(R.id.safe_bitmap_tag, safeBitmap);
	    }
	}

	/**
	 * No increase is made here, but the view's later release still decrements the count, so the
	 * caller's own reference passes to the view.
	 */
	public static void setSafeBtimapInImageViewWithoutReferenceCounting(SafeBitmap safeBitmap, ImageView imageView){
		if (imageView != null) {
	        releaseBitmapInImageView(imageView);
	        imageView.setImageBitmap(safeBitmap.getBitmap());
	        imageView.setTag(R.id.safe_bitmap_tag, safeBitmap);
		}
	}

	/**
	 * The drawable is cleared only when a tagged SafeBitmap existed, so images set by resource id
	 * or in other ways stay visible.
	 */
	public static void releaseBitmapInImageView(ImageView iv) {
		if(releaseExistingSafeBitmapInImageView(iv)){
			iv.setImageDrawable(null);
		}
	}

	/**
	 * Image 에서 기존의 SafeBitmap을 release 합니다.
	 * 기존에 참조하는 bitmap이 없었다면 return false.
	 * @return SafeBitmap 이 존재했다면 true. 아니면 false.
	 *
	 */
	public static boolean releaseExistingSafeBitmapInImageView(ImageView iv){

		boolean exists = false;
		if (iv != null) {
			SafeBitmap safeBitmap = (SafeBitmap) iv.getTag(R.id.safe_bitmap_tag);
			if (safeBitmap != null) {
				safeBitmap.release();
				// Clearing the tag keeps a second release call on the same view from decrementing
				// the count again.
				iv.setTag(R.id.safe_bitmap_tag, null);
				exists = true;
			}
		}
		return exists;
	}

	/**
	 * Drops every pending reservation held by the BackgroundImageDownloader bean from the
	 * container.
	 */
	public static void clearBackgroundImageDownload(){
		BeanContainer container = BeanContainerImpl.instance();
		container.getBean(BackgroundImageDownloader.class).clearReservation();
	}

	public static SafeBitmap getSafeBitmapInImageView(ImageView imageView) {
		return (imageView == null) ? null : (SafeBitmap)imageView.getTag(R.id.safe_bitmap_tag);
	}

	/**
	 * Depth-first walk: an ImageView is released directly, and a ViewGroup recurses into each of
	 * its children. Any other view is ignored.
	 */
	public static void recycleSafeBitmapWithTraversal(View view){

		if(view instanceof ImageView){
			releaseBitmapInImageView((ImageView)view);
		}else if(view instanceof ViewGroup){
			ViewGroup group = (ViewGroup)view;

			int childrenSize = group.getChildCount();

			for(int i=0; i<childrenSize; i++){
				View child = group.getChildAt(i);
				recycleSafeBitmapWithTraversal(child);
			}
		}
	}

    /**
     * The pending download for the view is cancelled before its current bitmap is released.
     */
    public static void cancelAndReleaseInImageView(ImageDownloader imageDownloader, ImageView view) {
        imageDownloader.cancelDownload(view);
        
        releaseBitmapInImageView(view);
    }
}
