/*
 * The Parcelable form of a freehand point: the point plus its matrix flattened to 9 floats.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.common.graphics.PointF;

public class FreeDrawPointInfoSaveInstance implements Parcelable {
	public float[] matrixValues;
	public PointF point;
	
	public FreeDrawPointInfoSaveInstance() {
		point = new PointF();
		matrixValues = new float[9];
	}
	
	public FreeDrawPointInfoSaveInstance(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * The point is copied into a new PointF through set, and the matrix's current values are
	 * taken.
	 */
	public FreeDrawPointInfoSaveInstance(PointF point, Matrix matrix) {
		this.point = new PointF();
		this.point.set(point);
		
		this.matrixValues = new float[9];
		matrix.getValues(matrixValues);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The point goes first, then the matrix values; readFromParcel reads them in the same
		// order, and a null point comes back as null.
		dest.writeParcelable(point, flags);
		dest.writeFloatArray(matrixValues);
	}

	/**
	 * The array is preallocated at 9 because readFloatArray needs it to match the written length.
	 */
	private void readFromParcel(Parcel in) {
		point = (PointF)in.readParcelable(PointF.class.getClassLoader());
		matrixValues = new float[9];
		in.readFloatArray(matrixValues);
	}
	
	public static final Creator<FreeDrawPointInfoSaveInstance> CREATOR = new Creator<FreeDrawPointInfoSaveInstance>() {
		@Override
		public FreeDrawPointInfoSaveInstance createFromParcel(Parcel in) {
			return new FreeDrawPointInfoSaveInstance(in);
		}
		
		@Override
		public FreeDrawPointInfoSaveInstance[] newArray(int size) {
			return new FreeDrawPointInfoSaveInstance[size];
		}
	};
}
