/*
 * Static helpers that count the use of each SafeBitmap shown in an ImageView. The bitmap is stored
 * in the view's R.id.safe_bitmap_tag tag. Attaching a bitmap increases its count and tags the
 * view, and releasing it drops the count and clears the tag, so a view holds at most one counted
 * bitmap. The remaining helpers look up the downloader and cacher beans, by the names
 * ImageDownloaderInitializer registers, in the shared container to clear tasks, memory caches,
 * disk caches and background reservations.
 */
package jp.quatenex.gallery.android.helper;

import android.os.Handler;
import android.widget.ImageView;

import java.util.HashSet;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.BackgroundImageDownloaderImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.gallery.R;

public abstract class ImageCacheHelper {
    /**
     * Delay in milliseconds passed to postDelayed.
     */
    static final int RELEASE_DELAY = 100;
    static BeanContainer container = BeanContainerImpl.instance();

    public static void releaseBitmapWithDelay(final Runnable r) {
        // The no-argument Handler binds to the calling thread's Looper, so this call must run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(r, RELEASE_DELAY);
    }

    public static void releaseBitmapInHashSet(HashSet<ImageView> imageViewSet) {
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("releaseBitmapInHashSet size : %d", imageViewSet.size()));
        }
        for (ImageView iv : imageViewSet) {
            releaseBitmapInImageView(iv);
        }
    }

    public static void releaseBitmapInArray(ImageView[] ivArray) {
        for (ImageView iv: ivArray) {
            releaseBitmapInImageView(iv);
        }
    }

    public static void setSafeBtimapInImageView(SafeBitmap safeBitmap, ImageView iv) {
        // Releases the view's previous bitmap before increasing the new one. If the same
        // SafeBitmap is set again, its count drops by one and then rises by one, so it stays
        // balanced.
        releaseBitmapInImageView(iv);
        safeBitmap.increase();
        iv.setImageBitmap(safeBitmap.getBitmap());
        iv.setTag(R.id.safe_bitmap_tag, safeBitmap);
    }

    /**
     * 이미지뷰의 비트맵 자원 반납. 반납된 경우 imageView.setImageDrawable(null)을 수행함.
     * 이미지뷰가 null이면 아무것도 하지 않는다.
     */
    public static void releaseBitmapInImageView(ImageView iv) {
        // The drawable is cleared only when a tagged bitmap was actually released, and a view with
        // no tag keeps its current image.
        if (releaseExistingSafeBitmapInImageView(iv)) {
            iv.setImageDrawable(null);
        }
    }

    /**
     * 이미지뷰에 설정된 이전 safeBitmap을 reset시킨다.
     * 만일 이 함수가 호출된 후 바로 imageView에 setImageBitmap(safeBitmap)을 하고 싶다면,
     * setImageDrawable(null) 하지 않은 것을 추천. reset되었어도 imageview에는 bitmap이 설정되어 있을 수 있다.
     */
    public static boolean releaseExistingSafeBitmapInImageView(ImageView iv) {
        boolean released = false;
        if (iv != null) {
            SafeBitmap safeBitmap = (SafeBitmap) iv.getTag(R.id.safe_bitmap_tag);
            if (safeBitmap != null) {
                safeBitmap.release();
                // Clearing the tag makes a second call return false instead of releasing the same
                // bitmap twice.
                iv.setTag(R.id.safe_bitmap_tag, null);
                released = true;
            }
        }

        return released;
    }

    public static void handleOutOfMemory() {
        // Both the default and the big memory cachers get the out-of-memory handling.
        container.getBean("galleryImageMemoryCacher", MemoryCacheHandler.class).handleOutOfMemory(null);
        container.getBean("galleryBigImageMemoryCacher", MemoryCacheHandler.class).handleOutOfMemory(null);
    }

    /**
     * 다운로드 작업을 취소하고 메모리 캐시를 비운다.
     */
    public static void clearMemoryCache(boolean forceToRelease) {
        // For each pipeline, the downloader's tasks are cleared first and then its memory cache.
        // forceToRelease is passed unchanged to both cachers.
        container.getBean("galleryImageDownloader", ImageDownloader.class).clearTasks();
        container.getBean("galleryImageMemoryCacher", MemoryCacheHandler.class).clearCache(forceToRelease);

        container.getBean("galleryBigImageDownloader", ImageDownloader.class).clearTasks();
        container.getBean("galleryBigImageMemoryCacher", MemoryCacheHandler.class).clearCache(forceToRelease);
    }

    /**
     * disk저장이미지 삭제
     */
    public static void clearFileCahce() {
        container.getBean("galleryImageFileCacher", ImageFileCacherImpl.class).clearCache();
        container.getBean("galleryBigImageFileCacher", ImageFileCacherImpl.class).clearCache();
    }

    /**
     * Background image download 예약 해제
     */
    public static void clearBackgroundImageDownload() {
        // This local variable shadows the static field, and both take their value from
        // BeanContainerImpl.instance().
        BeanContainer container = BeanContainerImpl.instance();
        container.getBean("galleryBackgroundDownloader", BackgroundImageDownloaderImpl.class)
                .clearReservation();
    }
}
