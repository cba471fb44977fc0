/*
 * Stamp model that can be downloaded only as a thumbnail. It has no full image URL, and its
 * thumbnail URL joins the server's stamp path, section id, stamp id and URL suffix.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.common.model.BaseModel;

public class DownloadableRepresentativeStamp extends BaseModel implements DownloadableItem {
    private static final long serialVersionUID = -1474156537819041854L;
    private long sectionId;
    private String stampId;
    private String urlSuffix;

    public DownloadableRepresentativeStamp(long sectionId, String stampId, String urlSuffix) {
        this.sectionId = sectionId;
        this.stampId = stampId;
        this.urlSuffix = urlSuffix;
    }

	@Override
	public String getImageUrl() {
		// Null because only the thumbnail exists; reserveBackgroundDownload never asks for the
		// full image.
		return null;
	}

    private String getBaseUrl() {
        // The result ends with a slash, so the stamp id can be appended directly.
        StringBuilder sb = new StringBuilder(CameraServerHelper.getServer() + "stamp/");
        sb.append(sectionId);
        sb.append("/");
        return sb.toString();
    }

	@Override
	public String getThumbImageUrl() {
		// For example, sectionId 5, stampId "s1" and urlSuffix ".png" give the server address
		// followed by "stamp/5/s1.png". The suffix is appended as is, so it must carry its own
		// extension.
		StringBuilder sb = new StringBuilder(getBaseUrl());
		sb.append(stampId);
		sb.append(urlSuffix);
		return sb.toString();
	}

    @Override
    public void reserveBackgroundDownload(BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail, int queueIdx, boolean workOnUIThread) {
        // Only thumbnail requests are queued, since getImageUrl returns null.
        if (isThumbnail) {
            backgroundDownloader.reserveDownload(getThumbImageUrl(),
                    0, queueIdx, true, workOnUIThread);
        }
    }

}
