/*
 * Bundles the options of one crop session and passes them between components as a Parcelable. The
 * options are input and output image URIs, an optional crop ratio, the camera launch type, and
 * flags for which follow-on actions are allowed. Instances come from the nested Builder. The
 * Builder reads the input URI and launch type from the launching Intent, starts from default
 * flags, and on build fills in an output URI when none was set.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.crop.helper.CropImageHelper;
import jp.quatenex.pick.android.common.util.PacelUtils;

public class CropParam implements Parcelable {
	public static final String PARAM_CROP = "crop";
	public boolean onlyCropImage;
	public Uri inputImageUri;
	public Uri outputImageUri;
	public boolean captureRequested;

	public CropRatioWrapper cropRatioWrapper;
	public boolean ableToGoToShare;
	public boolean ableToGoToCamera;
	public boolean ableToGoToEdit;
	public boolean ableToSaveImage;
	public boolean ableToGoToHome;
	public boolean ableToBeautify;
	public CameraLaunchType cameraLaunchType;

	/**
	 * Copies every option out of the builder; no reference to the builder is kept.
	 */
	public CropParam(Builder builder) {
		this.ableToGoToShare = builder.ableToGoToShare;
		this.ableToGoToCamera = builder.ableToGoToCamera;
		this.ableToGoToEdit = builder.ableToGoToEdit;
		this.inputImageUri = builder.inputImageUri;
		this.captureRequested = builder.captureRequested;
		this.outputImageUri = builder.outputImageUri;
		this.cropRatioWrapper = builder.cropRatioWrapper;
		this.ableToSaveImage = builder.ableToSaveImage;
		this.onlyCropImage = builder.onlyCropImage;
		this.ableToGoToHome = builder.ableToGoToHome;
		this.ableToBeautify = builder.ableToBeautify;
		this.cameraLaunchType = builder.cameraLaunchType;
	}

	public CameraLaunchType getCameraLaunchType() {
		return cameraLaunchType;
	}

	public boolean ableToGoToShareDirectly() {
		return ableToGoToShare;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(PacelUtils.booleanToInt(ableToGoToShare));
		dest.writeInt(PacelUtils.booleanToInt(ableToGoToCamera));
		dest.writeInt(PacelUtils.booleanToInt(ableToGoToEdit));
		dest.writeParcelable(cropRatioWrapper, flags);
		dest.writeParcelable(inputImageUri, flags);
		dest.writeInt(PacelUtils.booleanToInt(captureRequested));
		dest.writeParcelable(outputImageUri, flags);
		dest.writeInt(PacelUtils.booleanToInt(ableToSaveImage));
		dest.writeInt(PacelUtils.booleanToInt(onlyCropImage));
		dest.writeInt(PacelUtils.booleanToInt(ableToGoToHome));
		dest.writeInt(PacelUtils.booleanToInt(ableToBeautify));
		dest.writeParcelable(cameraLaunchType, flags);
	}

	/**
	 * Mirrors writeToParcel read for read. Each Parcelable is read with its own class's loader so
	 * it can be instantiated.
	 */
	private CropParam(Parcel in) {
		this.ableToGoToShare = PacelUtils.intToBoolean(in.readInt());
		this.ableToGoToCamera = PacelUtils.intToBoolean(in.readInt());
		this.ableToGoToEdit = PacelUtils.intToBoolean(in.readInt());
		this.cropRatioWrapper = in.readParcelable(CropRatioWrapper.class.getClassLoader());
		this.inputImageUri = in.readParcelable(Uri.class.getClassLoader());
		this.captureRequested = PacelUtils.intToBoolean(in.readInt());
		this.outputImageUri = in.readParcelable(Uri.class.getClassLoader());
		this.ableToSaveImage = PacelUtils.intToBoolean(in.readInt());
		this.onlyCropImage = PacelUtils.intToBoolean(in.readInt());
		this.ableToGoToHome = PacelUtils.intToBoolean(in.readInt());
		this.ableToBeautify = PacelUtils.intToBoolean(in.readInt());
		this.cameraLaunchType = in.readParcelable(CameraLaunchType.class.getClassLoader());
	}

	public static final Parcelable.Creator<CropParam> CREATOR  = new Creator<CropParam>() {
		
		@Override
		public CropParam[] newArray(int size) {
			return new CropParam[size];
		}
		
		@Override
		public CropParam createFromParcel(Parcel in) {
			return new CropParam(in);
		}
	};
	
	/**
	 * Starts with share, camera, edit, home and saving allowed, and with crop-only, capture
	 * request and beautify off. Classes in the same package can change these package-private
	 * fields before build.
	 */
	public static class Builder {
		public static final LogObject LOG = new LogObject("njapp");

		boolean onlyCropImage = false;
		boolean ableToGoToShare = true;
		boolean ableToGoToCamera = true;
		boolean ableToGoToEdit = true;
		boolean ableToSaveImage = true;
		boolean captureRequested = false;
		boolean ableToGoToHome = true;
		boolean ableToBeautify = false;
		/** The launch type of the camera flow that opened the crop, from the intent's CameraParam. */
		CameraLaunchType cameraLaunchType;

		Context context;
		Uri inputImageUri;
		Uri outputImageUri;
		public CropRatioWrapper cropRatioWrapper;

		/**
		 * For an ACTION_SEND intent the image comes from EXTRA_STREAM and camera navigation is
		 * turned off. Any other intent supplies the image as its data URI. The launch type is read
		 * from the same intent through CameraParam.
		 */
		public Builder(Context context, Intent intent) {
			this.context = context;
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				inputImageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	            ableToGoToCamera = false;
	        } else {
	        	inputImageUri = intent.getData();
	        }
			cameraLaunchType = CameraParam.build(intent).getCameraLaunchType();
		}

		@SuppressWarnings("unused")
		public Builder setInputImageUri(Uri uri) {
			// Only fills an empty slot, so a URI already taken from the intent in the constructor
			// wins over one passed here.
			if (inputImageUri == null) {
				inputImageUri = uri;
			}
			
			return this;
		}

		public Builder setOutputImageUri(Uri uri) {
			// Keeps the first output URI set; later calls are ignored while one is present.
			if (outputImageUri == null) {
				outputImageUri = uri;
			}
			
			return this;
		}
		
		public CropParam build() {
			
			// With no explicit output URI, CropImageHelper prepares one for this context before
			// the param is created.
			if (outputImageUri == null) {
				outputImageUri = CropImageHelper.prepareOutputUri(context);
			}
			
			CropParam cropParam = new CropParam(this);

			// Logging happens only when AppConfig reports a debug build.
			if (AppConfig.isDebug()) {
				LOG.info(String.format("build cropParam@%s : %s", context, cropParam));
			}
			
			return cropParam;
		}
	}
}
