/*
 * Decides whether rotatable widgets should animate. They always animate when the orientation type
 * forces landscape. Otherwise they follow the system auto-rotate setting, which is read lazily and
 * cached until setNeedToRefresh.
 */
package jp.quatenex.pick.android.camera.shooting.helper;

import android.content.Context;
import android.provider.Settings;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;

public class RotatableAnimationHelper {
	static boolean needToRefresh = true;
	static boolean isScreenAutoRotated = true;
	protected static final LogObject LOG = new LogObject("njapp");
	
	static Context context;
	
	public static void setNeedToRefresh(){
		RotatableAnimationHelper.needToRefresh = true;
	}
	
	public static boolean needToAnimateRotatable() {
		OrientationType type = OrientationType.getType();
		if (type.isForceLandscape()) {
			return true;
		}
		refreshIfNeedToRefresh();
		return isScreenAutoRotated;
	}

	public static void setContext(Context context) {
		RotatableAnimationHelper.context = context;
	}

	private static void refreshIfNeedToRefresh() {
		// setContext must have run before the first refresh. If the setting is missing, the
		// previous value (initially true) is kept, with no retry until setNeedToRefresh.
		if (needToRefresh) {
			needToRefresh = false;
			try {
				isScreenAutoRotated = (Settings.System.getInt(context.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION) != 0);
			} catch (Settings.SettingNotFoundException e) {
				LOG.warn(e);
			}
		}
	}
}
