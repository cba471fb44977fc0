/*
 * Builds the app's image loading graph once and registers it in the shared bean container: memory
 * caches, file caches, network and local downloaders, and one background downloader. Every network
 * downloader shares the single background downloader and exception listener. Thumbnails use the
 * small memory cache and originals the big one. The steps must run in this order, because
 * populateLocalDownloader reads smallImageMemoryCacher, bigImageMemoryCacher and
 * cameraImageDownloaderListener back from the container by name.
 */
package jp.quatenex.pick.android.common.helper;

import android.content.Context;
import android.graphics.Bitmap;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.BackgroundImageDownloader;
import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.common.android.image.BackgroundImageDownloaderWithMultiQueue;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageDownloaderHelper;
import jp.quatenex.common.android.image.ImageDownloaderImpl;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.ResourceImageFileCacherImpl;
import jp.quatenex.pick.android.camera.common.helper.MemoryStrategyHelper;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.service.SectionImageFileCacherImpl;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.resource.service.LocalImageFileCacherImpl;

public class CameraImageDownloaderInitializer {

    protected static final LogObject LOG = new LogObject("njapp");
    protected static BeanContainer container = BeanContainerImpl.instance();
    /**
     * Shared by every downloader that getNewNetworkImageDownloader creates. It receives its file
     * cacher array and is started only at the end of populateCameraImageDownloader.
     */
    protected BackgroundImageDownloaderWithMultiQueue backgroundImageDownloader = new BackgroundImageDownloaderWithMultiQueue(3);

    /**
     * The max cache size given to the stamp, frame and generic resource file cachers.
     */
    public static final int CAMERA_IMAGE_DISK_CACHE_SIZE = 5000;
    /**
     * The second constructor argument of the small memory cacher. The big memory cacher passes 1
     * in its place.
     */
    public static final int CAMERA_IMAGE_MIN_HARD_CACHE_CAPACITY = 12;

    /**
     * One instance, both registered in the container and attached to the background downloader and
     * every network downloader.
     */
    OnDownloadExceptionListenerImpl onDownloadExceptionListener = new OnDownloadExceptionListenerImpl();

    /**
     * Gives each network downloader the shared exception listener and background downloader. The
     * local downloaders in populateLocalDownloader are built directly and get neither.
     */
    ImageDownloaderImpl getNewNetworkImageDownloader() {
        ImageDownloaderImpl imageDownloader = new ImageDownloaderImpl();
        imageDownloader.setOnDownloadExceptionListener(onDownloadExceptionListener);
        imageDownloader.setBackgroundImageDownloader(backgroundImageDownloader);
        return imageDownloader;
    }

