/*
 * Entry screen that starts either the home menu or the camera for a result, then passes that
 * result to its own caller. On a fresh create it uses its own hashCode as a key, stores it in
 * CameraParam, registers for push and launches the next screen. When a result arrives,
 * processResultAndFinish pops the result stored under that key, sets it and finishes. This also
 * happens on recreation from saved state or on a later start or resume.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.CameraParamConst;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.crop.helper.ActivityResultChainHelper;
import jp.quatenex.pick.android.camera.push.PushRegister;

public class ProxyActivity extends Activity {

	public static final LogObject LOG = new LogObject("njapp");
	
	/**
	 * Becomes true after recreation from saved state or after the first onResume; once true, the
	 * next onStart or onResume delivers the result and finishes.
	 */
	boolean createdOnce = false;

	private CameraParam cameraParam;

	BeanContainer container = BeanContainerImpl.instance();

	/**
	 * Hash code of the instance that first launched; saved and restored so results stored under it
	 * are still found after recreation.
	 */
	private int originalActivityHashCode;

	static final String PARAM_ORIGINAL_HASH_CODE = "originalHashCode";

	boolean destroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cameraParam = CameraParam.build(getIntent());

		LibraryStrategy liStr = container.getBean(LibraryStrategy.class);
		// If the library strategy refuses, onCreate stops here, with no state restored and nothing
		// launched.
		boolean result = liStr.onProxyActivityCreated(this);

		if (!result) {
			return;
		}

		restoreState(savedInstanceState);
		// A saved state means the launched screen already ran, so the result is delivered at once
		// rather than launching again.
		createdOnce = (savedInstanceState != null);
		if (createdOnce) {
			processResultAndFinish();
		} else {
			originalActivityHashCode = hashCode();
			cameraParam.setProxyActivityHashCode(originalActivityHashCode);
			// Registers for push on entry; onDestroy releases it.
			PushRegister.setContext(getApplicationContext());
			PushRegister.instance().registerAsyncIfNecessary();
			runHome();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt(PARAM_ORIGINAL_HASH_CODE, originalActivityHashCode);
		}

		super.onSaveInstanceState(outState);
	}

	void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Falls back to this instance's own hashCode if the key is absent.
			originalActivityHashCode = savedInstanceState.getInt(PARAM_ORIGINAL_HASH_CODE, hashCode());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (AppConfig.isDebug()) {
			LOG.info("ProxyActivity.onNewIntent");
		}

		// A new intent to the running proxy starts the home or camera flow again, with that
		// intent's parameters, without recreating the activity.
		cameraParam = CameraParam.build(intent);
		cameraParam.setProxyActivityHashCode(originalActivityHashCode);
		runHome();
	}

	void processResultIfCreatedOnce() {
		if (createdOnce) {
			processResultAndFinish();
		}
	}

	@Override
	protected void onStart() {
		processResultIfCreatedOnce();

		super.onStart();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		PushRegister.instance().release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The check comes before the flag is set, so the first resume after launching does
		// nothing. For example, at the first resume the flag is false, so nothing is done and it
		// becomes true. When the child screen returns, onStart sees true and delivers the result.
		processResultIfCreatedOnce();
		createdOnce = true;
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code, result code and data passed in are not used; the result is read from
		// the helper's store.
		processResultAndFinish();
	}

	private void processResultAndFinish() {
		// Removes and returns the result code and intent stored under the original key.
		Pair<Integer, Intent> result = ActivityResultChainHelper.popNonNullResultCodeAndIntentPair(originalActivityHashCode);

		if (AppConfig.isDebug()) {
			LOG.info(String.format("ProxyActivity.onActivityResult resultCode : %s, data : %s", result.first == Activity.RESULT_OK, result.second));
		}

		setResult(result.first, result.second);
		finish();
	}

	private boolean isCaptureRequestedFromExternalApp() {
		return cameraParam.isCaptureRequestedFromExternalApp();
	}

	/**
	 * Home menu only when the preference is on and no external app asked for a capture; otherwise
	 * the camera opens directly.
	 */
	private boolean needToRunHomeAsMenu() {
		return BasicPreferenceAsyncImpl.instance().getUseHomeFlag() && !isCaptureRequestedFromExternalApp();
	}

	/**
	 * Both branches set the launch type on cameraParam, pass it under "camera" and use
	 * REQ_IMAGE_CAPTURE, so the result always returns to onActivityResult.
	 */
	private void runHome() {
		if (needToRunHomeAsMenu()) {
			Intent intent = new Intent(ProxyActivity.this, HomeActivity.class);

			cameraParam.setCameraLaunchType(CameraLaunchType.HOME_AS_MENU);
			intent.putExtra("camera", cameraParam);

			startActivityForResult(intent, CameraParamConst.REQ_IMAGE_CAPTURE);
		} else {
			Intent intent = new Intent(ProxyActivity.this, CameraActivity.class);

			cameraParam.setCameraLaunchType(CameraLaunchType.HOME_AS_CAMERA);
			intent.putExtra("camera", cameraParam);

			startActivityForResult(intent, CameraParamConst.REQ_IMAGE_CAPTURE);
		}
	}
}
