/*
 * Runnable that shows one filtered bitmap in an ImageView. It skips the view if the owner is
 * cancelled or the view's link id no longer matches, then releases the bitmap, trims the memory
 * cache, and runs an optional follow-up.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.widget.ImageView;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.camera.R;

public class FilterResultUpdater implements Runnable {
	final SafeBitmap safeBitmap;
	final ImageView iv;
	final ImageMemoryCacherImpl imageMemoryCacher;
	final int linkId;
	private final CancelledAware owner;
	private final Runnable callback2;

	public FilterResultUpdater(CancelledAware owner, SafeBitmap safeBitmap, ImageView iv, ImageMemoryCacherImpl imageMemoryCacher, int linkId, Runnable callback2) {
		this.owner = owner;
		this.safeBitmap = safeBitmap;
		this.iv = iv;
		this.imageMemoryCacher = imageMemoryCacher;
		this.linkId = linkId;
		this.callback2 = callback2;
	}

	@Override
	public void run() {
		try{
			// Returning here still runs the finally block, so the bitmap is released, but the
			// cache trim and callback2 are skipped.
			if (owner.cancelled()) {
				return;
			}
			if (ImageLogger.canInfo()) {
				ImageLogger.info(String.format("FilterResultUpdater (%s, %d, %s)", safeBitmap, linkId, iv.getTag(R.id.image_filter_tag)));
			}
			// The image is set only while the view still carries this link id, so a view that has
			// since been linked elsewhere is left as it is.
			if (FilterHelper.isImageViewLinkedWithLinkId(iv, linkId)) {
				ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, iv);
			}
		}
		finally{
			safeBitmap.release();
		}

		// Runs after release, so the cache can drop its eldest entries once this result is no
		// longer held here.
		imageMemoryCacher.removeEldestIfCapacityOver();
		MemoryProfileHelper.infoHeapMemoryInfo("FilterResultUpdater " + safeBitmap);

		if (callback2 != null) {
			callback2.run();
		}
	}

}
