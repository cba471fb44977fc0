/*
 * Resets the shared image caches held in the bean container. clearMemoryCache cancels the queued
 * tasks of the thumb and original downloaders for every resource type and location, then empties
 * the small and big memory caches. handleOutOfMemory hands both memory caches to their own
 * out-of-memory handling.
 */
package jp.quatenex.pick.android.common.helper;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.pick.android.camera.common.model.ResourceType;

public class CameraImageCacheHelper {

    static BeanContainer container = BeanContainerImpl.instance();

    public static void clearMemoryCache(final boolean needToRelease) {
        for (ResourceType type : ResourceType.values()) {
            for (ResourceType.LocationType location : ResourceType.LocationType.values()) {
                // clearTasks is called on each result, so every type and location pair needs a
                // downloader registered under its derived name.
                container.getBean(type.getThumbImageDownloaderName(location), ImageDownloader.class).clearTasks();
                container.getBean(type.getOrigImageDownloaderName(location), ImageDownloader.class).clearTasks();
            }
        }
        // needToRelease is passed unchanged to both caches.
        container.getBean("smallImageMemoryCacher", MemoryCacheHandler.class).clearCache(needToRelease);
        container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class).clearCache(needToRelease);
    }

    public static void handleOutOfMemory() {
        // Passes null to both caches' out-of-memory handling.
        container.getBean("smallImageMemoryCacher", MemoryCacheHandler.class).handleOutOfMemory(null);
        container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class).handleOutOfMemory(null);
    }
}
