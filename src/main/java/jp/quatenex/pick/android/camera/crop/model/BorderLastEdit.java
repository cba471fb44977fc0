/*
 * A Parcelable record of the last border settings (width slider progress, style position and
 * horizontal scroll offset) so an editor can restore them. The no-argument constructor and reset
 * both set progress 9, style 0 and scroll 0.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BorderLastEdit implements Parcelable {
	public static final int DEFAULT_PROGRESS = 9;
	public static final int DEFAULT_STYLE_POSITION = 0;
	
	public int borderWidthProgress;
	public int borderStylePosition;
	public int scrollXPosition;
	
	public BorderLastEdit() {
		borderWidthProgress = DEFAULT_PROGRESS;
		borderStylePosition = DEFAULT_STYLE_POSITION;
		scrollXPosition = 0;
	}
	
	/**
	 * Arguments come in the order style, width, scroll, which differs from the field and parcel
	 * order, so callers must pass the style position first.
	 */
	public BorderLastEdit(int borderStylePosition, int borderWidthProgress, int scrollXPosition) {
		this.borderStylePosition = borderStylePosition;
		this.borderWidthProgress = borderWidthProgress;
		this.scrollXPosition = scrollXPosition;
	}
	
	/**
	 * Reads width progress, style position, then scroll offset, the same order writeToParcel
	 * writes; reordering one side without the other swaps the restored values.
	 */
	private BorderLastEdit(Parcel in) {
		borderWidthProgress = in.readInt();
		borderStylePosition = in.readInt();
		scrollXPosition = in.readInt();
	}
	
	public void reset() {
		borderStylePosition = DEFAULT_STYLE_POSITION;
		borderWidthProgress = DEFAULT_PROGRESS;
		scrollXPosition = 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(borderWidthProgress);
		dest.writeInt(borderStylePosition);
		dest.writeInt(scrollXPosition);
	}
	
	public static final Creator<BorderLastEdit> CREATOR = new Creator<BorderLastEdit>() {
		@Override
		public BorderLastEdit createFromParcel(Parcel in) {
			return new BorderLastEdit(in);
		}

		@Override
		public BorderLastEdit[] newArray(int size) {
			return new BorderLastEdit[size];
		}
	};
}
