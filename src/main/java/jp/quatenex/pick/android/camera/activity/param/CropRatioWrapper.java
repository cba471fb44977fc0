/*
 * Pairs a crop ratio with an aspect width and height and parcels them together. Aspect values are
 * stored only for USER_DEFINE; for every other ratio they keep their default of zero.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.camera.crop.model.CropRatio;

public class CropRatioWrapper implements Parcelable {
	public CropRatio cropRatio;
	public int aspectX;
	public int aspectY;
	
	/**
	 * The FOUR_TO_THREE values passed here take effect only when cropRatio is USER_DEFINE.
	 */
	public CropRatioWrapper(CropRatio cropRatio) {
		this.cropRatio = cropRatio;
		setAspectRatio(CropRatio.FOUR_TO_THREE.aspectX, CropRatio.FOUR_TO_THREE.aspectY);
	}
	
	/**
	 * CropRatio.USER_DEFINE에만 적용
	 * @param cropRatio
	 * @param aspectX
	 * @param aspectY
	 */
	public CropRatioWrapper(CropRatio cropRatio, int aspectX, int aspectY) {
		this.cropRatio = cropRatio;
		setAspectRatio(aspectX, aspectY);
	}
	
	/**
	 * For USER_DEFINE both sides must be positive or the FOUR_TO_THREE pair is used instead. For
	 * example, (16, 9) is kept, while (16, 0) becomes the FOUR_TO_THREE pair. For other ratios the
	 * fields are left unchanged.
	 */
	public void setAspectRatio(int aspectX, int aspectY) {
		if (cropRatio == CropRatio.USER_DEFINE) {
			if(aspectX > 0 && aspectY > 0) {
				this.aspectX = aspectX;
				this.aspectY = aspectY;
			} else {
				this.aspectX = CropRatio.FOUR_TO_THREE.aspectX;
				this.aspectY = CropRatio.FOUR_TO_THREE.aspectY;
			}
		}
	}

	/**
	 * Restores the ratio and both aspect values in write order, with no validation, so parceled
	 * values are kept exactly.
	 */
	private CropRatioWrapper(Parcel in) {
		this.cropRatio = (CropRatio)in.readSerializable();
		this.aspectX = in.readInt();
		this.aspectY = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(cropRatio);
		dest.writeInt(aspectX);
		dest.writeInt(aspectY);
	}
	
	public static final Parcelable.Creator <CropRatioWrapper> CREATOR  = new Creator<CropRatioWrapper>() {
		
		@Override
		public CropRatioWrapper[] newArray(int size) {
			return new CropRatioWrapper[size];
		}
		
		@Override
		public CropRatioWrapper createFromParcel(Parcel in) {
			return new CropRatioWrapper(in);
		}
	};
}
