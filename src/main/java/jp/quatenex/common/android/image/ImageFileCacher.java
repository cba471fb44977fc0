package jp.quatenex.common.android.image;

/**
 * ImageDownloader에서 사용할 image cache 도구
 */
public interface ImageFileCacher extends DirectDownloadSupportFileCacher {
    /**
     * 이미지 다운로드시 width, height, option을 지원하기 위해 ImageBuilder를 지원하도록 만듬
     */
    SafeBitmap getNotNullSafeBitmapFromCache(String urlKey, CancelledAware releaseAware, ImageBuilder builder);
}
