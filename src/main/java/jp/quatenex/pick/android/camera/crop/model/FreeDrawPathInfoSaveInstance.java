/*
 * The Parcelable form of a freehand path: its point list plus a matrix flattened to 9 floats,
 * which together match the fields FreeDrawPathInfo's array constructor takes.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.quatenex.pick.android.common.graphics.PointF;

public class FreeDrawPathInfoSaveInstance implements Parcelable {
	public float[] matrixValues;
	public ArrayList<PointF> pathList;
	
	public FreeDrawPathInfoSaveInstance() {
		pathList = new ArrayList<PointF>();
		matrixValues = new float[9];
	}
	
	public FreeDrawPathInfoSaveInstance(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Copies the points into a new list, sharing the PointF elements, and takes the matrix's
	 * current values.
	 */
	public FreeDrawPathInfoSaveInstance(ArrayList<PointF> pathList, Matrix matrix) {
		this.pathList = new ArrayList<PointF>();
		this.pathList.addAll(pathList);
		
		this.matrixValues = new float[9];
		matrix.getValues(matrixValues);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel must read in the same order: the typed list first, then the matrix array.
		dest.writeTypedList(pathList);
		dest.writeFloatArray(matrixValues);
	}

	/**
	 * The list is rebuilt with PointF.CREATOR, and the 9-float array must match the written length
	 * or readFloatArray throws.
	 */
	private void readFromParcel(Parcel in) {
		pathList = new ArrayList<PointF>();
		in.readTypedList(pathList, PointF.CREATOR);
		matrixValues = new float[9];
		in.readFloatArray(matrixValues);
	}
	
	public static final Creator<FreeDrawPathInfoSaveInstance> CREATOR = new Creator<FreeDrawPathInfoSaveInstance>() {
		@Override
		public FreeDrawPathInfoSaveInstance createFromParcel(Parcel in) {
			return new FreeDrawPathInfoSaveInstance(in);
		}
		
		@Override
		public FreeDrawPathInfoSaveInstance[] newArray(int size) {
			return new FreeDrawPathInfoSaveInstance[size];
		}
	};
}
