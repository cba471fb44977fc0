package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsSeekBar;
import android.widget.SeekBar;

import java.lang.reflect.Field;

/**
 * Base SeekBar of the app's seek bars (PopupSeekBar, LevelSeekBar, GradientSeekBar).
 */
public class SeekBarCompat extends SeekBar {

    public SeekBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the amount AbsSeekBar adds to the progress computed from a touch (its field
     * mTouchProgressOffset, which has no public setter); 0.5 rounds a touch to the nearest step.
     * Left unchanged on a platform without that field.
     */
    protected static void setSeekBarTouchProgressOffset(SeekBar seekBar, float offset) {
        try {
            Field field = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
            field.setAccessible(true);
            field.setFloat(seekBar, offset);
        } catch (ReflectiveOperationException e) {
            // the platform computes touch progress without an offset
        } catch (RuntimeException e) {
            // the field can't be made accessible here
        }
    }
}
