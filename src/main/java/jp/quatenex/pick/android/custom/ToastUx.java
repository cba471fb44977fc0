/*
 * Shows app-wide toasts from static state, so setContext must run before any show call, and the
 * Handler it creates posts to the looper of the calling thread. Every show overload funnels into
 * the four-argument String version, with duration 0 (Toast.LENGTH_SHORT), no icon and centered
 * gravity by default. That version posts work only when available() finds the app in the
 * foreground or visible. The posted task builds a toast with a custom icon-and-message view, shows
 * it and then cancels the previous toast, so only the newest one stays on screen.
 */
package jp.quatenex.pick.android.custom;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.exception.ExceptionDisplayer;

public abstract class ToastUx {
	private static final String LINECAMERA_PACKAGE_NAME = "jp.quatenex.linecamera.android";
	
	private static Context context;
	private static Handler handler;
	private static Toast oldToast = null;

	public static void setContext(Context context) {
		ToastUx.context = context;
		ToastUx.handler = new Handler();
	}

	/**
	 * Uses the fixed exception_temporal_toast string rather than any detail from an exception.
	 */
	public static void showExceptionTemporalError() {
	    show(R.string.exception_temporal_toast);
    }

	/**
	 * A null exception shows nothing; otherwise the text comes from ExceptionDisplayer.
	 */
	public static void showExceptionError(Exception e) {
	    if (e != null) {
	        String message = ExceptionDisplayer.getExceptionMessage(e);
	        show(message);
	    }
	}

	public static void show(int msgResId) {
		show(0, msgResId, Gravity.CENTER, 0);
	}

	public static void show(String message) {
		show(0, message, Gravity.CENTER, 0);
	}

	public static void show(String message, int duration) {
		show(0, message, Gravity.CENTER, duration);
	}

	public static void show(int iconResId, int msgResId) {
		show(iconResId, msgResId, Gravity.CENTER, 0);
	}

	public static void show(int iconResId, String message) {
		show(iconResId, message, Gravity.CENTER, 0);
	}

	/**
	 * The resource is resolved with the static context at call time, before the availability
	 * check.
	 */
	public static void show(int iconResId, int msgResId, int gravity,
			int duration) {
		String message = context.getString(msgResId);
		show(iconResId, message, gravity, duration);
	}

	public static void show(final int iconResId, final String message,
			final int gravity, final int duration) {

		// The toast is built on the handler's thread, not the caller's, so toasts can be requested
		// from background threads once setContext ran on a looper thread.
		if (available()) {
			handler.post(new Runnable() {

				public void run() {
					Toast toast = Toast.makeText(context, message, duration);
					toast.setText(message);

					// If inflation failed, getView returns null and the toast keeps its default
					// view with the plain message.
					View view = getView(iconResId, message);
					if (view != null) {
						toast.setView(view);
					}
					toast.setGravity(gravity, 0, 0);
					toast.show();
					// Cancelling only after the new toast is shown avoids a gap between
					// consecutive messages; oldToast is touched only inside posted tasks.
					if (oldToast != null) {
						oldToast.cancel();
					}
					oldToast = toast;
				}
			});
		}
	}

	/**
	 * An iconResId of 0 means no icon, and the icon view is removed from the layout. Any exception
	 * is printed, and whatever view was inflated so far, possibly null, is returned.
	 */
	private static View getView(int iconResId, String message) {

		View view = null;
		try {
			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.toast_popup, null);

			TextView textView = (TextView) view
					.findViewById(R.id.toast_popup_message);
			textView.setText(message);

			ImageView imageView = (ImageView) view
					.findViewById(R.id.toast_popup_icon);
			if (iconResId != 0) {
				imageView.setImageResource(iconResId);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Only processes whose name contains this app's package name or the constant package name
	 * count. The first such process that is foreground or visible returns true. If matching
	 * processes exist but all are lower importance, for example one at IMPORTANCE_BACKGROUND, ret
	 * ends false. With no matching process at all, ret stays true.
	 */
	private static boolean available() {
		ActivityManager actvityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager
				.getRunningAppProcesses();
		boolean ret = true;

		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			if (procInfo.processName.contains(context.getPackageName())
					|| procInfo.processName.contains(LINECAMERA_PACKAGE_NAME)) {
				ret = procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						|| procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
				if (ret == true)
					break;
			}
		}
		return ret;

	}
}
