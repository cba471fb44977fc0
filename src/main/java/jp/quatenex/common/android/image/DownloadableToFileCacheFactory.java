package jp.quatenex.common.android.image;

import jp.quatenex.common.android.image.helper.AdditionalOption;

/**
 * Task 객체 생성 시 필요한 파라메터를 추가로 넘길 수 있음으로 .. 이런 객체를 생성함 -_-
 */
public interface DownloadableToFileCacheFactory {
	
	/**
	 * Builds a new task per item; the image builder may be null.
	 */
	DownloadableToFileCache getNewInstance(String imageUrl, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner, OnDownloadExceptionListener onExceptionListener, AdditionalOption option, ImageBuilder imageBuilderWithProcessList);
	
}
