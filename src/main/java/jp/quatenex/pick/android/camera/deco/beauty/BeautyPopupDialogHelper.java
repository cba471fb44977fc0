/*
 * Supports a Dialog with timed dismissal and frame animations. dismissRunnable closes the dialog
 * and clears BeautyTooltipController's shared popup-showing flag; dismissDelayed posts it on a
 * view and cancelDismissDelayed withdraws it.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;

public class BeautyPopupDialogHelper {
	Dialog dialog;
	
	public Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dialog.dismiss();
			
			// Dialog 가 dismiss 되었음. BeautyTooltipController 에 그 내용 전달
			BeautyTooltipController.setPopupShowing(false);
		}
	};

	public BeautyPopupDialogHelper(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Sums the per-frame durations; for example, three frames of 100 ms give 300. An animation
	 * with no frames gives 0.
	 */
	public int getDuration(AnimationDrawable animationDrawable) {
		int duration = 0;
		for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
			duration += animationDrawable.getDuration(i);
		}
		return duration;
	}

	public void releaseAnimationDrawable(AnimationDrawable animationDrawable) {
		// Only below API level 11 is the animation stopped and rewound to frame 0; on newer levels
		// this method does nothing.
		if (Build.VERSION.SDK_INT < 11) {
			if (animationDrawable != null) {
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
				}
				animationDrawable.selectDrawable(0);
			}
		}
	}
	
	public void dismissDelayed(View view, int delayed) {
		if (view != null) {
			// Removing the runnable before posting keeps at most one pending dismissal per view,
			// so a repeated call restarts the delay instead of stacking.
			view.removeCallbacks(dismissRunnable);
			view.postDelayed(dismissRunnable, delayed);
		}
	}
	
	public void cancelDismissDelayed(View view) {
		if (view != null) {
			view.removeCallbacks(dismissRunnable);
		}
	}
}
