/*
 * Supplies the image loader with gallery cache fillers: each call builds a new
 * GalleryDownloadableToFileCacheImpl from the url, file cacher, owner and exception listener.
 */
package jp.quatenex.gallery.android.image;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.DownloadableToFileCache;
import jp.quatenex.common.android.image.DownloadableToFileCacheFactory;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.OnDownloadExceptionListener;
import jp.quatenex.common.android.image.helper.AdditionalOption;

public class DownloadableToFileCacheFactoryImpl implements DownloadableToFileCacheFactory {

    /**
     * A new instance per call gives each download its own redirect history and cancellation owner.
     */
    @Override
	public DownloadableToFileCache getNewInstance(String url,
			DirectDownloadSupportFileCacher fileCacher, CancelledAware owner,
			OnDownloadExceptionListener onExceptionListener,
			AdditionalOption additionalOption, ImageBuilder imageBuilder) {

		return new GalleryDownloadableToFileCacheImpl(url, fileCacher, owner, onExceptionListener);
	}
}
