/*
 * Models one decorative stamp: its image, size and scale, its kind (image, date or time) and, for
 * date and time kinds, the DateTimeFont glyphs that render it. Image URLs are built from section
 * id, stamp id and a UrlType suffix. They point at the camera server for the AUTO download type
 * and are a relative sub path otherwise, and getImageUrl caches its result in imageUri. Effective
 * size and scale change when MemoryStrategyHelper asks for sampling. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.helper.MemoryStrategyHelper;
import jp.quatenex.pick.android.camera.deco.stamp.DateTimeFontFormat;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;

/**
 * 스탬프 정보를 담고 있는 클래스
 * 
 * 
 */
public class Stamp implements DownloadableItem, Parcelable {

	private static final long serialVersionUID = -3873396785705388420L;

	public long sectionId;
	public String id;

	private int width;
	private int height;
	private float scale;

	public StampType stampType = StampType.IMAGE;
	/**
	 * Starts as an empty list so populate and is24Hour can iterate without null checks;
	 * setDateTimeFonts keeps this by ignoring null.
	 */
	public List<DateTimeFont> details = new ArrayList<DateTimeFont>();
	public boolean detailControlEnabled = true;

	public String imageUri;

	public boolean photoAddable = false;

	private DownloadType downloadType = DownloadType.AUTO;
	/**
	 * False for stamps built from local drawables or bitmaps, which keeps
	 * reserveBackgroundDownload from queuing them.
	 */
	public boolean isDownloadableItem = true;
	
	public static final Parcelable.Creator<Stamp> CREATOR = new Parcelable.Creator<Stamp>() {
		public Stamp createFromParcel(Parcel in) {
			return new Stamp(in);
		}

		public Stamp[] newArray(int size) {
			return new Stamp[size];
		}
	};

	public Stamp() {

	}

	/**
	 * Describes a local, non-downloadable drawable stamp with a placeholder id and section 0.
	 */
	public Stamp(int width, int height, float scale) {
		this.sectionId = 0;
		this.id = "drawable";
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.setDownloadType(DownloadType.AUTO);
		this.isDownloadableItem = false;
	}
	
	public Stamp(int width, int height) {
		this(width, height, 1.0f);
	}

	public Stamp(DownloadType downloadType) {
		setDownloadType(downloadType);
	}

	public Stamp(boolean photoAddable) {
		this.photoAddable = photoAddable;
	}


	// construct stamp from parcel
	public Stamp(Parcel in) {
		sectionId = in.readLong();
		id = in.readString();
		width = in.readInt();
		height = in.readInt();
		scale = in.readFloat();
		// Both type fields are read as Parcelables with their own class loaders, and the list is
		// created before readTypedList fills it.
		stampType = in.readParcelable(StampType.class.getClassLoader());
		details = new ArrayList<DateTimeFont>();
		in.readTypedList(details, DateTimeFont.CREATOR);
		// Booleans travel as one byte each, with nonzero meaning true.
		detailControlEnabled = in.readByte() != 0;
		downloadType = in.readParcelable(DownloadType.class.getClassLoader());
		imageUri = in.readString();
		isDownloadableItem = in.readByte() != 0;
		photoAddable = in.readByte() != 0;
	}

