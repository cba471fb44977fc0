/*
 * Logs a warning with the current memory status, then rethrows the given OutOfMemoryError, or a
 * fresh one when none is supplied, so the error still propagates to the caller.
 */
package jp.quatenex.gallery.android.helper;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.OnOutOfMemoryListener;

public class OnOutOfMemoryListenerImpl implements OnOutOfMemoryListener {

	@Override
	public void onOutOfMemory(OutOfMemoryError ex) {
		ImageLogger.warn("***** onOutOfMemory *****");
		ImageLogger.warn(MemoryProfileHelper.getMemoryStatusStr("onOutOfMemory"));
		
		if (ex != null) {
			throw ex;
		} else {
			throw new OutOfMemoryError();
		}
	}
}
