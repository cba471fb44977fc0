/*
 * Reports an execution event to NStatHelper under area code "exe". The item code is the ExecType
 * prefix plus "init" on the first call in the process and "running" afterwards, and the id names
 * the calling activity.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.content.ComponentName;

import jp.quatenex.pick.android.nstat.NStatHelper;

public class NStatExecHelper {
	static final String EXEC_AREA_CODE = "exe";
	/**
	 * Static, so it is shared by every caller and every ExecType. For example, CAMERA sends
	 * "camerainit" once and then "camerarunning" on each later call.
	 */
	static boolean firstCalled = true;
	public enum ExecType {
		CAMERA("camera"),
		CROP("crop");
		
		public String itemCodePrefix;
		ExecType(String itemCode) {
			itemCodePrefix = itemCode;
		}
	}

	public static void sendEvent(Activity activity, ExecType execType) {
		String itemCode = execType.itemCodePrefix + (firstCalled ? "init" : "running");
		NStatHelper.sendEvent(EXEC_AREA_CODE, itemCode, buildGDID(activity));
		firstCalled = false;
	}

	static String buildGDID(Activity activity) {
		ComponentName from = activity.getCallingActivity();
		
		// getCallingActivity is null unless the activity was started for a result, and in that
		// case a fixed placeholder id is sent.
		if (from == null) {
			return "unknwon";
		}
		
		StringBuilder gdid = new StringBuilder(128);
		gdid.append(from.getPackageName()).append('_').append(from.getClassName());
		return gdid.toString();
	}
}