	public Stamp(long sectionId, String id, int width, int height, float scale, StampType stampType, DownloadType downloadType) {
		this.sectionId = sectionId;
		this.id = id;
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.stampType = stampType;
		setDownloadType(downloadType);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}


	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sectionId);
		dest.writeString(id);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeFloat(scale);
		dest.writeParcelable(stampType, flags);
		dest.writeTypedList(details);
		dest.writeByte((byte) (detailControlEnabled ? 1 : 0));
		dest.writeParcelable(downloadType, flags);
		dest.writeString(imageUri);
		dest.writeByte((byte) (isDownloadableItem ? 1 : 0));
		dest.writeByte((byte) (photoAddable ? 1 : 0));
	}

	public int getEffectiveWidth() {
		// When sampling is needed the width is halved with integer division, so 301 gives 150;
		// otherwise the raw width is returned.
		return MemoryStrategyHelper.needToSampleStamp(this.getDownloadType(), this.width, this.height) ? (this.width / 2) : this.width;
	}

	public int getRawWidth() {
		return this.width;
	}

	public int getEffectiveHeight() {
		return MemoryStrategyHelper.needToSampleStamp(this.getDownloadType(), this.width, this.height) ? (this.height / 2) : this.height;
	}

	public int getRawHeight() {
		return this.height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public float getRawScale() {
		return this.scale;
	}

	public float getEffectiveScale() {
		// Paired with the halved size, the scale is doubled but capped at 1.0: scale 0.4 gives
		// 0.8, while 0.7 gives 1.0.
		return MemoryStrategyHelper.needToSampleStamp(this.getDownloadType(), this.width, this.height) ? Math.min(1.0f, (this.scale * 2.0f))
				: this.scale;
	}

	/**
	 * Same value as getRawScale, unaffected by sampling.
	 */
	public float getScale() {
		return this.scale;
	}

	public void setDateTimeFonts(List<DateTimeFont> dateTimeFonts) {
		if (dateTimeFonts != null) {
			details = dateTimeFonts;
		}
	}

	public void setImageUri(String uri) {
		imageUri = uri;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Pushes the section id and this stamp's id into every glyph so their URLs resolve; id must
	 * already be set.
	 */
	public void populate(long sectionId, boolean detailControlEnabled) {
		this.sectionId = sectionId;

		for (DateTimeFont dateTimeFont : details) {
			dateTimeFont.sectionId = sectionId;
			dateTimeFont.stampId = this.id;
		}

		this.detailControlEnabled = detailControlEnabled;
	}

	public boolean isDateStamp() {
		return (stampType == StampType.DATE);
	}

	public boolean isTimeStamp() {
		return (stampType == StampType.TIME);
	}

	public boolean isDateTimeStamp() {
		return (isDateStamp() || isTimeStamp());
	}

	public boolean is24Hour() {
		// Only time stamps can be 24-hour; date and image stamps return false.
		if (isTimeStamp()) {
			boolean is24Hour = true;

			// find if AM PM format exist
			for (DateTimeFont di : details) {
				String fmt = di.format;
				// Any glyph using one of these AM/PM formats makes the clock 12-hour; each glyph's
				// format must be non-null.
				if (fmt.equalsIgnoreCase(DateTimeFontFormat.A.format) || fmt.equalsIgnoreCase(DateTimeFontFormat.ANH.format)
						|| fmt.equalsIgnoreCase(DateTimeFontFormat.ANM.format)) {

					is24Hour = false;
					break;
				}
			}
			return is24Hour;
		} else {
			return false;
		}
	}

	public void addStampDateItem(DateTimeFont item) {
		this.details.add(item);
	}

	public enum UrlType {
		/**
		 * Suffix added after the stamp id: section 5, stamp "abc" and THUMBNAIL give 5/abc_a.png.
		 */
		NONE(".png"), THUMBNAIL("_a.png"), ORIGNAL("_o.png");

		final String urlSuffix;

		UrlType(String urlSuffix) {
			this.urlSuffix = urlSuffix;
		}
	}

	/**
	 * Wraps a local bitmap URI as a non-downloadable image stamp, leaving downloadType at AUTO.
	 */
	public static Stamp valueOf(String bitmapUri, float imgScale, int imgWidth, int imgHeight) {
		Stamp ret = new Stamp();
		ret.imageUri = bitmapUri;
		ret.scale = imgScale;
		ret.width = imgWidth;
		ret.height = imgHeight;
		
		ret.stampType = StampType.IMAGE;
		ret.isDownloadableItem = false;

		return ret;
	}


	private void setImageUrl(String id) {
		// AUTO stamps get the full server URL; any other download type gets only the relative sub
		// path.
		if (DownloadType.AUTO.equals(getDownloadType())) {
			imageUri = getServerFullPath(sectionId, UrlType.ORIGNAL, id);
		} else {
			imageUri = getSubPath(sectionId, UrlType.ORIGNAL, id);
		}
	}

	public String getImageUrl() {
		
		// A blank value, not only null, triggers the rebuild; once filled, later changes to id or
		// downloadType do not update it.
		if (StringUtils.isBlank(imageUri)) {
			setImageUrl(id);
		}
		return imageUri;
	}

	public String getThumbImageUrl() {
		// Not cached, so it always reflects the current download type.
		return DownloadType.AUTO.equals(getDownloadType()) ? getServerFullPath(sectionId, UrlType.THUMBNAIL, id)
				: getSubPath(sectionId, UrlType.THUMBNAIL, id);
	}

	public static String getServerFullPath(long sectionId, UrlType urlType, String stampName) {
		// Builds the root, then stamp/, then the sub path, e.g. root + stamp/5/abc_o.png for
		// ORIGNAL.
		StringBuilder sb = new StringBuilder(CameraServerHelper.getServer());
		sb.append("stamp/");
		sb.append(getSubPath(sectionId, urlType, stampName));
		return sb.toString();
	}

	public static String getSubPath(long sectionId, UrlType urlType, String stampName) {
		return sectionId + "/" + stampName + urlType.urlSuffix;
	}

	@Override
	public boolean equals(Object o) {
		// Ids must match, including both null; when both ids are null the imageUri values decide,
		// so two bitmap stamps are equal only with the same URI.
		boolean result = false;

		if (o != null && o instanceof Stamp) {
			Stamp compareObj = (Stamp) o;

			result = compareSafely(this.id, compareObj.id);

			if (result == true) {
				result = this.id != null ? true : compareSafely(this.imageUri, compareObj.imageUri);
			}
		}

		return result;
	}

	/**
	 * Null-tolerant string equality: two nulls are equal, one null against a value is not.
	 */
	private static boolean compareSafely(String aValue, String bValue) {
		boolean result = false;

		if (aValue == null) {
			if (bValue == null) {
				result = true;
			} else {
				result = false;
			}
		} else {
			if (bValue != null) {
				result = aValue.equals(bValue);
			} else {
				result = false;
			}
		}

		return result;
	}

	@Override
	public void reserveBackgroundDownload(
			BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail,
			int position, boolean removeDuplicated) {
		// MANUAL stamps and local stamps are never queued; others queue either the thumbnail or
		// the full image URL.
		if (DownloadType.MANUAL.equals(getDownloadType()) == false && isDownloadableItem) {
			if (isThumbnail) {
				backgroundDownloader.reserveDownload(getThumbImageUrl(), 0, position, true, removeDuplicated);
			} else {
				backgroundDownloader.reserveDownload(getImageUrl(), 0, position, true, removeDuplicated);
			}
		}
	}


	/**
	 * Unlike getImageUrl, these ignore download type and the cached imageUri and always build the
	 * server URL.
	 */
	public String getServerImageUrl() {
		return getServerFullPath(sectionId, UrlType.ORIGNAL, id);
	}

	public String getServerThumbImageUrl() {
		return getServerFullPath(sectionId, UrlType.THUMBNAIL, id);
	}

	public DownloadType getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(DownloadType downloadType) {
		this.downloadType = downloadType;
	}
}
