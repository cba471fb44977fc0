/*
 * Fills the start- and stop-tracking callbacks with no-ops so subclasses only implement
 * onProgressChanged.
 */
package jp.quatenex.pick.android.common.helper;

import android.widget.SeekBar;

public abstract class OnDefaultSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }
}
