/*
 * Holds a parcelable snapshot of one brush stroke: eraser flag, effect type, collected points,
 * stroke width, fill flag and effect info. The value constructors copy the point list and the
 * effect info, so later edits to the caller's objects leave the snapshot unchanged. writeToParcel
 * and readFromParcel must keep the same field order for a parcel to round-trip.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.quatenex.pick.android.common.graphics.PointF;

public class BrushSaveInstance implements Parcelable {

	public boolean isEraserMode = false;
	public BrushEffectType type;
	public ArrayList<PointF> pathList = new ArrayList<PointF>();
	public float strokeWidth;
	public boolean enabledFillEffect;
	public BrushEffectInfo brushEffectInfo;
	
	public BrushSaveInstance(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Shortcut for a normal, non-eraser stroke.
	 */
	public BrushSaveInstance(BrushEffectType type, ArrayList<PointF> pathList, float strokeWidth, BrushEffectInfo brushEffectInfo, boolean enabledFillEffect) {
		this(false, type, pathList, strokeWidth, brushEffectInfo, enabledFillEffect);
	}
	
	public BrushSaveInstance(boolean isEraserMode, BrushEffectType type, ArrayList<PointF> pathList, float strokeWidth, BrushEffectInfo brushEffectInfo, boolean enabledFillEffect) {
		this.isEraserMode = isEraserMode;
		this.type = type;
		this.pathList.addAll(pathList);
		this.strokeWidth = strokeWidth;
		// A null info stays null instead of being copied.
		if (brushEffectInfo != null) {
			this.brushEffectInfo = new BrushEffectInfo(brushEffectInfo);
		}
		this.enabledFillEffect = enabledFillEffect;
	}
	
	public static final Parcelable.Creator<BrushSaveInstance> CREATOR = new Parcelable.Creator<BrushSaveInstance>() {
		public BrushSaveInstance createFromParcel(Parcel in) {
			return new BrushSaveInstance(in);
		}

		public BrushSaveInstance[] newArray(int size) {
			return new BrushSaveInstance[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as ints; on reading only 1 means true, so any other value restores
		// false.
		dest.writeInt(isEraserMode ? 1 : 0);
		dest.writeSerializable(type);
		dest.writeTypedList(pathList);
		dest.writeFloat(strokeWidth);
		dest.writeInt(enabledFillEffect ? 1 : 0);
		dest.writeSerializable(brushEffectInfo);
	}

	private void readFromParcel(Parcel in) {
		isEraserMode = in.readInt() == 1 ? true : false;
		type = (BrushEffectType) in.readSerializable();
		// Fills the list created at field initialisation, so no null check is needed here.
		in.readTypedList(pathList, PointF.CREATOR);
		strokeWidth = in.readFloat();
		enabledFillEffect = in.readInt() == 1 ? true : false;
		brushEffectInfo = (BrushEffectInfo) in.readSerializable();
	}
}
