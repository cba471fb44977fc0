/*
 * Builds two image pipelines, default and big, each made of a file cacher, a memory cacher, a
 * downloader and a load listener. Each part is registered under a fixed name in the shared
 * BeanContainer, where ImageCacheHelper looks it up. Both pipelines share one background
 * downloader, one DownloadableToFileCacheFactory and one out-of-memory listener.
 * populateImageDownloader must build both pipelines first, because the background downloader reads
 * their file cachers back from the container.
 */
package jp.quatenex.gallery.android.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.BackgroundImageDownloaderImpl;
import jp.quatenex.common.android.image.DownloadableToFileCacheFactory;
import jp.quatenex.common.android.image.ImageDownloaderImpl;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.OnOutOfMemoryListener;
import jp.quatenex.gallery.android.image.DownloadableToFileCacheFactoryImpl;
import jp.quatenex.gallery.android.util.MemorySaveUtils;

public class ImageDownloaderInitializer {

    /**
     * Passed to setMaxCacheSize for each pipeline's disk cache; ImageFileCacherImpl decides the
     * unit.
     */
    static final int DEFAULT_IMAGE_DISK_CACHE_SIZE = 1000;
    static final int BIG_IMAGE_DISK_CACHE_SIZE = 80;
    /**
     * Normal thread limits, which are replaced by the limits of one below when MemorySaveUtils
     * asks for memory saving.
     */
    static final int DEFAULT_IMAGE_MAX_THREAD_COUNT = 7;
    static final int BIG_IMAGE_MAX_THREAD_COUNT = 3;
    /**
     * Memory cache capacities. The big pipeline also passes the minimum to the memory cacher.
     */
    static final int DEFAULT_IMAGE_HARD_CACHE_CAPACITY = 40;
    static final int BIG_IMAGE_HARD_CACHE_CAPACITY = 3;
    static final int BIG_IMAGE_MIN_HARD_CACHE_CAPACITY = 1;

    static final int DEFAULT_MEMORY_SAVE_IMAGE_MAX_THREAD_COUNT = 1;
    static final int BIG_MEMORY_SAVE_IMAGE_MAX_THREAD_COUNT = 1;
    BeanContainer container = BeanContainerImpl.instance();
    /**
     * Shared by both downloaders. It is configured, started and registered only after both
     * pipelines exist.
     */
    BackgroundImageDownloaderImpl backgroundImageDownloader = new BackgroundImageDownloaderImpl();
    DownloadableToFileCacheFactory downloadableToFileCacheFactory = new DownloadableToFileCacheFactoryImpl();
    /**
     * One listener instance serves both memory cachers.
     */
    OnOutOfMemoryListener onOutOfMemoryListener = new OnOutOfMemoryListenerImpl();

    public void populateImageDownloader(Context context) {
        // These calls register the two file cachers that the getBean calls below read, so they
        // must come first.
        populateDefaultImageDownloader(context);
        populateBigImageDownloader(context);

        ImageFileCacherImpl[] fileCacherArray = new ImageFileCacherImpl[] {
                container.getBean("galleryImageFileCacher", ImageFileCacherImpl.class),
                container.getBean("galleryBigImageFileCacher", ImageFileCacherImpl.class)
        };

        backgroundImageDownloader.setDownloadableToFileCacheFactory(downloadableToFileCacheFactory);
        backgroundImageDownloader.setImageFileCacherArray(fileCacherArray);
        // The background downloader works with one thread for both pipelines.
        backgroundImageDownloader.setThreadSize(1);
        backgroundImageDownloader.start();
        container.registerBean("galleryBackgroundDownloader", backgroundImageDownloader);
    }