    /**
     * Must run before anything looks up these beans, because the container starts without them.
     */
    public void populateCameraImageDownloader(Context context) {

        HandyProfiler profiler = new HandyProfiler(LOG);

        // Turned off before any downloader is created.
        ImageDownloaderHelper.setNeedToReplaceUrl(false);

        // Created here because two steps use it: populateRemoteDownloader configures and registers
        // it, and populateBigDownloader reuses it for stamp originals.
        ImageFileCacherImpl stampImageFileCacher = new ResourceImageFileCacherImpl();

        container.registerBean(OnDownloadExceptionListenerImpl.class, onDownloadExceptionListener);

        ImageDownloaderSimpleListener imageDownloaderListener = new ImageDownloaderSimpleListener();

        // The small cache size comes from MemoryStrategy's default image memory cache size, with
        // false passed in.
        ImageMemoryCacherImpl smallImageMemoryCacher = new ImageMemoryCacherImpl(MemoryStrategy.strategy.getDefaultImageMemoryCacheSize(false), CAMERA_IMAGE_MIN_HARD_CACHE_CAPACITY);

        // This step registers smallImageMemoryCacher and cameraImageDownloaderListener, which
        // populateLocalDownloader later reads back from the container.
        populateRemoteDownloader(smallImageMemoryCacher, stampImageFileCacher, imageDownloaderListener);

        // The big cache, sized by MemoryStrategy, holds originals for stamps, frames, no-resource
        // images and local resources.
        ImageMemoryCacherImpl bigImageMemoryCacher = new ImageMemoryCacherImpl(MemoryStrategy.strategy.getBigImageMemoryCacheSize(), 1);

        ImageFileCacherImpl noResourceImageFileCacher = new ImageFileCacherImpl();
        // onDownloadExceptionListener is passed in here even though every network downloader
        // already gets it through getNewNetworkImageDownloader.
        populateNoResourceDownloader(smallImageMemoryCacher, bigImageMemoryCacher, noResourceImageFileCacher,
                onDownloadExceptionListener, imageDownloaderListener);

        // Registers bigImageMemoryCacher, which populateLocalDownloader needs, so this call must
        // stay before it.
        populateBigDownloader(bigImageMemoryCacher, stampImageFileCacher);
        ImageFileCacherImpl frameImageFileCacher = populateFrameDownloader(smallImageMemoryCacher, bigImageMemoryCacher, imageDownloaderListener);

        ImageFileCacherImpl[] fileCacherArray = new ImageFileCacherImpl[3];
        fileCacherArray[0] = stampImageFileCacher;
        fileCacherArray[1] = frameImageFileCacher;
        fileCacherArray[2] = noResourceImageFileCacher;
        // The array index is the file cacher slot the background downloader uses (frames reserve
        // slot 1).
        backgroundImageDownloader.setImageFileCacherArray(fileCacherArray);
        // The file cacher array is set before start so the running downloader already has every
        // cacher slot.
        backgroundImageDownloader.start();
        backgroundImageDownloader.setOnDownloadExceptionListener(onDownloadExceptionListener);

        // The same object is registered under both downloader interfaces, so either lookup returns
        // the shared instance.
        container.registerBean(BackgroundImageDownloader.class, backgroundImageDownloader);
        container.registerBean(BackgroundImageDownloaderEx.class, backgroundImageDownloader);

        // Runs last because it reads the memory cachers and listener registered by the earlier
        // steps.
        populateLocalDownloader();

        // Profiler timing is logged only in debug builds. The profiler itself is still created in
        // every build.
        if (AppConfig.isDebug()) {
            profiler.tockWithInfo("populateCameraImageDownloader");
        }
    }

    /**
     * Stamp originals share the stamp file cache with the thumbnails, but the big memory cache.
     */
    private void populateBigDownloader(ImageMemoryCacherImpl bigImageMemoryCacher, ImageFileCacherImpl stampImageFileCacher) {
        ResourceType stampType = ResourceType.STAMP;
        ImageDownloaderImpl stampOrigImageDownloader = getNewNetworkImageDownloader();
        // Stamp originals use a listener tied to the stamp file cacher, where the thumbnails use
        // the shared simple listener.
        ImageDownloaderListenerImpl stampImageDownloaderListener = new ImageDownloaderListenerWithFileCache(stampImageFileCacher);
        stampOrigImageDownloader.setImageMemoryCacher(bigImageMemoryCacher);
        stampOrigImageDownloader.setImageFileCacher(stampImageFileCacher);
        stampOrigImageDownloader.setOnLoadListener(stampImageDownloaderListener);

        // The same downloader is registered under both the type-derived REMOTE name and a literal
        // name, so lookups by either name find it.
        container.registerBean(stampType.getOrigImageDownloaderName(ResourceType.LocationType.REMOTE), stampOrigImageDownloader);
        container.registerBean("stampOrigImageDownloaderListener", stampImageDownloaderListener);
        container.registerBean("stampOrigImageDownloader", stampOrigImageDownloader);

        // populateLocalDownloader and CameraImageCacheHelper look this cache up by this name.
        container.registerBean("bigImageMemoryCacher", bigImageMemoryCacher);
    }

