/*
 * Passes a successful image-capture result back out of an activity and can keep a copy of it for a
 * proxy activity to collect later. onActivityResult filters by request code and result code.
 * processResult sets the owner's result and finishes it, and when a non-zero proxy hash code was
 * given it stores a copied Intent in a static holder shared by every helper instance.
 * popNonNullResultCodeAndIntentPair then takes that entry out once, keyed by the same hash code.
 */
package jp.quatenex.pick.android.camera.crop.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import java.util.HashMap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.param.CameraParamConst;

public class ActivityResultChainHelper {

	public static final LogObject LOG = new LogObject("ActivityResultChain");

	/**
	 * Static, so results pushed by one helper are visible to pops made through any other instance
	 * or through the static method.
	 */
	static ActivityResultHolder resultHolder = new ActivityResultHolder();

	private Activity owner;

	/**
	 * 0 means no proxy is waiting, and processResult then stores nothing.
	 */
	private int proxyActivityHashCode;
	
	private boolean checkCropResult;

	public static Pair<Integer, Intent> popNonNullResultCodeAndIntentPair(int proxyActivityHashCode) {
		return resultHolder.popNonNullResultCodeAndIntentPair(proxyActivityHashCode);
	}

	public ActivityResultChainHelper(Activity owner) {
		this(owner, 0);
	}

	public ActivityResultChainHelper(Activity owner, int proxyActivityHashCode) {
		this(owner, proxyActivityHashCode, false);
	}
	
	public ActivityResultChainHelper(Activity owner, int proxyActivityHashCode, boolean checkCropResult) {
		this.owner = owner;
		this.proxyActivityHashCode = proxyActivityHashCode;
		this.checkCropResult = checkCropResult;
	}

	/**
	 * Returns true only when data is non-null, the request code passes needToCheckRequest and the
	 * result is RESULT_OK. In that case the owner has already been given the result and finished.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.isDebug()) {
			LOG.info(String.format("== onActivityResult (%s), %d, %d, %s", owner, requestCode, resultCode, data));
		}

		boolean result = false;
		if (data != null) {
			if (needToCheckRequest(requestCode)) {
				if (resultCode == Activity.RESULT_OK) {
					processResult(resultCode, data);
					result = true;
				}
			}
		}
		return result;
	}

	private boolean needToCheckRequest(int requestCode) {
		boolean result = false;
		if (!checkCropResult) {
			// Without checkCropResult only CameraParamConst.REQ_IMAGE_CAPTURE counts; with it, 1002
			// counts too.
			result = (requestCode == CameraParamConst.REQ_IMAGE_CAPTURE);
		} else {
			result = (requestCode == CameraParamConst.REQ_IMAGE_CAPTURE 
					|| requestCode == 1002);
		}
		return result;
	}

	public void processResult(int resultCode, Intent data) {
		if (data != null) {
			if (AppConfig.isDebug()) {
				LOG.debug(String.format("== processResult result at %s, %d", owner, proxyActivityHashCode));
			}

			owner.setResult(resultCode, data);
			owner.finish();

			if (proxyActivityHashCode != 0) {
				resultHolder.pushResult(proxyActivityHashCode, data);
			}
		}
	}

	static class ActivityResultHolder {
		// key는 ProxyActivity의 hashcode
		private HashMap<Integer, Intent> proxyActivityHashCodeResultOkDataMap = new HashMap<Integer, Intent>();

		public void pushResult(int proxyActivityHashCode, Intent data) {
			if (AppConfig.isDebug()) {
				LOG.debug(String.format("== pushResult %d, %s", proxyActivityHashCode, data));
			}
			// A copy of the Intent is stored, and a second push for the same key replaces the
			// earlier one.
			proxyActivityHashCodeResultOkDataMap.put(proxyActivityHashCode, new Intent(data));
		}

		public Pair<Integer, Intent> popNonNullResultCodeAndIntentPair(int proxyActivityHashCode) {

			// Removing rather than reading makes each stored result collectable once. A second
			// pop, or a pop with no earlier push, yields (RESULT_CANCELED, null).
			Intent data = proxyActivityHashCodeResultOkDataMap.remove(proxyActivityHashCode);

			Pair<Integer, Intent> result;
			if (data == null) {
				result = new Pair<Integer, Intent>(Activity.RESULT_CANCELED, null);
			} else {
				result = new Pair<Integer, Intent>(Activity.RESULT_OK, data);
			}

			if (AppConfig.isDebug()) {
				LOG.debug(String.format("== popNonNullResultCodeAndIntentPair (%d, %s) at %d", result.first, result.second,
						proxyActivityHashCode));
			}

			return result;
		}
	}
}
