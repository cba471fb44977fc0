/*
 * Describes one glyph image used by a date or time stamp: its format, slot index, position, angle
 * and font name, plus the section and stamp it belongs to. It can be passed between Android
 * components as a Parcelable. Its image URL is built from the camera server root, the section id
 * and the font name. Only the full image is ever queued for download, because there is no
 * thumbnail.
 */
package jp.quatenex.pick.android.camera.resource.model.font;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;

/**
 * 日付・時刻スタンプのフォント
 * 
 * 各フォントは画像として保存される。
 * 
 */
public class DateTimeFont implements DownloadableItem, Parcelable {

	private static final long serialVersionUID = -839014504513829409L;

	public static final String BASE_IMG_RULE = ".png";

	/**
	 * Stamp.populate fills this from the owning stamp, overwriting any value set at construction.
	 */
	public long sectionId;
	public String stampId;

	public String format;

	public int index;
	public int xposition;
	public int yposition;
	public float angle;
	public String font;

	public int height;

	public static final Parcelable.Creator<DateTimeFont> CREATOR = new Parcelable.Creator<DateTimeFont>() {
		public DateTimeFont createFromParcel(Parcel in) {
			return new DateTimeFont(in);
		}

		public DateTimeFont[] newArray(int size) {
			return new DateTimeFont[size];
		}
	};

	public DateTimeFont() {

	}

	public DateTimeFont(long sectionId, String stampId, String format, int index, int xposition, int yposition,
			int height, float angle, String font) {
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

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with index before format,
	 * unlike the constructor's argument order; both methods must change together.
	 */
	public DateTimeFont(Parcel in) {
		sectionId = in.readLong();
		stampId = in.readString();
		index = in.readInt();
		format = in.readString();
		xposition = in.readInt();
		yposition = in.readInt();
		angle = in.readFloat();
		font = in.readString();
		height = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sectionId);
		dest.writeString(stampId);
		dest.writeInt(index);
		dest.writeString(format);
		dest.writeInt(xposition);
		dest.writeInt(yposition);
		dest.writeFloat(angle);
		dest.writeString(font);
		dest.writeInt(height);
	}

	@Override
	public String getImageUrl() {
		// For example, sectionId 12 and font "d1" give the server root followed by
		// stamp/12/d1.png.
		return CameraServerHelper.getServer() + "stamp/" + getSubPath();
	}

	@Override
	public String getThumbImageUrl() {
		return null;
	}

	@Override
	public void reserveBackgroundDownload(
			BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail,
			int position, boolean removeDuplicated) {
		// Thumbnail requests queue nothing, since getThumbImageUrl returns null.
		if (isThumbnail == false) {
			backgroundDownloader.reserveDownload(getImageUrl(), 0, position, true, removeDuplicated);
		}
	}

	public String getSubPath() {
		return sectionId + "/" + font + BASE_IMG_RULE;
	}
}
