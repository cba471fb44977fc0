package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Base SeekBar of the app's seek bars (PopupSeekBar, LevelSeekBar, GradientSeekBar).
 */
public class SeekBarCompat extends SeekBar {

    public SeekBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
