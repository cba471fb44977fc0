/*
 * An enum of downloadable resource kinds, with one constant, STAMP, that ties a kind to its
 * numeric value, URL path segment, section table and directory names, and its companion class,
 * string and stat enums. Bean names are built by joining the URL path, a LocationType name and a
 * fixed suffix, and are looked up in the shared BeanContainer to get image cachers and
 * downloaders. Instances cross Android Parcels by ordinal, while forValue resolves the numeric
 * value through a map filled once when the class loads.
 */
package jp.quatenex.pick.android.camera.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.dao.SectionMetaDao;
import jp.quatenex.pick.android.camera.resource.model.AbstractMarketAwareSection;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.common.widget.RoundedColorDrawable;

public enum ResourceType implements Parcelable {

	/**
	 * Each constant gives its own body for the abstract methods at the end of the enum.
	 */
	STAMP(0, "stamp", "section_meta", "section", ResourceTypeClass.STAMP_CLASS, ResourceTypeString.STAMP_STRING,
			ResourceTypeNStat.STAMP_NSTAT) {
		
		public SectionMetaDao getSectionMetaDao(DBContainer db) {
			return db.stampSectionMetaDao;
		}
		
		// The two-argument form always clears the parent's background and padding.
		public void updateSectionImageViewBackground(ImageView sectionImg, AbstractMarketAwareSection section) {
			updateSectionImageViewBackground(sectionImg, section, true);
		}

		@Override
		public boolean isStampResource() {
			return true;
		}

		@Override
		public void updateSectionImageViewBackground(ImageView sectionImg, AbstractMarketAwareSection section,
				boolean clearPadding) {
			// This casts the ImageView's parent to ViewGroup, so the view must already be attached
			// to a ViewGroup parent.
			if (clearPadding) {
				ViewGroup parent = (ViewGroup) sectionImg.getParent();
	
				parent.setBackgroundDrawable(null);
				parent.setPadding(0, 0, 0, 0);
			}

			// A color code of -1 means no color, so the view gets a fully transparent background;
			// any other code is painted as a RoundedColorDrawable.
			if (-1 == section.getBackgroundColorCode()) {
				sectionImg.setBackgroundColor(0x00000000);
			} else {
				sectionImg.setBackgroundDrawable(new RoundedColorDrawable(section.getBackgroundColorCode()));
			}
		}
	};
	
	
	/**
	 * A single container is shared by every constant and is used for every bean lookup below.
	 */
	static BeanContainer container = BeanContainerImpl.instance();
	
	private final int value;
	public final String urlPath;

	
	public final String secionMetaTableName;
	public final String sectionDir;
	
	public final ResourceTypeClass clazz;
	public final ResourceTypeString string;
	public final ResourceTypeNStat nstat;
	
	private static final Map<Integer, ResourceType> VALUE_MAP = new HashMap<Integer, ResourceType>();
	static {
		for (ResourceType resourceType : values()) {
			VALUE_MAP.put(resourceType.value, resourceType);
		}
	}
	
	ResourceType(int value, String urlPath, String secionMetaTableName, String sectionDir, 
			ResourceTypeClass clazz, ResourceTypeString string, ResourceTypeNStat nstat) {
		this.value = value;
		this.urlPath = urlPath;
		
		this.secionMetaTableName = secionMetaTableName;
		this.sectionDir = sectionDir;
		
		this.clazz = clazz;
		this.string = string;
		this.nstat = nstat;
	}
	
	
	public enum LocationType {
		REMOTE,
		LOCAL
	}

	private static final String IMAGE_FILE_CACHER_SUFFIX = "ImageFileCacher";
	private static final String THUMB_IMAGE_DOWNLOADER_SUFFIX = "ThumbImageDownloader";
	private static final String ORIG_IMAGE_DOWNLOADER_SUFFIX = "OrigImageDownloader";
	
	/**
	 * For example, STAMP with REMOTE gives "stamp" + "REMOTE" + "ImageFileCacher" =
	 * "stampREMOTEImageFileCacher", since an enum turns into its constant name when joined to a
	 * string.
	 */
	public String getImageFileCacherName(LocationType locationType) {
		return urlPath + locationType + IMAGE_FILE_CACHER_SUFFIX;
	}
	public String getThumbImageDownloaderName(LocationType locationType) {
		return urlPath + locationType + THUMB_IMAGE_DOWNLOADER_SUFFIX;
	}
	public String getOrigImageDownloaderName(LocationType locationType) {
		return urlPath + locationType + ORIG_IMAGE_DOWNLOADER_SUFFIX;
	}
	
	public ImageFileCacher getImageFileCacher(DownloadType downloadType) {
		// Uses only the DownloadType's locationType to pick the cacher.
		return getImageFileCacher(downloadType.locationType);
	}
	public ImageFileCacher getImageFileCacher(LocationType locationType) {
		return container.getBean(getImageFileCacherName(locationType), ImageFileCacher.class);
	}
	public ImageDownloader getOrigImageDownloader(LocationType locationType) {
		return container.getBean(getOrigImageDownloaderName(locationType), ImageDownloader.class);
	}
	
	/**
	 * When the flag is true, one fixed bean name is used whatever the location or resource type.
	 */
	public ImageDownloader getThumbImageDownloader(LocationType locationType, boolean isUseResourceDownloader) {
		if (isUseResourceDownloader) {
			return container.getBean("noResourceSmallImageDownloader", ImageDownloader.class);
		} else {
			return container.getBean(getThumbImageDownloaderName(locationType), ImageDownloader.class);
		}
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This writes the ordinal, not the value field; createFromParcel indexes values() with it,
		// so both sides must have the same constant order.
		dest.writeInt(ordinal());
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ResourceType> CREATOR = new Parcelable.Creator<ResourceType>() {
		public ResourceType createFromParcel(Parcel source) {
			// An index outside values() throws ArrayIndexOutOfBoundsException.
			return ResourceType.values()[source.readInt()];
		}
	
		public ResourceType[] newArray(int size) {
			return new ResourceType[size];
		}
		
	};

	public abstract SectionMetaDao getSectionMetaDao(DBContainer db);
	/**
	 * Returns null for a value no constant has, for example anything but 0 here.
	 */
	public static ResourceType forValue(int value) {
		return VALUE_MAP.get(value);
	}
	
	public int getValue() {
		return value;
	}
	public abstract boolean isStampResource();
	public abstract void updateSectionImageViewBackground(ImageView sectionImg, AbstractMarketAwareSection section);
	public abstract void updateSectionImageViewBackground(ImageView sectionImg, AbstractMarketAwareSection section, boolean clearPadding);
}
