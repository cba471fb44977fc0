/*
 * Answers a memory-capacity signal by posting one pass onto the Handler's thread that releases
 * bitmaps, clears the cache with GC, then restores them. Further signals that arrive before that
 * pass runs are dropped.
 */
package jp.quatenex.pick.android.common.helper;

import android.os.Handler;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.OnMemoryCapacityOverListener;

public class OnMemoryCapacityOverListenerImpl implements OnMemoryCapacityOverListener
{
	boolean reserved = false;
	/**
	 * Bound to the looper of the thread that constructs the listener.
	 */
	Handler handler = new Handler();
	BitmapRestorable restorable;

	public OnMemoryCapacityOverListenerImpl(BitmapRestorable restorable)
	{
		this.restorable = restorable;
	}

	@Override
	public void onMemoryCapacityOver()
	{
		if (reserved == false) {
			// Set before posting so repeat calls add no second pass; cleared only at the end of
			// run.
			reserved = true;
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					ImageLogger.warn("== onMemoryCapacityOver begin ==");
					restorable.releaseBitmap();
					restorable.clearMemoryCache(true);
					restorable.restoreBitmap();
					ImageLogger.warn("== onMemoryCapacityOver end ==");
					reserved = false;
				}
			});
		}
	}

	public static interface BitmapRestorable
	{

		public void releaseBitmap();

		public void clearMemoryCache(boolean forceGC);

		public void restoreBitmap();
	}
}
