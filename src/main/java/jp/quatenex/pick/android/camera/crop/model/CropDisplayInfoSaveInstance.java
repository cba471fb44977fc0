/*
 * A Parcelable snapshot of crop editing state for saving and restoring: four 3x3 matrices stored
 * as 9-float arrays, plus the crop rectangle, a name, an absolute rotation angle and two flip
 * flags. Matrices are flattened with getValues so they can travel through writeFloatArray. The
 * two-matrix constructor captures only the view matrices, and the full constructor captures
 * everything.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class CropDisplayInfoSaveInstance implements Parcelable {
	/**
	 * Each array holds the 9 values in the order Matrix.getValues returns them.
	 */
	public float[] viewBaseMatrixValues;
	public float[] viewSuppMatrixValues;
	public float[] mainMatrixValues;
	public float[] drawMatrixValues;
	public RectF cropRect;
	public String name;
	public float absRotateAngle;
	public boolean isHorizontalFlip;
	public boolean isVerticalFlip;
	
	/**
	 * Gives all-zero arrays, a null name and a null cropRect.
	 */
	public CropDisplayInfoSaveInstance() {
		viewBaseMatrixValues = new float[9];
		viewSuppMatrixValues = new float[9];
		mainMatrixValues = new float[9];
		drawMatrixValues = new float[9];
		absRotateAngle = 0.0f;
		isHorizontalFlip = false;
		isVerticalFlip = false;
	}
	
	public CropDisplayInfoSaveInstance(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * The main and draw arrays stay all zeros and cropRect stays null; writeToParcel still writes
	 * the null rect as a null marker.
	 */
	public CropDisplayInfoSaveInstance(String name, Matrix viewBaseMatrix, Matrix viewSuppMatrix) {
		this.viewBaseMatrixValues = new float[9];
		this.viewSuppMatrixValues = new float[9];
		this.mainMatrixValues = new float[9];
		this.drawMatrixValues = new float[9];
		this.name = name;
		viewBaseMatrix.getValues(viewBaseMatrixValues);
		viewSuppMatrix.getValues(viewSuppMatrixValues);
	}
	
	public CropDisplayInfoSaveInstance(String name, Matrix viewBaseMatrix, Matrix viewSuppMatrix, Matrix mainMatrix, Matrix drawMatrix, 
			RectF cropRect, float absRotateAngle, boolean isHorizontalFlip, boolean isVerticalFlip) {
		this.viewBaseMatrixValues = new float[9];
		this.viewSuppMatrixValues = new float[9];
		this.mainMatrixValues = new float[9];
		this.drawMatrixValues = new float[9];
		this.name = name;
		viewBaseMatrix.getValues(viewBaseMatrixValues);
		viewSuppMatrix.getValues(viewSuppMatrixValues);
		mainMatrix.getValues(mainMatrixValues);
		drawMatrix.getValues(drawMatrixValues);
		// A new RectF, so later changes to the caller's rectangle do not reach the snapshot.
		this.cropRect = new RectF(cropRect);
		
		this.absRotateAngle = absRotateAngle;
		this.isHorizontalFlip = isHorizontalFlip;
		this.isVerticalFlip = isVerticalFlip;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads fields in this exact order; any change here must be made there too.
		dest.writeString(name);
		dest.writeFloatArray(viewBaseMatrixValues);
		dest.writeFloatArray(viewSuppMatrixValues);
		dest.writeFloatArray(mainMatrixValues);
		dest.writeFloatArray(drawMatrixValues);
		dest.writeParcelable(cropRect, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeFloat(absRotateAngle);
		dest.writeInt(isHorizontalFlip ? 1 : 0);
		dest.writeInt(isVerticalFlip ? 1 : 0);
	}
	
	/**
	 * readFloatArray needs the destination length to equal the length that was written, so each
	 * array is preallocated at 9; a written array of any other length makes the read throw.
	 */
	private void readFromParcel(Parcel in) {
		name = in.readString();
		viewBaseMatrixValues = new float[9];
		in.readFloatArray(viewBaseMatrixValues);
		viewSuppMatrixValues = new float[9];
		in.readFloatArray(viewSuppMatrixValues);
		mainMatrixValues = new float[9];
		in.readFloatArray(mainMatrixValues);
		drawMatrixValues = new float[9];
		in.readFloatArray(drawMatrixValues);
		cropRect = (RectF)in.readParcelable(RectF.class.getClassLoader());
		absRotateAngle = in.readFloat();
		// Flags travel as 1 or 0 ints, and any value other than 1 reads back as false.
		isHorizontalFlip = in.readInt() == 1 ? true : false;
		isVerticalFlip = in.readInt() == 1 ? true : false;
	}

	public static final Creator<CropDisplayInfoSaveInstance> CREATOR = new Creator<CropDisplayInfoSaveInstance>() {
		@Override
		public CropDisplayInfoSaveInstance createFromParcel(Parcel in) {
			return new CropDisplayInfoSaveInstance(in);
		}
		
		@Override
		public CropDisplayInfoSaveInstance[] newArray(int size) {
			return new CropDisplayInfoSaveInstance[size];
		}
	};
}
