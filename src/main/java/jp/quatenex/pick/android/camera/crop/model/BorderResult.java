/*
 * A Parcelable result that carries a display scale together with the border edit state, with
 * RESULT_BORDER as a key name for storing it.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BorderResult implements Parcelable { 
	
	public static final String RESULT_BORDER = "resultBorder";
	
	private float displayScale;
	public BorderLastEdit borderLastEdit;
	
	public BorderResult() {
	}
	
	public BorderResult(float displayScale, BorderLastEdit borderLastEdit) {
		setDisplayScale(displayScale);
		this.borderLastEdit = borderLastEdit;
	}
	
	/**
	 * A zero or negative scale is stored as 1.0. The no-argument and parcel constructors bypass
	 * this, so the no-argument one leaves the scale at 0.
	 */
	public void setDisplayScale(float displayScale) {
		this.displayScale = displayScale <= 0 ? 1.0f : displayScale;
	}
	
	public float getDsiaplayScale() {
		return displayScale;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(displayScale);
		// borderLastEdit may be null, in which case writeParcelable writes a null marker and the
		// parcel constructor reads back null.
		dest.writeParcelable(borderLastEdit, flags);
	}
	
	public static final Creator<BorderResult> CREATOR = new Creator<BorderResult>() {
		@Override
		public BorderResult createFromParcel(Parcel in) {
			return new BorderResult(in);
		}

		@Override
		public BorderResult[] newArray(int size) {
			return new BorderResult[size];
		}
	}; 
	
	/**
	 * Mirrors writeToParcel: the float scale first, then the nested edit, loaded with
	 * BorderLastEdit's class loader.
	 */
	private BorderResult(Parcel in) {
		displayScale = in.readFloat();
		borderLastEdit = (BorderLastEdit)in.readParcelable(BorderLastEdit.class.getClassLoader());
	}
}
