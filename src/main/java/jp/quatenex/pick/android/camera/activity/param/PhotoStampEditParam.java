/*
 * Saves the state of the photo stamp edit screen so it can be passed as a Parcelable and restored.
 * The state covers the crop mode, the last collage time, the crop list's selection and scroll
 * offset, and the free-draw mode. It also holds separate saved crop displays for normal and
 * free-draw cropping, plus the free-draw points, midpoints, curve setting and paths. Defaults are
 * PHOTO_STAMP_NORMAL crop mode, CURVE drawing, zero positions and a curve progress of 50.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.crop.model.CropDisplayInfoSaveInstance;
import jp.quatenex.pick.android.camera.crop.model.FreeDrawPathInfoSaveInstance;
import jp.quatenex.pick.android.camera.crop.model.FreeDrawPointInfoSaveInstance;
import jp.quatenex.pick.android.camera.crop.view.CropImageView;
import jp.quatenex.pick.android.camera.crop.view.FreeDrawView;

public class PhotoStampEditParam implements Parcelable {
	public static final String PARAM_PHOTO_STAMP_EDIT = "paramPhotoStampEdit";
	
	// 지금 PhotoStampEditPage에 남아있는 모드.
	public CropImageView.CropMode cropMode = CropImageView.CropMode.PHOTO_STAMP_NORMAL;

	// 가장 최근에 생성된 콜라주 시간
	public long collageGeneratedTime = 0L;
	
	// cropList에서 선택된 position
	public int cropListSelectedPosition = 0;
	
	// cropList scrollX position
	public int cropListScrollXPosition = 0;
	
	// 자유곡선모드
	public FreeDrawView.FreeDrawMode freeDrawMode = FreeDrawView.FreeDrawMode.CURVE;
	
	// cropSaveInstance - 기본모드
	public CropDisplayInfoSaveInstance cropSaveInstance;
	// cropSaveInstance - 자유곡선 
	public CropDisplayInfoSaveInstance freeDrawCropsaveInstance;
	
	// 자유곡선 사용시 상태
	public ArrayList<FreeDrawPointInfoSaveInstance> freeDrawPointInfoList = new ArrayList<FreeDrawPointInfoSaveInstance>();
	// 자유곡선 사용시 상태
	public ArrayList<FreeDrawPointInfoSaveInstance> freeDrawMidPointInfoList = new ArrayList<FreeDrawPointInfoSaveInstance>();
	// 자유곡선 사용시 상태 - curve seekbar progress
	public int freeDrawCurveSeekbarProgress = 50;
	// 자유곡선 사용시 상태 - path
	public ArrayList<FreeDrawPathInfoSaveInstance> freeDrawPathInfoList = new ArrayList<FreeDrawPathInfoSaveInstance>();

	public PhotoStampEditParam() {
		super();
	}
	
	/**
	 * Field initializers run before this body, so the three lists that readFromParcel fills
	 * already exist when it runs.
	 */
	public PhotoStampEditParam(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(cropMode);
		dest.writeLong(collageGeneratedTime);
		// Both saved crop displays are written with PARCELABLE_WRITE_RETURN_VALUE rather than the
		// incoming flags.
		dest.writeParcelable(cropSaveInstance, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(cropListSelectedPosition);
		dest.writeInt(cropListScrollXPosition);
		dest.writeSerializable(freeDrawMode);
		dest.writeParcelable(freeDrawCropsaveInstance, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeTypedList(freeDrawPointInfoList);
        dest.writeTypedList(freeDrawMidPointInfoList);
        dest.writeInt(freeDrawCurveSeekbarProgress);
        dest.writeTypedList(freeDrawPathInfoList);
	}

	/**
	 * Reads values in write order. readTypedList fills the existing lists through each element
	 * type's CREATOR instead of assigning new lists.
	 */
	private void readFromParcel(Parcel in) {
		this.cropMode = (CropImageView.CropMode)in.readSerializable();
		this.collageGeneratedTime = in.readLong();
		this.cropSaveInstance = in.readParcelable(CropDisplayInfoSaveInstance.class.getClassLoader());
		this.cropListSelectedPosition = in.readInt();
		this.cropListScrollXPosition = in.readInt();
		this.freeDrawMode = (FreeDrawView.FreeDrawMode)in.readSerializable();
		this.freeDrawCropsaveInstance = in.readParcelable(CropDisplayInfoSaveInstance.class.getClassLoader());
		in.readTypedList(freeDrawPointInfoList, FreeDrawPointInfoSaveInstance.CREATOR);
		in.readTypedList(freeDrawMidPointInfoList, FreeDrawPointInfoSaveInstance.CREATOR);
        this.freeDrawCurveSeekbarProgress = in.readInt();
        in.readTypedList(freeDrawPathInfoList, FreeDrawPathInfoSaveInstance.CREATOR);
	}
	
	public static final Parcelable.Creator <PhotoStampEditParam> CREATOR  = new Creator<PhotoStampEditParam>() {
		
		@Override
		public PhotoStampEditParam[] newArray(int size) {
			return new PhotoStampEditParam[size];
		}
		
		@Override
		public PhotoStampEditParam createFromParcel(Parcel source) {
			return new PhotoStampEditParam(source);
		}
	};
}
