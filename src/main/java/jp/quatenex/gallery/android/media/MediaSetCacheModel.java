package jp.quatenex.gallery.android.media;

/**
 * One line of the album cache file (GalleryMediaSetInfoCache): album id, name, item count and the
 * download url of its thumbnail.
 */
public class MediaSetCacheModel {
	/**
	 * This is a plain holder with no checks. Unset fields stay 0 or null, and the setters accept
	 * any value.
	 */
	private long mediaId;
	private String mediaName;
	private int itemCount;
	private String thumnailUrl;

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public String getThumnailUrl() {
		return thumnailUrl;
	}

	public void setThumnailUrl(String thumnailUrl) {
		this.thumnailUrl = thumnailUrl;
	}
}
