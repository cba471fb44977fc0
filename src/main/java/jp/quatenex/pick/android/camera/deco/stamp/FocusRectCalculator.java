/*
 * Computes rectangles around a stamp centred at itemPos. getRect gives its scaled bounds, and
 * getLimitedRect gives a minimum-size box built from the stamp_scale_down_limit dimension. The
 * Scaled variants map either result through the screen matrix, and getBiggerRect picks between two
 * rectangles. scaleDownLimitSize is a static cache filled on first use, with 0 meaning not yet
 * loaded.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.deco.model.Size;

public class FocusRectCalculator {

	private static float scaleDownLimitSize = 0;

	/**
	 * Example: position (100,100), size 40x20 and scale (2,1) give (60,90,140,110). A negative
	 * scale swaps the edges, e.g. left > right.
	 */
	public static RectF getRect(PointF itemPos, Size originalSize, PointF scale) {
		float left = itemPos.x - originalSize.width * scale.x / 2f;
		float top = itemPos.y - originalSize.height * scale.y / 2f;
		float right = itemPos.x + originalSize.width * scale.x / 2f;
		float bottom = itemPos.y + originalSize.height * scale.y / 2f;

		return new RectF(left, top, right, bottom);
	}

	public static RectF getScaledRect(PointF itemPos, Size originalSize, PointF scale, Matrix screenScaleMatrix) {
		RectF rect = getRect(itemPos, originalSize, scale);
		if (screenScaleMatrix != null) {
			// A fresh copy is mapped, leaving the caller's matrix unchanged. mapRect stores the
			// bounds of the mapped corners, so a flipped rectangle comes out ordered.
			Matrix reverseMatrix = new Matrix();
			reverseMatrix.postConcat(screenScaleMatrix);
			reverseMatrix.mapRect(rect);
		}
		return rect;
	}

	public static RectF getLimitedRect(Context context, PointF itemPos, Size originalSize, PointF scale,
			Matrix screenScaleMatrix) {
		float[] scaleLimitSize = getScaleDownLimitSize(context, itemPos, originalSize, scale, screenScaleMatrix);

		float left = itemPos.x - scaleLimitSize[0] / 2f;
		float top = itemPos.y - scaleLimitSize[1] / 2f;
		float right = itemPos.x + scaleLimitSize[0] / 2f;
		float bottom = itemPos.y + scaleLimitSize[1] / 2f;

		// Swapping edges for a negative scale keeps the same flip orientation that getRect
		// produces.
		if (scale.x < 0) {
			float temp = left;
			left = right;
			right = temp;
		}

		if (scale.y < 0) {
			float temp = top;
			top = bottom;
			bottom = temp;
		}

		return new RectF(left, top, right, bottom);
	}

	public static RectF getScaledLimitedRect(Context context, PointF itemPos, Size originalSize, PointF scale,
			Matrix screenScaleMatrix) {
		RectF rect = getLimitedRect(context, itemPos, originalSize, scale, screenScaleMatrix);
		if (screenScaleMatrix != null) {
			Matrix reverseMatrix = new Matrix();
			reverseMatrix.postConcat(screenScaleMatrix);
			reverseMatrix.mapRect(rect);
		}

		return rect;
	}

	/**
	 * Sizes are compared in screen pixels and returned in unscaled units. Example: limit 100 and a
	 * current 300x60 differ by more than 10, so the width becomes 300+(100-60) = 340 while the
	 * height stays 100; with screen scale 2 the result is 170x50. Near-square stamps get limit x
	 * limit.
	 */
	private static float[] getScaleDownLimitSize(Context context, PointF itemPos, Size originalSize, PointF scale, Matrix screenScaleMatrix) {
		if (scaleDownLimitSize == 0) {
			scaleDownLimitSize = context.getResources().getDimensionPixelSize(R.dimen.stamp_scale_down_limit);
		}

		float[] scaleLimitSize = new float[] { scaleDownLimitSize, scaleDownLimitSize };

		RectF currentRect = getScaledRect(itemPos, originalSize, scale, screenScaleMatrix);

		float currentWidth = currentRect.width();
		float currentHeight = currentRect.height();

		boolean overThresHold = false;
		if (Math.abs(currentWidth - currentHeight) > 10) {
			overThresHold = true;
		}

		if (currentWidth > currentHeight && overThresHold) {
			float padding = scaleDownLimitSize - currentHeight;
			scaleLimitSize[0] = currentWidth + padding;
		} else if (currentWidth < currentHeight && overThresHold) {
			float padding = scaleDownLimitSize - currentWidth;
			scaleLimitSize[1] = currentHeight + padding;
		}

		if (screenScaleMatrix != null) {
			float screenScale = getScreenScale(screenScaleMatrix);
			scaleLimitSize[0] /= screenScale;
			scaleLimitSize[1] /= screenScale;
		}

		return scaleLimitSize;
	}

	private static float getScreenScale(Matrix screenScaleMatrix) {
		float[] f = new float[9];
		screenScaleMatrix.getValues(f);

		// Only the x scale entry is read, and it divides both axes.
		return f[Matrix.MSCALE_X];
	}

	/**
	 * rect1 is kept only if it is at least as large on both axes; otherwise rect2 is returned,
	 * even when rect2 is smaller on one axis.
	 */
	public static RectF getBiggerRect(RectF rect1, RectF rect2) {
		if (rect1.width() >= rect2.width() && rect1.height() >= rect2.height()) {
			return rect1;
		}
		return rect2;
	}
}
