/*
 * Default factory that builds a new ImageDownloaderHelper on every call, passing each argument
 * through unchanged. BackgroundImageDownloaderImpl uses it unless another factory is set,
 * supplying its worker as owner and null for the image builder.
 */
package jp.quatenex.common.android.image;

import jp.quatenex.common.android.image.helper.AdditionalOption;

/**
 * 
 * 단순하게 pure download 작업이 필요 할 때 사용하는 default 값 -_- 
 */
public class DownloadableToFileCacheFactoryDefaultImpl implements
		DownloadableToFileCacheFactory {

	/* (non-Javadoc)
	 * @see jp.quatenex.common.android.image.DownloadableToFileCacheFactory#getNewInstance(java.lang.String, jp.quatenex.common.android.image.DirectDownloadSupportFileCacher, jp.quatenex.common.android.image.CancelledAware, jp.quatenex.common.android.image.OnDownloadExceptionListener, jp.quatenex.common.android.image.helper.AdditionalOption, jp.quatenex.common.android.image.ImageBuilder)
	 */
	@Override
	public DownloadableToFileCache getNewInstance(String imageUrl,
			DirectDownloadSupportFileCacher fileCache,
			CancelledAware owner,
			OnDownloadExceptionListener onExceptionListener,
			AdditionalOption option,
			ImageBuilder imageBuilderWithProcessList) {
		return new ImageDownloaderHelper(imageUrl, fileCache, owner, onExceptionListener, option, imageBuilderWithProcessList);
	}
}
