/*
 * Lists the download states of a section. Each state pairs a downloaded flag with an integer
 * value, and the state is written to a Parcel by its ordinal.
 */
package jp.quatenex.pick.android.camera.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum DownloadStatus implements Parcelable {
	NOT_DOWNLOADED(false, 0),
	DOWNLOADING(false, 1),
	DOWNLOADED(true, 2),
	DOWNLOADED_BUT_EXPIRED(true, 3);
	
	public static final Parcelable.Creator<DownloadStatus> CREATOR = new Parcelable.Creator<DownloadStatus>() {
		public DownloadStatus createFromParcel(Parcel in) {
			// Reads back the ordinal that writeToParcel wrote, so reordering the constants breaks
			// parcels already written. An out-of-range int throws ArrayIndexOutOfBoundsException.
			return values()[in.readInt()];
		}
		
		public DownloadStatus[] newArray(int size) {
			return new DownloadStatus[size];
		}
	};

	private final boolean downloaded;
	/**
	 * Kept separate from the ordinal; only getDownloadStatusFromValue reads it.
	 */
	private final int value;
	
	public int getValue() {
		return this.value;
	}
	
	private DownloadStatus(boolean downloaded, int value) {
		this.downloaded = downloaded;
		this.value = value;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean isDownloaded() {
		return this.downloaded;
	}

	/**
	 * Only values 2 and 3 are recognised, so 1 (DOWNLOADING) and any unknown value both give
	 * NOT_DOWNLOADED.
	 */
	public static DownloadStatus getDownloadStatusFromValue(int value){
		DownloadStatus status = NOT_DOWNLOADED;
		if(DOWNLOADED.getValue() == value){
			status = DOWNLOADED;
		}else if(DOWNLOADED_BUT_EXPIRED.getValue() == value){
			status = DOWNLOADED_BUT_EXPIRED;
		}
		return status;
	}
}
