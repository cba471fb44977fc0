/*
 * Implements the start and stop tracking callbacks of SeekBar.OnSeekBarChangeListener as no-ops,
 * so subclasses only have to supply onProgressChanged.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.widget.SeekBar;

public abstract class OnDefaultSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