    /** Frame thumbs and originals share one file cache; FrameMaker and FrameController look them up by name. */
    private ImageFileCacherImpl populateFrameDownloader(ImageMemoryCacherImpl smallImageMemoryCacher, ImageMemoryCacherImpl bigImageMemoryCacher, ImageDownloaderSimpleListener imageDownloaderListener) {
        // Has the same settings as the stamp file cacher: a "frame" files directory, cleanup
        // turned off, and the shared max cache size.
        ImageFileCacherImpl frameImageFileCacher = new ResourceImageFileCacherImpl();
        frameImageFileCacher.setFilesDirIntelligently("frame");
        frameImageFileCacher.setCleanUpFlag(false);
        frameImageFileCacher.setMaxCacheSize(CAMERA_IMAGE_DISK_CACHE_SIZE);

        ImageDownloaderImpl frameThumbImageDownloader = getNewNetworkImageDownloader();
        frameThumbImageDownloader.setImageMemoryCacher(smallImageMemoryCacher);
        frameThumbImageDownloader.setImageFileCacher(frameImageFileCacher);
        frameThumbImageDownloader.setOnLoadListener(imageDownloaderListener);

        // As with stamps, frame originals use the big memory cache and a listener bound to the
        // frame file cacher.
        ImageDownloaderImpl frameOrigImageDownloader = getNewNetworkImageDownloader();
        ImageDownloaderListenerWithFileCache frameOrigImageDownloaderListener = new ImageDownloaderListenerWithFileCache(frameImageFileCacher);
        frameOrigImageDownloader.setImageMemoryCacher(bigImageMemoryCacher);
        frameOrigImageDownloader.setImageFileCacher(frameImageFileCacher);
        frameOrigImageDownloader.setOnLoadListener(frameOrigImageDownloaderListener);

        // Registered under this exact spelling, so any lookup must use the same string.
        container.registerBean("frameTuhmbImageDownloader", frameThumbImageDownloader);
        container.registerBean("frameOrigImageDownloader", frameOrigImageDownloader);
        container.registerBean("frameOrigImageDownloaderListener", frameOrigImageDownloaderListener);
        container.registerBean("frameImageFileCacher", frameImageFileCacher);
        return frameImageFileCacher;
    }

    /**
     * One file cacher in the "no_resource" cache directory serves both the small and the big
     * downloader, so they differ only in their memory cache.
     */
    private void populateNoResourceDownloader(ImageMemoryCacherImpl smallImageMemoryCacher, ImageMemoryCacherImpl bigImageMemoryCacher,
            ImageFileCacherImpl noResourceImageFileCacher, OnDownloadExceptionListenerImpl onDownloadExceptionListener,
            ImageDownloaderListenerImpl imageDownloaderListener) {

        noResourceImageFileCacher.setCacheDirIntelligently("no_resource");
        // Writes JPEG at quality 100.
        noResourceImageFileCacher.setBitmapCompressQuality(Bitmap.CompressFormat.JPEG, 100);

        ImageDownloaderImpl noResourceSmallImageDownloader = getNewNetworkImageDownloader();
        noResourceSmallImageDownloader.setImageMemoryCacher(smallImageMemoryCacher);
        noResourceSmallImageDownloader.setOnLoadListener(imageDownloaderListener);
        noResourceSmallImageDownloader.setImageFileCacher(noResourceImageFileCacher);
        container.registerBean("noResourceSmallImageDownloader", noResourceSmallImageDownloader);

        ImageDownloaderImpl noResourceBigImageDownloader = getNewNetworkImageDownloader();
        noResourceBigImageDownloader.setImageMemoryCacher(bigImageMemoryCacher);
        noResourceBigImageDownloader.setOnLoadListener(imageDownloaderListener);
        noResourceBigImageDownloader.setImageFileCacher(noResourceImageFileCacher);
        container.registerBean("noResourceBigImageDownloader", noResourceBigImageDownloader);

        container.registerBean("noResourceImageFileCacher", noResourceImageFileCacher);
    }

    /**
     * Configures the stamp file cacher and the stamp thumbnail downloader. It also registers the
     * shared small memory cacher and listener that later steps look up by name.
     */
    private void populateRemoteDownloader(ImageMemoryCacherImpl imageMemoryCacher, ImageFileCacherImpl stampImageFileCacher, ImageDownloaderSimpleListener imageDownloaderListener) {

        stampImageFileCacher.setFilesDirIntelligently("stamp");
        stampImageFileCacher.setCleanUpFlag(false);
        stampImageFileCacher.setMaxCacheSize(CAMERA_IMAGE_DISK_CACHE_SIZE);
        // The small memory cacher serves as the stamp file cacher's out-of-memory handler.
        stampImageFileCacher.setOutOfMemoryHandler(imageMemoryCacher);

        ImageDownloaderImpl stampThumbImageDownloader = getNewNetworkImageDownloader();
        stampThumbImageDownloader.setImageMemoryCacher(imageMemoryCacher);
        stampThumbImageDownloader.setImageFileCacher(stampImageFileCacher);
        stampThumbImageDownloader.setOnLoadListener(imageDownloaderListener);

        ResourceType stampType = ResourceType.STAMP;
        container.registerBean(stampType.getThumbImageDownloaderName(ResourceType.LocationType.REMOTE), stampThumbImageDownloader);
        container.registerBean(stampType.getImageFileCacherName(ResourceType.LocationType.REMOTE), stampImageFileCacher);
        // the stamp grid, stamp objects and date stamps look these two up by their older names
        container.registerBean("stampThumbImageDownloader", stampThumbImageDownloader);
        container.registerBean("stampImageFileCacher", stampImageFileCacher);
        // The small memory cacher and the listener are published here, and populateLocalDownloader
        // reads them back under exactly these names.
        container.registerBean("smallImageMemoryCacher", imageMemoryCacher);
        container.registerBean("cameraImageDownloaderListener", imageDownloaderListener);

        // A separate "resource" file cache, registered only by name and not in the background
        // downloader's file cacher array.
        ImageFileCacherImpl resourceImageFileCacher = new ResourceImageFileCacherImpl();
        resourceImageFileCacher.setFilesDirIntelligently("resource");
        resourceImageFileCacher.setCleanUpFlag(false);
        resourceImageFileCacher.setMaxCacheSize(CAMERA_IMAGE_DISK_CACHE_SIZE);
        container.registerBean("genericResourceImageFileCacher", resourceImageFileCacher);
    }

