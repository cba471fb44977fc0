/*
 * Carries share-screen input between components: the saved photo path, the ableToGoToHome and
 * reentryImageDeco flags, the launch type and a previous caption. It is created only by the full
 * constructor and by the Parcel path. writeToParcel and the private Parcel constructor must list
 * the fields in the same order, or values land in the wrong fields.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.camera.activity.attribute.CameraLaunchTypeAware;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.common.model.BaseModel;

public class ShareParam extends BaseModel implements Parcelable,
		CameraLaunchTypeAware {
	
	public static final String PARAM_SHARE = "share";

	public static final Parcelable.Creator<ShareParam> CREATOR = new Creator<ShareParam>() {

		@Override
		public ShareParam createFromParcel(Parcel source) {
			return new ShareParam(source);
		}

		@Override
		public ShareParam[] newArray(int size) {
			return new ShareParam[size];
		}
	};

	public boolean ableToGoToHome;
	public boolean reentryImageDeco;
	public String savedPhotoPath;

	/**
	 * Private with only a getter, so unlike the public fields it is fixed after construction.
	 */
	private CameraLaunchType cameraLaunchType;
	
	public String prevCaption;
	
	public ShareParam(boolean reentryImageDeco, String savedPhotoPath,
			boolean ableToGoToHome, CameraLaunchType cameraLaunchType, String prevCaption) {
		this.ableToGoToHome = ableToGoToHome;
		this.savedPhotoPath = savedPhotoPath;
		this.reentryImageDeco = reentryImageDeco;
		this.cameraLaunchType = cameraLaunchType;
		this.prevCaption = prevCaption;
	}

	@Override
	public CameraLaunchType getCameraLaunchType() {
		return cameraLaunchType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as ints, 1 for true and 0 for false; the reader treats only 1 as true.
		dest.writeInt(this.ableToGoToHome ? 1 : 0);
		dest.writeInt(this.reentryImageDeco ? 1 : 0);
		dest.writeString(this.savedPhotoPath);
		dest.writeParcelable(this.cameraLaunchType, flags);
		dest.writeString(this.prevCaption);
	}

	/**
	 * Mirrors writeToParcel: two flags, then the path, the launch type and the caption.
	 */
	private ShareParam(Parcel in) {
		this.ableToGoToHome = in.readInt() == 1 ? true : false;
		this.reentryImageDeco = in.readInt() == 1 ? true : false;
		this.savedPhotoPath = in.readString();
		this.cameraLaunchType = in.readParcelable(CameraLaunchType.class
				.getClassLoader());
		this.prevCaption = in.readString();
	}

}
