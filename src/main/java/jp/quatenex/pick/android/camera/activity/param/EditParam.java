/*
 * Carries edit-screen options between components: flags that allow going home, to the camera, to
 * sharing, beautifying and saving, a crop request, the input image URI, and a nested CameraParam
 * holding the external capture settings. It is built from an external Intent, from a CameraParam,
 * from a CropParam or from a Parcel. Several getters delegate to the nested CameraParam.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import jp.quatenex.pick.android.camera.activity.attribute.CameraLaunchTypeAware;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.common.model.BaseModel;

public class EditParam extends BaseModel implements Parcelable,
		CameraLaunchTypeAware {

	public static final String PARAM_EDIT = "edit";
	public static final String PARAM_ABLE_TO_SAVE_IMAGE = "ableToSaveImage";

	public static final Parcelable.Creator<EditParam> CREATOR = new Creator<EditParam>() {
		@Override
		public EditParam createFromParcel(Parcel source) {
			return new EditParam(source);
		}

		@Override
		public EditParam[] newArray(int size) {
			return new EditParam[size];
		}
	};

	/**
	 * These defaults hold in any constructor that does not overwrite them: home, camera, share and
	 * save are allowed, and beautify is not.
	 */
	public boolean ableToGoToHome = true;
	public boolean ableToGoToCamera = true;
	public boolean ableToBeautify = false;
	public boolean ableToGoToShare = true;

	public boolean ableToSaveImage = true;

	private boolean cropRequested = false;

	private Uri inputImageUri;

	/**
	 * Never null after the Intent, CameraParam or CropParam constructors; the Parcel constructor
	 * replaces it with whatever was read.
	 */
	public CameraParam cameraParam = new CameraParam();

	public EditParam(Intent intent) {
		// An external edit Intent turns off every navigation and beautify flag and marks the
		// request as a crop.
		ableToGoToHome = false;
		ableToGoToCamera = false;
		ableToBeautify = false;
		ableToGoToShare = false;
		cropRequested = true;

		// A missing extra keeps the field default, so saving stays allowed unless the caller
		// passes false.
		this.ableToSaveImage = intent.getBooleanExtra(PARAM_ABLE_TO_SAVE_IMAGE,
				ableToSaveImage);

		this.inputImageUri = intent.getData();

		// The flag must be true, or getCaptureUriFromExternalApp would return null instead of the
		// output URI.
		this.cameraParam.setCaptureRequestedFromExternalApp(true);
		Uri outputImageUri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		this.cameraParam.setCaptureUriFromExternalApp(outputImageUri);
	}

	/**
	 * The read order must mirror writeToParcel: four flags, then cameraParam, then
	 * ableToSaveImage, cropRequested and inputImageUri.
	 */
	private EditParam(Parcel in) {
		this.ableToGoToHome = in.readInt() == 1 ? true : false;
		this.ableToGoToCamera = in.readInt() == 1 ? true : false;
		this.ableToBeautify = in.readInt() == 1 ? true : false;
		this.ableToGoToShare = in.readInt() == 1 ? true : false;
		this.cameraParam = in.readParcelable(CameraParam.class
				.getClassLoader());
		this.ableToSaveImage = in.readInt() == 1 ? true : false;
		this.cropRequested = in.readInt() == 1 ? true : false;
		this.inputImageUri = in.readParcelable(Uri.class.getClassLoader());
	}
	
	public EditParam(CameraParam param, boolean ableToGoToCamera) {
		this.ableToGoToCamera = ableToGoToCamera;
		
		// A null param keeps the fresh default CameraParam. Otherwise the given instance is held
		// by reference, so later changes made through either reference are seen by both.
		if (param != null) {
			this.cameraParam = param;
		}
	}

	/**
	 * cropRequested and inputImageUri keep their defaults of false and null.
	 */
	public EditParam(CropParam cropParam) {
		this.ableToGoToHome = cropParam.ableToGoToHome;
		this.ableToGoToCamera = cropParam.ableToGoToCamera;
		this.ableToBeautify = cropParam.ableToBeautify;
		this.ableToGoToShare = cropParam.ableToGoToShare;
		this.ableToSaveImage = cropParam.ableToSaveImage;

		this.cameraParam.setCaptureRequestedFromExternalApp(cropParam.captureRequested);
		this.cameraParam.setCaptureUriFromExternalApp(cropParam.outputImageUri);
		this.cameraParam.setCameraLaunchType(cropParam.getCameraLaunchType());

	}

	public boolean isCropRequested() {
		return cropRequested;
	}

	public Uri getInputImageUri() {
		return inputImageUri;
	}

	public boolean isCaptureRequestedFromExternalApp() {
		return cameraParam.isCaptureRequestedFromExternalApp();
	}

	public Uri getCaptureUriFromExternalApp() {
		return cameraParam.getCaptureUriFromExternalApp();
	}

	@Override
	public CameraLaunchType getCameraLaunchType() {
		return cameraParam.getCameraLaunchType();
	}

	/**
	 * True when either the launch type reports beauty mode or ableToBeautify is set.
	 */
	public boolean isBeautyMode() {
		return (getCameraLaunchType().isBeautyMode() || ableToBeautify);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ableToGoToHome ? 1 : 0);
		dest.writeInt(this.ableToGoToCamera ? 1 : 0);
		dest.writeInt(this.ableToBeautify ? 1 : 0);
		dest.writeInt(this.ableToGoToShare ? 1 : 0);
		dest.writeParcelable(this.cameraParam, flags);
		dest.writeInt(this.ableToSaveImage ? 1 : 0);
		dest.writeInt(this.cropRequested ? 1 : 0);
		dest.writeParcelable(this.inputImageUri, flags);
	}
}
