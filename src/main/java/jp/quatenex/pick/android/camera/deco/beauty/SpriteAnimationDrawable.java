/*
 * Plays frames cut from a single sprite-sheet bitmap as an AnimationDrawable. The constructor
 * decodes the sheet, splits it into rows × columns equal cells and reads per-cell durations from
 * an int-array resource. It then calls initialize, which adds one FrameDrawable for each cell
 * index from beginPosition to endPosition, counting down when begin is greater than end. Every
 * frame shares the outer bitmap and draws its cell into baseRect at the canvas origin.
 * releaseBitmap recycles the sheet, and after that every frame draws nothing.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public class SpriteAnimationDrawable extends AnimationDrawable {

	private final int BASE_ROWS;
	private final int BASE_COLUMNS;
	private Bitmap baseBitmap;
	private final int FRAME_WIDTH;
	private final int FRAME_HEIGHT;
	private Rect baseRect;
	private boolean forward;
	private int beginPosition;
	private int endPosition;
	int[] durations = new int[0];

	/**
	 * If decoding returns null, the frame size stays 0 × 0. Integer division drops leftover
	 * pixels: a 250-pixel-wide sheet with 4 columns gives 62-pixel frames.
	 */
	public SpriteAnimationDrawable(Context context, int BmpResId, int durationsResId, int rows, int columns, int beginPosition, int endPosition) {
		BASE_ROWS = rows;
		BASE_COLUMNS = columns;
		int baseBitmapWidth = 0;
		int baseBitmapHeight = 0;
		baseBitmap = BitmapFactory.decodeResource(context.getResources(), BmpResId);
		if (baseBitmap != null) {
			baseBitmapWidth = baseBitmap.getWidth();
			baseBitmapHeight = baseBitmap.getHeight();
			baseBitmapWidth = baseBitmapWidth / BASE_COLUMNS;
			baseBitmapHeight = baseBitmapHeight / BASE_ROWS;
		}
		FRAME_WIDTH = baseBitmapWidth;
		FRAME_HEIGHT = baseBitmapHeight;
		baseRect = new Rect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
		this.beginPosition = beginPosition;
		this.endPosition = endPosition;
		// When begin equals end, forward is false, but the reverse loop still adds that one frame.
		forward = beginPosition < endPosition;
		durations = context.getResources().getIntArray(durationsResId);
		initialize();
	}

	/**
	 * addFrame appends, so each further call adds another full run of frames after the existing
	 * ones.
	 */
	public void initialize() {
		if (forward) {
			for (int i = beginPosition; i <= endPosition; i++) {
				// Cells are numbered row by row: with 4 columns, index 6 is column 2, row 1, so
				// the source rect starts at (2 × FRAME_WIDTH, FRAME_HEIGHT).
				int x = i % BASE_COLUMNS;
				int y = i / BASE_COLUMNS;
				int left = x * FRAME_WIDTH;
				int top = y * FRAME_HEIGHT;
				int right = left + FRAME_WIDTH;
				int bottom = top + FRAME_HEIGHT;

				Rect sourceRect = new Rect(left, top, right, bottom);
				FrameDrawable src = new FrameDrawable(sourceRect);
				int duration = 0;
				// Durations are looked up by cell index, not by frame order; an index outside the
				// array gets duration 0.
				if (i >= 0 && i < durations.length)
					duration = durations[i];
				addFrame(src, duration);
			}
		} else {
			// Counts down from beginPosition to endPosition inclusive, using the same cell-to-rect
			// mapping.
			for (int i = beginPosition; endPosition <= i; i--) {
				int x = i % BASE_COLUMNS;
				int y = i / BASE_COLUMNS;
				int left = x * FRAME_WIDTH;
				int top = y * FRAME_HEIGHT;
				int right = left + FRAME_WIDTH;
				int bottom = top + FRAME_HEIGHT;

				Rect sourceRect = new Rect(left, top, right, bottom);
				FrameDrawable src = new FrameDrawable(sourceRect);
				int duration = 0;
				if (i >= 0 && i < durations.length)
					duration = durations[i];
				addFrame(src, duration);
			}
		}
	}

	private class FrameDrawable extends Drawable {

		private Rect sourceRect;

		public FrameDrawable(Rect sourceRect) {
			this.sourceRect = sourceRect;
		}

		@Override
		public void draw(Canvas canvas) {
			// Draws the cell into baseRect, which is fixed at (0, 0, FRAME_WIDTH, FRAME_HEIGHT),
			// not into this drawable's bounds.
			if (baseBitmap != null)
				canvas.drawBitmap(baseBitmap, sourceRect, baseRect, null);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
	}

	public void releaseBitmap() {
		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
	}
}
