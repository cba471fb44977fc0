/*
 * Lists the download methods and ties each one to a resource location type: AUTO is REMOTE and
 * MANUAL is LOCAL. Like the other enums here, it is parceled by ordinal.
 */
package jp.quatenex.pick.android.camera.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.camera.common.model.ResourceType;

/** 다운로드 방법. */
public enum DownloadType implements Parcelable {
	AUTO(ResourceType.LocationType.REMOTE),
	MANUAL(ResourceType.LocationType.LOCAL);
	
	public static final Parcelable.Creator<DownloadType> CREATOR = new Parcelable.Creator<DownloadType>() {
		public DownloadType createFromParcel(Parcel in) {
			// Looks up by ordinal, where AUTO is 0 and MANUAL is 1, matching writeToParcel.
			// Inserting a constant before these changes the encoding.
			return values()[in.readInt()];
		}
		
		public DownloadType[] newArray(int size) {
			return new DownloadType[size];
		}
	};
	
	public final ResourceType.LocationType locationType;
	
	private DownloadType(ResourceType.LocationType locationType) {
		this.locationType = locationType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

}
