/*
 * Carries border-editing state between Android components as a Parcelable: the last border edit,
 * three image URIs, the chosen shape and whether the flow started in live mode.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.camera.crop.model.BorderLastEdit;
import jp.quatenex.pick.android.camera.crop.resource.ShapeItem;

public class BorderParam implements Parcelable {
	public static final String PARAM_BORDER = "border";

	public BorderLastEdit borderLastEdit = new BorderLastEdit();
	public Uri originImageUri;
	public Uri imageUri;
	public Uri outImageUri;
	public ShapeItem shapeItem;
	public boolean fromLiveMode;
	
	public BorderParam(){}

	/**
	 * Reads each field in exactly the order writeToParcel writes it, because Parcel data carries
	 * no field names. Reordering one side alone shifts every later read onto the wrong field.
	 */
	private BorderParam(Parcel in){
		shapeItem = (ShapeItem)in.readSerializable();
		originImageUri = (Uri)in.readParcelable(Uri.class.getClassLoader());
		imageUri = (Uri)in.readParcelable(Uri.class.getClassLoader());
		outImageUri = (Uri)in.readParcelable(Uri.class.getClassLoader());
		borderLastEdit = (BorderLastEdit)in.readParcelable(BorderLastEdit.class.getClassLoader());
		// The boolean travels as an int and is restored by comparing with 1, so only a written 1
		// yields true.
		fromLiveMode = in.readInt() == 1;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(shapeItem);
		dest.writeParcelable(originImageUri, flags);
		dest.writeParcelable(imageUri, flags);
		dest.writeParcelable(outImageUri, flags);
		dest.writeParcelable(borderLastEdit, flags);
		dest.writeInt(fromLiveMode ? 1 : 0);
	}
	
	public static final Parcelable.Creator <BorderParam> CREATOR  = new Creator<BorderParam>() {
		
		@Override
		public BorderParam[] newArray(int size) {
			return new BorderParam[size];
		}
		
		@Override
		public BorderParam createFromParcel(Parcel in) {
			return new BorderParam(in);
		}
	};;
}
