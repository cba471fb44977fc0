package jp.quatenex.common.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that tells where its thumb is, so a value label can be placed over it.
 */
public class SeekBarEx extends SeekBar {

	public SeekBarEx(Context context) {
		super(context);
	}

	public SeekBarEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The x of the thumb's centre, in this view's coordinates. */
	public int getThumbLocationInView() {
		int available = getWidth() - getPaddingLeft() - getPaddingRight();
		int max = getMax();
		float scale = max > 0 ? (float) getProgress() / max : 0f;
		Drawable thumb = getThumb();
		if (thumb != null && !thumb.getBounds().isEmpty()) {
			return getPaddingLeft() - getThumbOffset() + thumb.getBounds().centerX();
		}
		return getPaddingLeft() + (int) (available * scale);
	}
}
