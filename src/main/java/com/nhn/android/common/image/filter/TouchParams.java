/*
 * Holds one touch point: position, radius, power and an index. It can be copied with the copy
 * constructor and sent across Android Parcels. writeToParcel and the private Parcel constructor
 * must keep the same field order, index first, then X, Y, radius and power; changing one without
 * the other silently swaps values. The four-argument constructor sets index to 0.
 */
package com.nhn.android.common.image.filter;

import android.os.Parcel;
import android.os.Parcelable;

public class TouchParams implements Parcelable {

	public int X;
	public int Y;
	public int radius;
	public int power;
	public int index;
	
	public TouchParams(int px, int py, int rad, int pow) {
		this(px, py, rad, pow, 0);
	}
		
	public TouchParams(int px, int py, int rad, int pow, int idx) {
		X = px;
		Y = py;
		radius = rad;
		power = pow;
		index = idx;
	}
	
	public TouchParams(TouchParams tp) {
		X = tp.X;
		Y = tp.Y;
		radius = tp.radius;
		power = tp.power;
		index = tp.index;
	}


	public String toString() {
		return "TouchParams " + X + ", " + Y + ", " + radius + ", " + power + ", " + index;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(index);
		dest.writeInt(X);
		dest.writeInt(Y);
		dest.writeInt(radius);
		dest.writeInt(power);
	}
	
	private TouchParams(Parcel in) {
		index = in.readInt();
		X = in.readInt();
		Y = in.readInt();	
		radius = in.readInt();
		power = in.readInt();
	}
	public static final Parcelable.Creator<TouchParams> CREATOR = new Parcelable.Creator<TouchParams>() {
		public TouchParams createFromParcel(Parcel in) {
			return new TouchParams(in);
		}

		public TouchParams[] newArray(int size) {
			return new TouchParams[size];
		}
	};	

}
