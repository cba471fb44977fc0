/*
 * Static helpers that build cache-key strings for filter results, tag ImageViews with a FilterType
 * or an integer link id, and scale an original bitmap into a small 32-bit thumbnail. Both tag
 * methods write under one shared tag key, which FilterResultUpdater checks before showing a
 * result.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.camera.R;

public class FilterHelper {
	/**
	 * Size passed to scaleGracefully when thumbnails are made.
	 */
	static final int THUMBNAIL_SIZE = 100;

	public static String getURIFromResource(SafeBitmap bitmap, FilterType type){
		return getURIFromResource(bitmap.getBitmap(), type);
	}
	
	public static String getURI(boolean autoLevel, boolean autoWB) {
		// For example, true and false give "autoLevel_true_autoWB_false".
		return String.format("autoLevel_%s_autoWB_%s", autoLevel, autoWB);
	}
	
	//FilterType용
	public static String getURIFromResource(Bitmap bitmap, FilterType type){
		if (bitmap == null) {
			return type.toString() + ".null";
		} else {
			// The key is the type name followed by height, then width. For example, SEPIA with a
			// bitmap 640 wide and 480 high gives "SEPIA.480x640", and a null bitmap gives
			// "SEPIA.null".
			return String.format("%s.%sx%s", type, Integer.toString(bitmap.getHeight()), Integer.toString(bitmap.getWidth()));
		}
	}
	
	/**
	 * Both link methods use the same tag key, so linking a view one way replaces any earlier link
	 * made the other way.
	 */
	public static void linkImageViewAndFilterType(ImageView iv, FilterType type) {
		iv.setTag(R.id.image_filter_tag, type);
	}
	
	public static void linkImageViewAndLinkId(ImageView iv, int linkId) {
		iv.setTag(R.id.image_filter_tag, Integer.valueOf(linkId));
	}

	static boolean isImageViewLinkedWithLinkId(ImageView iv, int linkId){
		boolean flag = false; 
		if (iv.getTag(R.id.image_filter_tag) != null) {
			// Expects the tag to have been set by linkImageViewAndLinkId, because it is cast to
			// Integer and then unboxed for the comparison.
			Integer targetId= (Integer) iv.getTag(R.id.image_filter_tag);
			if (linkId == targetId){
				flag = true;
			}
		}
		return flag;
	}
	
	static boolean isImageViewLinkedWithFilterType(ImageView iv, FilterType type) {
		boolean flag = false;
		
		if (iv.getTag(R.id.image_filter_tag) != null) {
			// Expects the tag to have been set by linkImageViewAndFilterType. Because enum
			// constants are singletons, the == comparison is enough.
			FilterType target = (FilterType) iv.getTag(R.id.image_filter_tag);
			if (target == type) {
				flag = true;
			}
		}
		return flag;
	}

	static Bitmap makeThumbnailFromOriginal(Bitmap original) {
		HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
		// The bitmap is scaled first, and the scaled result is then converted to 32-bit.
		Bitmap result = ImageUtils.get32bitBitmap(ImageUtils.scaleGracefully(original, THUMBNAIL_SIZE, false));
		if (ImageLogger.canInfo()) {
			profiler.tockWithInfo("makeThumbnailFromOriginal");
		}

		return result;
	}
}
