/*
 * Contract for a filter handler that can report cancellation, exposes its source bitmap and
 * pending queue size, updates an ImageView identified by an integer tag, and swaps bitmaps.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import android.widget.ImageView;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.SafeBitmap;

public interface CommonFilterHandler extends CancelledAware {
	SafeBitmap getOrigSafeBitmap();

	void updateUI(SafeBitmap result, ImageView iv, int tag);

	void reserveFilter(FilterHandlerImpl.FilterRunnable filterRunnable);

	int getQueueSize();

	void changeBitmap(SafeBitmap safeBitmap, FilterType filterType,
			boolean modifying);
}
