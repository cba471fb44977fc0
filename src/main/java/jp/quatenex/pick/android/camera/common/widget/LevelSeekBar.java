/*
 * SeekBar that sets its thumb drawable's level to the current progress on every change. Any
 * listener a caller installs is wrapped, so the caller still gets its callbacks. The constructor
 * installs a null listener so the level update also runs when no caller listener is ever set.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that sets the level of its thumb drawable to the current progress.
 */
public class LevelSeekBar extends SeekBarCompat {
    
    private Drawable thumb;

    public LevelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setSeekBarTouchProgressOffset(this, 0.5f);
        // Passing null still installs the wrapper, so thumb levels update without a client
        // listener.
        setOnSeekBarChangeListener(null);
    }
    
    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener) {
        SeekBar.OnSeekBarChangeListener newListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(seekBar);
                }
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(seekBar, progress, fromUser);
                }
                // The level is set after the client callback runs, on the drawable that setThumb
                // last stored.
                thumb.setLevel(progress);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(seekBar);
                }
            }
        };
        super.setOnSeekBarChangeListener(newListener);
    }
    
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // The reference is kept because the wrapping listener needs it to update the level.
        this.thumb = thumb;
    }
}
