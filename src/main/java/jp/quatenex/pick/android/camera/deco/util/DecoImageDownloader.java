/*
 * Static helpers that look up ImageDownloader beans by id in the app bean container to load images
 * into views. They also work out the local file paths of a stamp's full image and its thumbnail.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.widget.ImageView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;

public class DecoImageDownloader {

    static BeanContainer container = BeanContainerImpl.instance();

    /**
     * The downloader id selects which registered ImageDownloader bean is returned; it is looked up
     * on every call.
     */
    public static ImageDownloader getDownloader(String downloaderId) {
        return container.getBean(downloaderId, ImageDownloader.class);
    }

    public static void download(String downloaderId, String url, ImageView imageView) {
        getDownloader(downloaderId).download(url, imageView);
    }

    public static void download(String downloaderId, String url, ImageView imageView,
            ImageDownloader.OnLoadListener listener) {
        getDownloader(downloaderId).download(url, imageView, listener);
    }

    /**
     * Returns {full image path, thumbnail path}. Downloadable stamps map both URLs through the
     * cacher for their download type. Date-time stamps take the full image from MyStampHelper by
     * imageUri and the thumbnail through the remote cacher. Any other stamp uses its id for both
     * paths, and the boolean picks the thumbnail.
     */
    public static String[] getStampImageFilePath(Stamp stamp) {
        String originalImageFilePath = null;
        String thumbImageFilePath = null;
        ResourceType reType = ResourceType.STAMP;

        if (stamp.isDownloadableItem) {
            ImageFileCacher imageFileCacher = reType.getImageFileCacher(stamp.getDownloadType());
            originalImageFilePath = imageFileCacher.getFilePathFromUrl(stamp.getImageUrl());
            thumbImageFilePath = imageFileCacher.getFilePathFromUrl(stamp.getThumbImageUrl());
        } else if (stamp.isDateTimeStamp()) {
            originalImageFilePath = MyStampHelper.getImageFilePath(stamp.imageUri, false);
            ImageFileCacher imageFileCacher = reType.getImageFileCacher(ResourceType.LocationType.REMOTE);
            thumbImageFilePath = imageFileCacher.getFilePathFromUrl(stamp.getThumbImageUrl());
        } else {
            originalImageFilePath = MyStampHelper.getImageFilePath(stamp.id, false);
            thumbImageFilePath = MyStampHelper.getImageFilePath(stamp.id, true);
        }

        return new String[] {originalImageFilePath, thumbImageFilePath};
    }
}
