/*
 * Tracks which one-finger transform is active, forwards drag deltas to the focused StampObject,
 * and owns a full-size overlay view that draws the handle circles. The expected order is activate,
 * then oneFingerTransform calls, then deactivate, which reports the active type's code through
 * DecoNStatHelper before resetting to NONE. Scale changes reach the overlay only after
 * initHandlerView has created it; before that they are ignored.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.camera.R;

/**
 * One-finger transform of the focused stamp through its handles: the right-top handle scales and
 * rotates, the left handle stretches horizontally, the bottom handle vertically.
 */
public class StampTransformHandler {
	public static enum RotateHandlerType {
		RIGHT_TOP,
		LEFT_TOP,
		LEFT_BOTTOM,
		RIGHT_BOTTOM,
	}

	public static enum OneFingerTransformType {
		NONE(""),
		SCALE_AND_ROTATE("onefingerrotate"),
		HORIZONTAL_TRANSFORM("horizontal"),
		VERTICAL_TRANSFORM("vertical");

		/**
		 * Item code sent with the statistics event on deactivate; NONE carries an empty code.
		 */
		final String nStatItemCode;

		OneFingerTransformType(String nStatItemCode) {
			this.nStatItemCode = nStatItemCode;
		}
	}

	public StampHandler stampHandler;

	private ViewGroup parentLayout;

	/**
	 * While this is NONE, oneFingerTransform does nothing.
	 */
	private OneFingerTransformType transformType = OneFingerTransformType.NONE;

	public StampTransformHandler(ViewGroup parentLayout) {
		this.parentLayout = parentLayout;
	}

	/**
	 * Adds the handle view over the stamps of the parent layout (once).
	 */
	public void initHandlerView(ViewGroup parentLayout) {
		// A null argument keeps the current layout. The overlay is added only on the first call,
		// so a later layout is stored in the field but never receives the overlay.
		if (parentLayout != null) {
			this.parentLayout = parentLayout;
		}
		if (stampHandler == null) {
			stampHandler = new StampHandler(this.parentLayout.getContext());
			this.parentLayout.addView(stampHandler, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void activate(OneFingerTransformType transformType) {
		this.transformType = transformType;
	}

	public boolean isActivate() {
		return transformType != OneFingerTransformType.NONE;
	}

	public void deactivate(DecoModel decoModel, StampObject focusedStamp, String areaCode) {
		if (focusedStamp != null && decoModel != null) {
			// Must run before the reset below, because it reports the type that is still active.
			DecoNStatHelper.sendEvent(decoModel, areaCode, transformType.nStatItemCode);
		}
		transformType = OneFingerTransformType.NONE;
	}

	/**
	 * distanceX/distanceY are scroll-style deltas (previous minus current position).
	 */
	public void oneFingerTransform(StampController stampController, StampObject focusedStamp, Point currCoord, float distanceX, float distanceY) {
		if (focusedStamp == null) {
			return;
		}
		switch (transformType) {
		case SCALE_AND_ROTATE:
			focusedStamp.scaleAndRotate(currCoord, distanceX, distanceY);
			break;
		case HORIZONTAL_TRANSFORM:
			focusedStamp.horizontalTransform(distanceX, distanceY);
			break;
		case VERTICAL_TRANSFORM:
			focusedStamp.verticalTransform(distanceX, distanceY);
			break;
		default:
			break;
		}
	}

	public void applyScale(Matrix scaleMatrix) {
		if (stampHandler != null) {
			stampHandler.applyScale(scaleMatrix);
		}
	}

	public void resetScale() {
		if (stampHandler != null) {
			// An identity matrix makes handles draw at their stored coordinates.
			stampHandler.applyScale(new Matrix());
		}
	}

	/**
	 * RIGHT_BOTTOM is also the default; e.g. rect (10,20,110,70) with RIGHT_TOP gives (110,20).
	 */
	public static PointF getRotateHandlerPoint(RectF rect, RotateHandlerType rotateHandlerType) {
		PointF resultPos;
		
		switch (rotateHandlerType) {
		case RIGHT_TOP:
			resultPos = new PointF(rect.right, rect.top);
			break;
		case LEFT_TOP:
			resultPos = new PointF(rect.left, rect.top);
			break;
		case LEFT_BOTTOM:
			resultPos = new PointF(rect.left, rect.bottom);
			break;
		case RIGHT_BOTTOM:
		default:
			resultPos = new PointF(rect.right, rect.bottom);
		}
		
		return resultPos;
	}

	/**
	 * The handles of the focused stamp, drawn at the points the stamp gives (before the screen
	 * scale, which is applied here).
	 */
	public static class StampHandler extends View {
		/**
		 * Handle points are kept unscaled; screenScaleMatrix maps them only at draw time.
		 */
		private final PointF scaleRotatePoint = new PointF();
		private final PointF horizontalPoint = new PointF();
		private final PointF verticalPoint = new PointF();
		private final Matrix screenScaleMatrix = new Matrix();
		private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Half of the stamp_handle_size dimension, in pixels.
		 */
		private final float radius;
		private boolean visible;
		private boolean showLeft;
		private boolean showBottom;
		private boolean showDiagonal;

		public StampHandler(Context context) {
			super(context);
			radius = context.getResources().getDimensionPixelSize(R.dimen.stamp_handle_size) / 2f;
			fillPaint.setColor(Color.WHITE);
			linePaint.setColor(Color.DKGRAY);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2f);
		}

		/**
		 * A handle is drawn only when visible and its own flag are both true: diagonal for the
		 * scale and rotate point, left for the horizontal one, bottom for the vertical one.
		 */
		public void setHandlerVisibility(boolean visible, boolean useLeftHandler, boolean useBottomHandler, boolean useDiagonalHandler) {
			this.visible = visible;
			this.showLeft = useLeftHandler;
			this.showBottom = useBottomHandler;
			this.showDiagonal = useDiagonalHandler;
			setVisibility(visible ? View.VISIBLE : View.GONE);
			invalidate();
		}

		public void setHandlerPosition(PointF scaleAndRotate, PointF horizontal, PointF vertical, float angle) {
			// set copies the coordinates, so callers may reuse their PointF objects.
			scaleRotatePoint.set(scaleAndRotate);
			horizontalPoint.set(horizontal);
			verticalPoint.set(vertical);
			invalidate();
		}

		void applyScale(Matrix matrix) {
			screenScaleMatrix.set(matrix);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (!visible) {
				return;
			}
			if (showDiagonal) {
				drawHandle(canvas, scaleRotatePoint);
			}
			if (showLeft) {
				drawHandle(canvas, horizontalPoint);
			}
			if (showBottom) {
				drawHandle(canvas, verticalPoint);
			}
		}

		/**
		 * Maps the point through the screen matrix, then draws a white disc and a 2 px dark grey
		 * ring of the same radius.
		 */
		private void drawHandle(Canvas canvas, PointF point) {
			float[] pts = { point.x, point.y };
			screenScaleMatrix.mapPoints(pts);
			canvas.drawCircle(pts[0], pts[1], radius, fillPaint);
			canvas.drawCircle(pts[0], pts[1], radius, linePaint);
		}
	}
}
