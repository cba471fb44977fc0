/*
 * Seek bar that paints up to three caller-supplied layers, each stretched to the full view size,
 * beneath the standard progress and thumb drawing. setCustomDrawable replaces all three at once
 * and requests a redraw; null layers are skipped.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import jp.quatenex.pick.android.camera.common.widget.SeekBarCompat;

public class GradientSeekBar extends SeekBarCompat {

	private Drawable bottomBgDrawable;
	private GradientDrawable gradientDrawable;
	private Drawable topBgDrawable;

	public GradientSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomDrawable(Drawable bottomBgDraw, GradientDrawable gradientDraw, Drawable topBgDraw) {
		bottomBgDrawable = bottomBgDraw;
		gradientDrawable = gradientDraw;
		topBgDrawable = topBgDraw;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		// Layers go bottom, gradient, top, all before super.onDraw, so the thumb ends up above
		// them.
		if (bottomBgDrawable != null) {
			bottomBgDrawable.setBounds(0, 0, getWidth(), getHeight());
			bottomBgDrawable.draw(canvas);
		}

		if (gradientDrawable != null) {
			gradientDrawable.setBounds(0, 0, getWidth(), getHeight());
			gradientDrawable.draw(canvas);
		}

		if (topBgDrawable != null) {
			topBgDrawable.setBounds(0, 0, getWidth(), getHeight());
			topBgDrawable.draw(canvas);

		}

		super.onDraw(canvas);
	}
}
