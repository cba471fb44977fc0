/*
 * Holds a position, a bitmap id, a rotation in degrees and a scale, and implements Parcelable so
 * instances can travel inside a Parcel. The constructor that takes a Parcel and CREATOR both
 * rebuild an instance through readFromParcel. That method reads the five fields in exactly the
 * order writeToParcel writes them.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.os.Parcel;
import android.os.Parcelable;

public class RollingBrush implements Parcelable {
	public float posX = 0;
	public float posY = 0;
	public int bitmapId = 0;
	public float degrees = 0;
	/**
	 * Defaults to 1 so an instance made by the no-argument constructor draws unscaled.
	 */
	public float scale = 1;

	public RollingBrush() {

	}

	/**
	 * The id argument is stored in bitmapId, and the argument order differs from the field
	 * declaration order.
	 */
	public RollingBrush(final int id, final float posX, final float posY, final float degrees, final float scale) {
		this.posX = posX;
		this.posY = posY;
		this.bitmapId = id;
		this.degrees = degrees;
		this.scale = scale;
	}

	public RollingBrush(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order posX, posY, bitmapId, degrees, scale must match readFromParcel exactly,
		// because reordering either method misreads every later value.
		dest.writeFloat(posX);
		dest.writeFloat(posY);
		dest.writeInt(bitmapId);
		dest.writeFloat(degrees);
		dest.writeFloat(scale);
	}

	private void readFromParcel(Parcel in) {
		posX = in.readFloat();
		posY = in.readFloat();
		bitmapId = in.readInt();
		degrees = in.readFloat();
		scale = in.readFloat();
	}

	/**
	 * Parcelable requires this static CREATOR so Android can rebuild single instances and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<RollingBrush> CREATOR = new Parcelable.Creator<RollingBrush>() {
		public RollingBrush createFromParcel(Parcel in) {
			return new RollingBrush(in);
		}

		public RollingBrush[] newArray(int size) {
			return new RollingBrush[size];
		}
	};
}
