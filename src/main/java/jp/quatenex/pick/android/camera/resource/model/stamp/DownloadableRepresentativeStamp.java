/*
 * Carries only a section id, stamp id and URL type, so that one stamp image can be queued as a
 * thumbnail download without a full Stamp. Its thumbnail URL comes from Stamp.getServerFullPath,
 * so the URL type picks the file suffix.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;

public class DownloadableRepresentativeStamp implements DownloadableItem {

	private static final long serialVersionUID = -1474156537819041854L;
	private long sectionId;
	private String stampId;
	private Stamp.UrlType urlType;

	public DownloadableRepresentativeStamp(long sectionId, String stampId, Stamp.UrlType urlType) {
		this.sectionId = sectionId;
		this.stampId = stampId;
		this.urlType = urlType;
	}

	@Override
	public String getImageUrl() {
		// There is no full image here; only thumbnail requests in reserveBackgroundDownload queue
		// anything.
		return null;
	}

	@Override
	public String getThumbImageUrl() {
		return Stamp.getServerFullPath(sectionId, urlType, stampId);
	}

	@Override
	public void reserveBackgroundDownload(
			BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail,
			int position, boolean removeDuplicated) {
		if (isThumbnail) {
			backgroundDownloader.reserveDownload(getThumbImageUrl(), 0, position, true, removeDuplicated);
		}
	}
}
