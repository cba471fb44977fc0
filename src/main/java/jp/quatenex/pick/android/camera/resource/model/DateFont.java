/*
 * Downloadable model for a date stamp font. It builds its image URL from the camera server
 * address, the section id and the font name, and it queues only the full image, never a thumbnail,
 * for background download.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.common.model.BaseModel;

public class DateFont extends BaseModel implements DownloadableItem{
	private static final long serialVersionUID = -839014504513829409L;
	
	public long sectionId;
	public String stampId;
	public String format;
	public int index;
	public int xposition;
	public int yposition;
	
	public int height; // 높이
	
	public float angle;
	public String font;
	
	public static final String BASE_IMG_RULE = ".png";
	
	public DateFont() {
		super();
	}
	
	public DateFont(long sectionId, String stampId, String format,
			int index, int xposition, int yposition,int height , float angle, String font) {
		this.sectionId = sectionId;
		this.stampId = stampId;
		this.format = format;
		this.index = index;
		this.xposition = xposition;
		this.yposition = yposition;
		this.angle = angle;
		this.font = font;
		this.height = height;
	}

	@Override
	public String getImageUrl() {
		// For example, sectionId 12 and font "a" give the server address followed by
		// "stamp/12/a.png".
		return CameraServerHelper.getServer()+"stamp/"+getSubPath();
	}

	@Override
	public String getThumbImageUrl() {
		// There is no thumbnail for this item, so callers get null here.
		return null;
	}
	
	public void reserveBackgroundDownload(BackgroundImageDownloaderEx backgroundDownloader
			, boolean isThumbnail, int queueIdx, boolean workOnUIThread) {
		// Thumbnail requests are ignored, matching the null thumbnail URL.
		if (!isThumbnail) {
			backgroundDownloader.reserveDownload(getImageUrl(), 0, queueIdx, true, workOnUIThread);
		}
	}

	
	public String getSubPath() {
		return sectionId+"/"+font+".png";
	}
}
