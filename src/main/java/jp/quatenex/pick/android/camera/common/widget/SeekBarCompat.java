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
     * Sets how far (in thumb widths, e.g. 0.5 = centre) the touch point is shifted before it is
     * turned into progress; the platform keeps this in AbsSeekBar's hidden mTouchProgressOffset.
     */
    public static void setSeekBarTouchProgressOffset(SeekBar seekBar, float offset) {
        try {
            // getDeclaredField is called on AbsSeekBar because the field is declared there, not on
            // SeekBar, and getField would only find public fields.
            Field field = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
            // The field isn't public, so access must be opened before setFloat.
            field.setAccessible(true);
            field.setFloat(seekBar, offset);
        } catch (Exception e) {
            // Platforms without the field keep their default offset.
        }
    }
}
