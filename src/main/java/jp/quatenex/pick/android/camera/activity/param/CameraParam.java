/*
 * Carries camera launch settings between components: whether an external app asked for a capture
 * and the URI to write it to, a home-changed flag, a launch type and a proxy activity hash code.
 * Instances come from an Intent through build, which prefers a ready CameraParam extra, or from a
 * Parcel, or as a copy of another instance. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.attribute.CameraLaunchTypeAware;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.common.model.BaseModel;

public class CameraParam extends BaseModel implements Parcelable,
		CameraLaunchTypeAware {
	public static final String PARAM_CAMERA = "camera";

	public static final LogObject LOG = new LogObject("njapp");

	/**
	 * Required by Parcelable; rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<CameraParam> CREATOR = new Creator<CameraParam>() {
		@Override
		public CameraParam createFromParcel(Parcel source) {
			return new CameraParam(source);
		}

		@Override
		public CameraParam[] newArray(int size) {
			return new CameraParam[size];
		}
	};

	private boolean captureRequestedFromExternalApp = false;
	private Uri captureUriFromExternalApp;
	private boolean homeChangedFlag = false;

	/**
	 * This launch type applies whenever no Intent, Parcel or setter supplies another.
	 */
	private CameraLaunchType cameraLaunchType = CameraLaunchType.HOME_AS_CAMERA;
	
	/**
	 * Stays 0 unless the setter, the copy constructor or a Parcel supplies another value.
	 */
	private int proxyActivityHashCode = 0;

	public CameraParam() {
	}

	public CameraParam(Intent intent) {
		// Only EXTERN_CAMERA actions fill in the external capture fields. Every other flow, for
		// example an empty action matching DEFAULT, keeps the defaults.
		FlowType flowType = FlowType.getFlowTypeFromAction(intent.getAction());
		if (FlowType.EXTERN_CAMERA.equals(flowType)) {
			this.setCaptureRequestedFromExternalApp(true);
			this.setCaptureUriFromExternalApp((Uri) intent
					.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		}
	}

	private CameraParam(Parcel in) {
		// Reads capture flag, URI, home flag, launch type and hash code in the order writeToParcel
		// writes them; 1 decodes as true, and any other int as false.
		this.setCaptureRequestedFromExternalApp(in.readInt() == 1);
		this.setCaptureUriFromExternalApp((Uri) in.readParcelable(Uri.class
				.getClassLoader()));
		this.setHomeChangedFlag(in.readInt() == 1);
		this.setCameraLaunchType((CameraLaunchType) in
				.readParcelable(CameraLaunchType.class.getClassLoader()));
		this.proxyActivityHashCode = in.readInt();
	}

	/**
	 * Copies each field one by one, so later reassigning a field on the copy leaves param
	 * unchanged.
	 */
	public CameraParam(CameraParam param) {
		this.captureRequestedFromExternalApp = param.captureRequestedFromExternalApp;
		this.captureUriFromExternalApp = param.captureUriFromExternalApp;
		this.homeChangedFlag = param.homeChangedFlag;
		this.cameraLaunchType = param.cameraLaunchType;
		this.proxyActivityHashCode = param.proxyActivityHashCode;
	}


	public int getProxyActivityHashCode() {
		return proxyActivityHashCode;
	}

	public void setProxyActivityHashCode(int proxyActivityHashCode) {
		this.proxyActivityHashCode = proxyActivityHashCode;
	}

	public boolean isCaptureRequestedFromExternalApp() {
		return captureRequestedFromExternalApp;
	}

	public Uri getCaptureUriFromExternalApp() {
		// The stored URI is hidden unless the capture flag is set: a URI set while the flag is
		// false reads back as null.
		if (!this.isCaptureRequestedFromExternalApp()) {
			return null;
		}
		return captureUriFromExternalApp;
	}

	public static CameraParam build(Intent intent) {
		// A CameraParam already passed under the camera extra wins. Only when there is none is a
		// new instance derived from the Intent's action.
		CameraParam cameraParam = (CameraParam) intent
				.getParcelableExtra(PARAM_CAMERA);
		if (cameraParam == null) {
			cameraParam = new CameraParam(intent);
		}
		if (AppConfig.isDebug()) {
			LOG.info(String.format("cameraParam : %s, intent : %s",
					cameraParam, intent));
		}
		return cameraParam;
	}

	/**
	 * Sets launch type LAUNCHED_FROM_HOME and clears both external capture fields on a fresh
	 * instance.
	 */
	public static CameraParam buildFromExternal(Intent intent) {
		CameraParam cameraParam = new CameraParam();
		cameraParam.setCaptureRequestedFromExternalApp(false);
		cameraParam.setCaptureUriFromExternalApp(null);
		cameraParam.setCameraLaunchType(CameraLaunchType.LAUNCHED_FROM_HOME);
		return cameraParam;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.isCaptureRequestedFromExternalApp() ? 1 : 0);
		// This goes through the getter, so when the capture flag is false, null is written in
		// place of any stored URI.
		dest.writeParcelable(getCaptureUriFromExternalApp(), flags);
		dest.writeInt(this.isHomeChangedFlag() == true ? 1 : 0);
		dest.writeParcelable(cameraLaunchType, flags);
		dest.writeInt(this.proxyActivityHashCode);
	}

	public void setCaptureRequestedFromExternalApp(
			boolean captureRequestedFromExternalApp) {
		this.captureRequestedFromExternalApp = captureRequestedFromExternalApp;
	}

	public void setCaptureUriFromExternalApp(Uri captureUriFromExternalApp) {
		this.captureUriFromExternalApp = captureUriFromExternalApp;
	}

	public boolean isHomeChangedFlag() {
		return homeChangedFlag;
	}

	public void setHomeChangedFlag(boolean homeChangedFlag) {
		this.homeChangedFlag = homeChangedFlag;
	}

	@Override
	public CameraLaunchType getCameraLaunchType() {
		return cameraLaunchType;
	}

	public void setCameraLaunchType(CameraLaunchType cameraLaunchType) {
		this.cameraLaunchType = cameraLaunchType;
	}
}
