/*
 * Carries photo stamp settings as a Parcelable: a target image area in pixels, the last border
 * edit, a crop-only flag and the time a collage stamp was generated. Every public constructor
 * funnels into the four-argument one, which replaces a non-positive area with the default.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.camera.crop.model.BorderLastEdit;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;

public class PhotoStampParam implements Parcelable {
	public static final String PARAM_PHOTO_STAMP = "photoStampParam";
	/**
	 * The default is HIGH's image height at one-to-one, squared: the pixel count of a square HIGH
	 * image.
	 */
	static final int DEFAULT_PIXEL_SIZE = ResolutionType.HIGH.imageHeightAtOneToOne * ResolutionType.HIGH.imageHeightAtOneToOne;

	/**
	 * PADDING ratio = 0.9f
	 * @return
	 */
	public int getEffectiveTargetImageArea() {
		// Scales the area by 0.9 twice, keeping about 81 percent. For example, 1,000,000 gives
		// 810,000 after the int cast drops any fraction.
		return (int) (targetImageArea * 0.9F * 0.9F);
	}

	private int targetImageArea;
	public BorderLastEdit borderLastEdit;
	public boolean isCropOnlyMode = false;
	public long collageStampGeneratedTime = 0L;
	
	/**
	 * Reads the four values in the order writeToParcel writes them, and treats a written 1 as
	 * crop-only mode.
	 */
	private PhotoStampParam(Parcel in) {
		this.targetImageArea = in.readInt();
		this.borderLastEdit = in.readParcelable(BorderLastEdit.class.getClassLoader());
		this.isCropOnlyMode = in.readInt() == 1;
		this.collageStampGeneratedTime = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.targetImageArea);
		out.writeParcelable(this.borderLastEdit, flags);
		out.writeInt(this.isCropOnlyMode ? 1 : 0);
		out.writeLong(this.collageStampGeneratedTime);
	}

	public static final Parcelable.Creator<PhotoStampParam> CREATOR = new Creator<PhotoStampParam>() {
		
		@Override
		public PhotoStampParam[] newArray(int size) {
			return new PhotoStampParam[size];
		}
		
		@Override
		public PhotoStampParam createFromParcel(Parcel source) {
			return new PhotoStampParam(source);
		}
	};

	public PhotoStampParam() {
		this(DEFAULT_PIXEL_SIZE, new BorderLastEdit(), false, 0L);
	}

	public PhotoStampParam(BorderLastEdit borderLastEdit) {
		this(DEFAULT_PIXEL_SIZE, borderLastEdit, false, 0L);
	}

	public PhotoStampParam(int targetImageArea, BorderLastEdit borderLastEdit) {
		this(targetImageArea, borderLastEdit, false, 0L);
	}

	public PhotoStampParam(boolean isCropOnlyMode, long collageStampGeneratedTime) {
		this(DEFAULT_PIXEL_SIZE, new BorderLastEdit(), isCropOnlyMode, collageStampGeneratedTime);
	}
	
	public PhotoStampParam(int targetImageArea, BorderLastEdit borderLastEdit,
			boolean isCropOnlyMode, long collageStampGeneratedTime) {
		setTargetImageArea(targetImageArea);
		this.borderLastEdit = borderLastEdit;
		this.isCropOnlyMode = isCropOnlyMode;
		this.collageStampGeneratedTime = collageStampGeneratedTime;
	}

	private void setTargetImageArea(int targetImageArea) {
		// A zero or negative area, such as -1, is replaced by DEFAULT_PIXEL_SIZE; any positive
		// value is stored as given.
		if(targetImageArea <= 0) {
			this.targetImageArea = DEFAULT_PIXEL_SIZE;
		} else {
			this.targetImageArea = targetImageArea;
		}
	}
}
