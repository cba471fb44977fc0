/*
 * Contract for items whose images can be fetched: a full image URL, a thumbnail URL, and a way to
 * queue a download into a background downloader. It extends the same-named attribute interface.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;

public interface DownloadableItem extends jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem {

    public abstract String getImageUrl();

    public abstract String getThumbImageUrl();

    public abstract void reserveBackgroundDownload(BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail, int queueIdx, boolean workOnUIThread);
}
