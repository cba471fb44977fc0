package jp.quatenex.gallery.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import jp.quatenex.android.common.container.BeanContainerImpl;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The device the gallery tests run on, and waiting for the gallery's background loads. */
public class GalleryTestSupport {

	/**
	 * A fresh gallery in this test's application (the gallery's statics and the beans it registers
	 * only once otherwise outlive a test) on a device with free internal storage, where this app's
	 * process runs in the foreground (Robolectric reports no storage and no processes by default).
	 */
	public static void setUpDevice() {
		// Cleared before init, so init registers them again for this test's application.
		BeanContainerImpl.instance().clearBean(GalleryConstFields.KEY_SELECTED_ITEMS);
		BeanContainerImpl.instance().clearBean(Toast.class);
		GalleryApplication.init(RuntimeEnvironment.getApplication());
		// Every block is free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = RuntimeEnvironment.getApplication().getPackageName();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
	}

	/** Runs the main looper until the condition holds (or five seconds pass). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// On timeout this returns without failing, so the caller's next assertion reports the
		// failure.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call() || System.currentTimeMillis() > end) {
				return;
			}
			// Gives background loads time to progress between two runs of the looper.
			Thread.sleep(10);
		}
	}
}
