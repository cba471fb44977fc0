package jp.quatenex.gallery.android;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until the gallery's background loads have delivered (or a few seconds pass). */
public class GalleryTestSupport {

	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call() || System.currentTimeMillis() > end) {
				return;
			}
			Thread.sleep(10);
		}
	}
}
