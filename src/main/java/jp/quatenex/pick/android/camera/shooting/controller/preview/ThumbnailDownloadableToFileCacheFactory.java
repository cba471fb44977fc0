/*
 * Factory the image-loading code calls to get a caching task for a URI; every task it returns is a
 * ThumbnailMakerToFileCache, which renders the thumbnail from the local file named in that URI.
 */
package jp.quatenex.pick.android.camera.shooting.controller.preview;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.DownloadableToFileCache;
import jp.quatenex.common.android.image.DownloadableToFileCacheFactory;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.OnDownloadExceptionListener;
import jp.quatenex.common.android.image.helper.AdditionalOption;

public class ThumbnailDownloadableToFileCacheFactory  implements DownloadableToFileCacheFactory {

	@Override
	public DownloadableToFileCache getNewInstance(String uri,
			DirectDownloadSupportFileCacher fileCacher, CancelledAware owner,
			OnDownloadExceptionListener onExceptionListener,
			AdditionalOption option, ImageBuilder builder) {
		// Only the URI, file cacher and owner reach the task; the exception listener, option and
		// builder are not used here.
		return new ThumbnailMakerToFileCache(uri, fileCacher, owner);
	}

}
