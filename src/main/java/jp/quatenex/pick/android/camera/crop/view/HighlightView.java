/*
 * Wraps a host View and the HighlightStrategy chosen in setup: a shape strategy for shape crops, a
 * normal strategy otherwise. The existing strategy is reused when the crop kind stays the same.
 * Most methods forward to that strategy and invalidate the host when visible state may have
 * changed. The strategy stays null until setup runs, and only isAvailable guards against that, so
 * setup must come before the other calls. getCropRect converts the strategy's float rect to
 * integers and makes sure neither side ends up empty.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import jp.quatenex.pick.android.camera.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropPathItem;
import jp.quatenex.pick.android.common.helper.ViewHelper;

public class HighlightView {
	// GROW_NONE : not move point.
	// GROW_TOP_EDGE , GROW_BOTTOM_EDGE : only y direction move
	// GROW_LEFT_EDGE , GROW_RIGHT_EDGE : only x direction move
	// GROW_LEFT_TOP_EDGE , GROW_RIGHT_TOP_EDGE , GROW_LEFT_BOTTOM_EDGE
	// ,GROW_RIGHT_BOTTOM_EDGE : move left upper or right upper or left bottom
	// or right lower
	// GROW_AND_ROTATE : grow and rotate
	// MOVE : move
	public static final int GROW_NONE = (1 << 0);
	public static final int GROW_LEFT_EDGE = (1 << 1);
	public static final int GROW_TOP_EDGE = (1 << 2);
	public static final int GROW_RIGHT_EDGE = (1 << 3);
	public static final int GROW_BOTTOM_EDGE = (1 << 4);
	/**
	 * Every hit-region constant is a separate single bit, from GROW_NONE = 1 up to
	 * GROW_RIGHT_BOTTOM_EDGE = 1 << 10 = 1024 (MOVE = 32, GROW_AND_ROTATE = 64), so the flags can
	 * be combined and tested with bitwise operators.
	 */
	public static final int MOVE = GROW_BOTTOM_EDGE << 1;
	public static final int GROW_AND_ROTATE = MOVE << 1;
	public static final int GROW_LEFT_TOP_EDGE = GROW_AND_ROTATE << 1;
	public static final int GROW_RIGHT_TOP_EDGE = GROW_LEFT_TOP_EDGE << 1;
	public static final int GROW_LEFT_BOTTOM_EDGE = GROW_RIGHT_TOP_EDGE << 1;
	public static final int GROW_RIGHT_BOTTOM_EDGE = GROW_LEFT_BOTTOM_EDGE << 1;
	public static final int FOCUS_PAINT_COLOR = 0xb223282f;

	public static final float BUTTON_TOUCH_HYSTERESIS = 50f;

	enum ModifyMode {
		None,
		Move,
		Grow,
		GrowLeft,
		GrowTop,
		GrowRight,
		GrowBottom,
		GrowAndRotate;

		/**
		 * True for every value except None and Move.
		 */
		public boolean isGrowMode() {
			return this == Grow || this == GrowLeft || this == GrowTop || this == GrowRight || this == GrowBottom
					|| this == GrowAndRotate;
		}
	}

	/**
	 * The host view. Its drawing rect, height, invalidate and getContext are all used here.
	 */
	View context;

	private HighlightStrategy highlightStrategy;

	/**
	 * Calls ViewHelper.setLayerTypeToSoftware on the host before storing it.
	 */
	public HighlightView(View context) {

		ViewHelper.setLayerTypeToSoftware(context);

		this.context = context;
	}

	/**
	 * Allocates a fresh Rect on each draw and fills it with the host's visible drawing rect, which
	 * View.getDrawingRect offsets by the current scroll position.
	 */
	protected void draw(Canvas canvas) {
		Rect viewDrawingRect = new Rect();
		context.getDrawingRect(viewDrawingRect);

		highlightStrategy.draw(canvas, viewDrawingRect);
	}

	public ModifyMode getMode() {
		return highlightStrategy.getMode();
	}

	/**
	 * The showButtons flag is passed to the strategy's isTouchDown parameter.
	 */
	public void setMode(ModifyMode mode, boolean showButtons) {
		highlightStrategy.setMode(mode, showButtons);
		context.invalidate();
	}

	/** get focus areas **/
	public int getHit(float x, float y) {
		return highlightStrategy.getHit(x, y);
	}

	/**
	 * A drag whose dy is larger than the host's height is dropped without reaching the strategy.
	 */
	void handleMotion(int motionEdge, float dx, float dy, float screenX, float screenY) {
		if (dy > context.getHeight()) {
			return; // do not handle mode if user drag finger over window that
					// have button.
		}
		boolean handled = highlightStrategy.handleMotion(motionEdge, dx, dy, screenX, screenY);

		if (handled) {
			context.invalidate();
		}
	}

	public void initDrawMatrix() {
		highlightStrategy.initDrawMatrix();
	}

	public void clearCompensation() {
		highlightStrategy.clearCompensation();
	}

	public boolean isHorizontalFlip() {
		return highlightStrategy.isHorizontalFlip();
	}

	public boolean isVerticalFlip() {
		return highlightStrategy.isVerticalFlip();
	}

	public void initFlipFlag() {
		highlightStrategy.initFlipFlag();
	}

	/**
	 * main matrix set.
	 * 
	 * @param m
	 */
	public void setMainMatrix(Matrix m) {
		highlightStrategy.setMainMatrix(m);
	}

	public boolean contains(float x, float y) {
		return highlightStrategy.contains(x, y);
	}

	public float getRotateDegrees() {
		return highlightStrategy.getRotateDegrees();
	}

	/**
	 * The int casts truncate the float edges, which can collapse a side. For example, left 10.7
	 * and right 10.9 both become 10, giving width 0. The branches below then widen it to 9..11, so
	 * the returned rect always has a non-zero width and height.
	 */
	public Rect getCropRect() {
		RectF result = highlightStrategy.getCropRect();

		Rect cropRect = new Rect((int) result.left, (int) result.top, (int) result.right, (int) result.bottom);

		// Workarround
		if (cropRect.width() == 0) {
			cropRect.left--;
			cropRect.right++;
		}

		if (cropRect.height() == 0) {
			cropRect.top--;
			cropRect.bottom++;
		}
		return cropRect;
	}

	public void setDisplayInfo(ShapeCropDisplayInfo displayInfo) {
		highlightStrategy.setDisplayInfo(displayInfo);
		context.invalidate();
	}

	public ShapeCropDisplayInfo getDisplayInfo(Matrix imageMatrix, Matrix suppMatrix) {
		return highlightStrategy.getDisplayInfo(imageMatrix, suppMatrix);
	}

	public boolean isPreviewMode() {
		return highlightStrategy.isPreviewMode();
	}

	public void startPreviewMode() {
		highlightStrategy.startPreviewMode();
		context.invalidate();
	}

	public void endPreviewMode() {
		highlightStrategy.endPreviewMode();
		context.invalidate();
	}

	public void invalidate() {
		highlightStrategy.invalidate();
	}

	/**
	 * isShapeCrop only picks the implementation and is not passed on. A strategy of the matching
	 * kind is kept with its current state, while switching kinds replaces it with a new one before
	 * setup runs.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, int aspectX, int aspectY, boolean isShapeCrop,
			boolean maintainRatio, float previewRatio) {

		if (highlightStrategy == null) {
			if (isShapeCrop == true) {
				highlightStrategy = new HighlightShapeStrategy(context.getContext());
			} else {
				highlightStrategy = new HighlightNormalStrategy(context.getContext());
			}

		} else {
			if (isShapeCrop == true) {
				if (highlightStrategy instanceof HighlightShapeStrategy) {
					// do nothing
				} else {
					highlightStrategy = new HighlightShapeStrategy(context.getContext());
				}
			} else {
				if (highlightStrategy instanceof HighlightNormalStrategy) {
					// do nothing
				} else {
					highlightStrategy = new HighlightNormalStrategy(context.getContext());
				}
			}

		}
		highlightStrategy.setup(m, imageRect, cropRect, aspectX, aspectY, maintainRatio, previewRatio);
	}

	/**
	 * The only method here that tolerates setup not having run yet.
	 */
	public boolean isAvailable() {
		if (highlightStrategy == null) {
			return false;
		} else {
			return highlightStrategy.isAvailable();
		}
	}

	/**
	 * Needs setup to have run first, since highlightStrategy is used without a null check.
	 */
	public void setShapePathItem(ShapeCropPathItem pathItem) {
		highlightStrategy.setPathItem(pathItem);
		context.invalidate();
	}

}
