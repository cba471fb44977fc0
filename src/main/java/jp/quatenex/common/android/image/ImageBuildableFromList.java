/*
 * Supplies a SafeBitmap for a cached image URL, given a cancellation check and a list of
 * processing names.
 */
package jp.quatenex.common.android.image;

import java.util.List;

public interface ImageBuildableFromList {
	SafeBitmap getNotNullSafeBitmapFromCache(String imageUrl,
			CancelledAware cTask,
			List<String> nextBitmapProcessList,
			DirectDownloadSupportFileCacher fileCache);
}
