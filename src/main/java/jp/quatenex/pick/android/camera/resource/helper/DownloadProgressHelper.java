package jp.quatenex.pick.android.camera.resource.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows download progress (0..100) as the width of a bar laid over its base view.
 */
public class DownloadProgressHelper {

	public static void updateProgressUI(Activity activity, int progress, View progressBaseView, View progressBar) {
		if (activity.isFinishing()) {
			return;
		}
		// Out-of-range progress is clamped: 150 shows a full bar and -5 an empty one.
		int percent = Math.max(0, Math.min(100, progress));
		ViewGroup.LayoutParams params = progressBar.getLayoutParams();
		// A base 300 px wide at 40 gives a 120 px bar. Multiplying before dividing keeps integer
		// precision.
		params.width = progressBaseView.getWidth() * percent / 100;
		progressBar.setLayoutParams(params);
	}
}
