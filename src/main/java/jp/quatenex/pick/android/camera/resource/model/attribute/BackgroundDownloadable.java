/*
 * Lets a model queue its own image download on a shared background downloader, choosing thumbnail
 * or full image and a list position.
 */
package jp.quatenex.pick.android.camera.resource.model.attribute;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;

public interface BackgroundDownloadable {
	public void reserveBackgroundDownload(BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail,
			int position, boolean removeDuplicated);
}
