/*
 * Presets the tolerant listener for popup seek bars: user changes arrive after 100 ms of quiet,
 * and a release within 2% of max is undone.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.widget.SeekBar;

/**
 * provide progresschangedelay 100ms stoptrackingtolerant 2% 
 *
 */
public abstract class TolerantOnPopupSeekBarChangeListener extends
		TolerantOnSeekBarChangeListener implements PopupSeekBar.OnPopupViewListener {

	public TolerantOnPopupSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		super(listener);

		setProgressChangeDelay(100);
		setStopTrackingTolerant(0.02f);
	}

}