    private void populateDefaultImageDownloader(Context context) {
        ImageDownloaderImpl imageDownloader = new ImageDownloaderImpl();
        ImageFileCacherImpl imageFileCacher = new ImageFileCacherImpl();
        // Each pipeline gets its own directory name, so the two disk caches do not mix files.
        imageFileCacher.setCacheDirIntelligently("gallerydefault");
        imageFileCacher.setMaxCacheSize(DEFAULT_IMAGE_DISK_CACHE_SIZE);
        ImageMemoryCacherImpl imageMemoryCacher = new ImageMemoryCacherImpl(DEFAULT_IMAGE_HARD_CACHE_CAPACITY);
        imageMemoryCacher.setOnOutOfMemoryListener(onOutOfMemoryListener);

        // The file cacher gets its memory cacher as the handler for out-of-memory conditions.
        imageFileCacher.setOutOfMemoryHandler(imageMemoryCacher);
        imageDownloader.setImageMemoryCacher(imageMemoryCacher);
        if (MemorySaveUtils.isNeedMemorySave()) {
            imageDownloader.setMaxThreadCount(DEFAULT_MEMORY_SAVE_IMAGE_MAX_THREAD_COUNT);
        } else {
            imageDownloader.setMaxThreadCount(DEFAULT_IMAGE_MAX_THREAD_COUNT);
        }

        imageDownloader.setImageFileCacher(imageFileCacher);
        // A resource ID of 0 makes ImageDownloaderListenerImpl show a transparent drawable when
        // loading fails.
        ImageDownloaderListenerImpl imageDownloaderListener = new ImageDownloaderListenerImpl(0, context);
        imageDownloader.setOnLoadListener(imageDownloaderListener);
        imageDownloader.setBackgroundImageDownloader(backgroundImageDownloader);

        imageDownloader.setDownloadableToFileCacheFactory(downloadableToFileCacheFactory);

        // ImageCacheHelper looks these names up, so renaming one here breaks that lookup.
        container.registerBean("galleryImageDownloader", imageDownloader);
        container.registerBean("galleryImageFileCacher", imageFileCacher);
        container.registerBean("galleryImageMemoryCacher", imageMemoryCacher);

        container.registerBean("galleryImageDownloaderListener", imageDownloaderListener);
    }

    private void populateBigImageDownloader(Context context) {
        ImageFileCacherImpl bigImageFileCacher = new ImageFileCacherImpl();
        bigImageFileCacher.setCacheDirIntelligently("gallerybig");
        bigImageFileCacher.setMaxCacheSize(BIG_IMAGE_DISK_CACHE_SIZE);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 uses four bytes per pixel and RGB_565 uses two. A 1000x1000 image therefore
        // takes about 4,000,000 bytes with a large heap and about 2,000,000 without one.
        if (MemorySaveUtils.isLargeHeap(context)) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        options.inDither = false;
        options.inPurgeable = true;
        // The same Options object goes to both the file cacher and the downloader, so later
        // changes to it affect both.
        bigImageFileCacher.setBitmapOptions(options);

        ImageDownloaderImpl bigImageDownloader = new ImageDownloaderImpl();
        ImageMemoryCacherImpl bigImageMemoryCacher;
        if (MemorySaveUtils.isNeedMemorySave()) {
            bigImageDownloader.setMaxThreadCount(BIG_MEMORY_SAVE_IMAGE_MAX_THREAD_COUNT);
            // In memory-save mode both capacity arguments are 1. Otherwise they are 3 and the
            // minimum of 1.
            bigImageMemoryCacher = new ImageMemoryCacherImpl(BIG_IMAGE_MIN_HARD_CACHE_CAPACITY, 1);
        } else {
            bigImageDownloader.setMaxThreadCount(BIG_IMAGE_MAX_THREAD_COUNT);
            bigImageMemoryCacher = new ImageMemoryCacherImpl(
                    BIG_IMAGE_HARD_CACHE_CAPACITY, BIG_IMAGE_MIN_HARD_CACHE_CAPACITY);
        }

        bigImageDownloader.setImageFileCacher(bigImageFileCacher);

        bigImageMemoryCacher.setOnOutOfMemoryListener(onOutOfMemoryListener);
        bigImageDownloader.setImageMemoryCacher(bigImageMemoryCacher);
        bigImageFileCacher.setOutOfMemoryHandler(bigImageMemoryCacher);

        // A separate listener instance from the default pipeline's, registered under its own name.
        ImageDownloaderListenerImpl imageDownloaderListener = new ImageDownloaderListenerImpl(0, context);
        bigImageDownloader.setOnLoadListener(imageDownloaderListener);
        bigImageDownloader.setBackgroundImageDownloader(backgroundImageDownloader);
        bigImageDownloader.setBitmapOptions(options);

        bigImageDownloader.setDownloadableToFileCacheFactory(downloadableToFileCacheFactory);

        container.registerBean("galleryBigImageDownloader", bigImageDownloader);
        container.registerBean("galleryBigImageFileCacher", bigImageFileCacher);
        container.registerBean("galleryBigImageMemoryCacher", bigImageMemoryCacher);

        container.registerBean("galleryBigImageDownloaderListener", imageDownloaderListener);
    }
}
