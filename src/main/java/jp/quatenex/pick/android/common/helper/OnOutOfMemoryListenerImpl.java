/*
 * Logs memory status and shows a toast for an out-of-memory report, then always throws, so callers
 * never see it return normally.
 */
package jp.quatenex.pick.android.common.helper;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.OnOutOfMemoryListener;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.camera.R;

public class OnOutOfMemoryListenerImpl implements OnOutOfMemoryListener
{
	@Override
	public void onOutOfMemory(final OutOfMemoryError ex)
	{
		ImageLogger.warn("***** onOutOfMemory *****");
		ImageLogger.warn(MemoryProfileHelper.getMemoryStatusStr("onOutOfMemory"));
		CustomToastHelper.show(R.string.exception_out_of_memory);
		
		if (ex != null) {
			// The given error is rethrown as is; null is replaced by a new OutOfMemoryError.
			throw ex;
		} else {
			throw new OutOfMemoryError();
		}
	}

}