    /**
     * Builds a thumb and an original downloader backed by local file cachers, for each
     * ResourceType. These downloaders are not given the background downloader or the exception
     * listener.
     */
    protected void populateLocalDownloader() {
        for (ResourceType resourceType : ResourceType.values()) {
            // populate thumb downloader.
            ImageDownloaderImpl thumbImageDownloader = new ImageDownloaderImpl();

            ImageMemoryCacherImpl imageMemoryCacher = container.getBean("smallImageMemoryCacher", ImageMemoryCacherImpl.class);

            // false is the sampling flag. The stamp original gets a cacher built with
            // MemoryStrategyHelper.needToSampleStamp() in its place.
            LocalImageFileCacherImpl localImageFileCacher = new LocalImageFileCacherImpl(false, resourceType);
            localImageFileCacher.setOutOfMemoryHandler(imageMemoryCacher);
            thumbImageDownloader.setImageMemoryCacher(imageMemoryCacher);
            thumbImageDownloader.setImageFileCacher(localImageFileCacher);

            // The same shared listener serves both the thumb and the original downloader of every
            // type.
            ImageDownloaderSimpleListener imageDownloaderListener = container.getBean("cameraImageDownloaderListener", ImageDownloaderSimpleListener.class);

            thumbImageDownloader.setOnLoadListener(imageDownloaderListener);
            container.registerBean(resourceType.getThumbImageDownloaderName(ResourceType.LocationType.LOCAL), thumbImageDownloader);

            // populate original downloader.
            ImageDownloaderImpl origImageDownloader = new ImageDownloaderImpl();

            ImageMemoryCacherImpl origImageMemoryCacher = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
            origImageDownloader.setImageMemoryCacher(origImageMemoryCacher);

            // For every type other than STAMP, the original downloader reuses the thumb's file
            // cacher. STAMP alone gets its own cacher, with its own sampling flag and the big
            // cache as its out-of-memory handler.
            if (resourceType.equals(ResourceType.STAMP)) {
                localImageFileCacher = new LocalImageFileCacherImpl(MemoryStrategyHelper.needToSampleStamp(), resourceType);
                localImageFileCacher.setOutOfMemoryHandler(origImageMemoryCacher);
            }

            origImageDownloader.setImageFileCacher(localImageFileCacher);
            origImageDownloader.setOnLoadListener(imageDownloaderListener);

            // The cacher registered under the LOCAL file cacher name is whichever one the original
            // downloader uses, which for STAMP is the second cacher.
            container.registerBean(resourceType.getImageFileCacherName(ResourceType.LocationType.LOCAL), localImageFileCacher);
            container.registerBean(resourceType.getOrigImageDownloaderName(ResourceType.LocationType.LOCAL), origImageDownloader);
            if (resourceType.equals(ResourceType.STAMP)) {
                // downloaded sections' stamps, under the names the stamp grid and stamp objects use
                container.registerBean("sectionImageDownloader", thumbImageDownloader);
                container.registerBean("sectionBigImageDownloader", origImageDownloader);
                container.registerBean("sectionImageFileCacher", new SectionImageFileCacherImpl(MemoryStrategyHelper.needToSampleStamp()));
            }
        }
    }
}
