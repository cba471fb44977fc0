/*
 * Wraps another seek bar listener and puts two filters in front of it. Snapping pulls user
 * progress within snappingRange of snappingProgress onto that value. Debouncing delivers user
 * changes only after progressChangeDelayMs of quiet. On release, a debounced drag either delivers
 * its final progress at once or, if it moved no more than the tolerance since the last delivery,
 * is set back.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.widget.SeekBar;

/**
 * add snap to  SeekBar.OnSeekBarChangeListener
 */
public class TolerantOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	private final SeekBar.OnSeekBarChangeListener listener;
	private int lastNotifiedProgress = -1;
	/**
	 * Reports the tracked bar's progress at the time it runs, not at posting, and records it as
	 * the last delivered value.
	 */
	private Runnable onProgressChangedRunnable = new Runnable() {

		@Override
		public void run() {
			int progress = currentTrackingSeekBar.getProgress();
			listener.onProgressChanged(currentTrackingSeekBar, progress, true);
			lastNotifiedProgress = progress;
		}

	};
	private SeekBar currentTrackingSeekBar;
	private int progressChangeDelayMs;
	private float stopTrackingTolerant;

	private static final int SNAPPING_NONE = 0;
	private static final int SNAPPING_FIRST = 1;
	private static final int SNAPPING_CONTINUE = 2;
	private int snappingState = SNAPPING_NONE;

	public TolerantOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	private int snappingProgress;
	private int snappingRange;

	/**
	 * A range of 0 or less turns snapping off.
	 */
	public void setSnapping(int snappingProgress, int snappingRange) {
		this.snappingProgress = snappingProgress;
		this.snappingRange = snappingRange;
	}

	/**
	 * set zero to disable
	 */
	public void setProgressChangeDelay(int delayMs) {
		progressChangeDelayMs = delayMs;
	}

	public void setStopTrackingTolerant(float tolerant) {
		stopTrackingTolerant = tolerant;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		lastNotifiedProgress = seekBar.getProgress();
		listener.onStartTrackingTouch(seekBar);
		currentTrackingSeekBar = seekBar;
		snappingState = SNAPPING_NONE;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Take target 50 and range 5. A user move to 48 arms SNAPPING_FIRST and calls
		// setProgress(50), and that call's own callback is passed on as a user change. Later user
		// moves inside the range snap again, but their callbacks are dropped. Leaving the range
		// resets the state.
		if (snappingRange > 0) {
			if (snappingState == SNAPPING_FIRST) {
				snappingState = SNAPPING_CONTINUE;
				fromUser = true; // continue snapping inside interval by
									// returning true always
			} else if (Math.abs(progress - snappingProgress) < snappingRange) {
				if (fromUser) {
					if (snappingState == SNAPPING_NONE) {
						snappingState = SNAPPING_FIRST;
					}

					if (progress != snappingProgress) {
						seekBar.setProgress(snappingProgress);
						return;
					}

					snappingState = SNAPPING_CONTINUE; // progress changed by
														// setProgress() is not
														// processed
				} else {
					if (snappingState == SNAPPING_CONTINUE) {
						// ignore snapped progress
						return;
					}
				}
			} else {
				snappingState = SNAPPING_NONE;
			}
		}

		handleOnProgressChanged(seekBar, progress, fromUser);
	}

	/**
	 * delays user changes when a delay is set, otherwise notifies at once
	 */
	private void handleOnProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && progressChangeDelayMs > 0) {
			if (currentTrackingSeekBar == null) {
				currentTrackingSeekBar = seekBar;
			}
			// Each change replaces the pending delivery, so only the last one within the delay is
			// reported.
			currentTrackingSeekBar.removeCallbacks(onProgressChangedRunnable);
			currentTrackingSeekBar.postDelayed(onProgressChangedRunnable,
					progressChangeDelayMs);
			return;
		}

		listener.onProgressChanged(seekBar, progress, fromUser);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		snappingState = SNAPPING_NONE;

		if (progressChangeDelayMs > 0) {
			// The tolerance is (int)(max × tolerant): with max 100 and 0.02 it is 2. A release 2
			// away from the last delivered progress restores that progress, while a release 3 away
			// is delivered at once.
			currentTrackingSeekBar.removeCallbacks(onProgressChangedRunnable);

			// check tolerance
			if (Math.abs(lastNotifiedProgress - seekBar.getProgress()) > (int) (seekBar
					.getMax() * stopTrackingTolerant)) {
				onProgressChangedRunnable.run();
			} else {
				// change too small, restore last notified progress
				seekBar.setProgress(lastNotifiedProgress);
			}
		}

		currentTrackingSeekBar = null;
		listener.onStopTrackingTouch(seekBar);
	}

}
