/*
 * Keeps a crop rectangle in image coordinates (cropRect), maps it through mainMatrix into an
 * on-screen drawRect, and uses drawMatrix to rotate that rectangle on screen by absRotateAngle
 * about its center. getHit sorts a touch into a handle code, and handleMotion sends each code to
 * moving, symmetric growing or rotate-and-zoom. Each of these rewrites cropRect and then
 * recomputes drawRect with computeLayout. The tick logic uses TickHelper, tickCropRect and the
 * stopZoomDist fields to hold size and angle near the starting rectangle or near right angles.
 * draw dims everything outside the shape, then paints the outline, dotted bounds and handle
 * drawables. mainMatrix, cropRect and imageRect are first assigned in setup, so isAvailable stays
 * false until setup has run.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.DottedRectDrawer;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropPathItem;
import jp.quatenex.pick.android.camera.deco.helper.SnapHelper;
import jp.quatenex.pick.android.camera.deco.helper.TickHelper;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.stamp.FocusRectCalculator;
import jp.quatenex.pick.android.camera.deco.stamp.StampTransformHandler;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.TouchHelper;

public class HighlightShapeStrategy implements HighlightStrategy {
	private static final int LONG_CLICK_PAINT_COLOR = 0xFF3D4650;
	/**
	 * Side length in pixels of the offscreen mask bitmap used by drawShapeBitmap; the mask is then
	 * scaled into drawRect.
	 */
	private static final int SHAPE_BITMAP_SIZE = 320;

	private Context context;
	private HighlightView.ModifyMode modifyMode = HighlightView.ModifyMode.None;

	private Matrix mainMatrix;
	/**
	 * Holds the same RectF object that was passed to setup, not a copy, so every edit here also
	 * changes the caller's rectangle.
	 */
	private RectF cropRect;
	private Rect drawRect;
	/**
	 * Snapshot of cropRect taken in setup; it is the reference size and aspect ratio that zoom and
	 * grow snap back to.
	 */
	private RectF tickCropRect;
	private RectF imageRect;
	/**
	 * Reassigned as a side effect of every computeLayout call; it is passed with drawRect to
	 * FocusRectCalculator.getBiggerRect for hit testing and handle placement.
	 */
	private RectF limitedRect;
	/**
	 * Screen-space rotation of drawRect about its own center; invalidate and moveShapeCropRect
	 * rebuild it, and the rotation code adds to it.
	 */
	private Matrix drawMatrix = new Matrix();

	private Drawable resizeDrawableRatioWidth;
	private Drawable resizeDrawableRatioWidthTab;
	private Drawable resizeDrawableRatioHeight;
	private Drawable resizeDrawableRatioHeightTab;
	private Drawable rotateDrawable;
	private Drawable rotateDrawableTab;

	private Paint shapePaint;
	private DottedRectDrawer dottedRectDrawer;
	private boolean tickMode = false;
	private float prevRotateAngle = 0f;
	/**
	 * Accumulated rotation in degrees; getRotateDegrees reduces it modulo 360.
	 */
	private float absRotateAngle = 0f;
	/**
	 * Angle of the rotate handle, captured in getHit when code 64 is hit; processRotation measures
	 * finger rotation relative to it.
	 */
	private float defaultRightTopAngle = 0f;
	private ShapeCropPathItem shapePathItem = new ShapeCropPathItem();

	private boolean isHorizontalFlip = false;
	private boolean isVerticalFlip = false;

	/**
	 * Distance from the rect center to the rotate handle, set in isGrowAndRotateType;
	 * rotateAndZoom then uses it as the previous finger distance.
	 */
	private float radius = 0;
	private boolean previewMode = false;

	private final Paint focusPaint = new Paint();
	private final Paint outlinePaint = new Paint();
	private final Paint longClickPaint = new Paint();
	private SnapHelper snapHelper = new SnapHelper();
	/**
	 * Last distance and angle deltas, kept so that TickHelper.isNoise can compare consecutive
	 * steps.
	 */
	private float prevDeltaDistance = 0f;
	private float prevDeltaAngle = 0f;
	/**
	 * Grow deltas that build up while the aspect ratio is held at the tick; processOneSideGrowing
	 * applies them all at once when the hold ends.
	 */
	private float stopZoomDistX = 0f;
	private float stopZoomDistY = 0f;

	public HighlightShapeStrategy(final Context context) {
		this.context = context;
	}

	@Override
	public void setup(final Matrix m, final Rect imageRect, final RectF rect, final int aspectX, final int aspectY, final boolean maintainRatio, final float dispScale) {
		// mainMatrix and imageRect are copies, so later setMainMatrix or setDisplayInfo calls
		// change only this object's state.
		mainMatrix = new Matrix(m);
		cropRect = rect;
		this.imageRect = new RectF(imageRect);
		// Must be taken before any gesture edits cropRect, because it fixes the reference size for
		// every later tick check.
		tickCropRect = new RectF(cropRect);
		// computeLayout also fills limitedRect, which getHit and the draw helpers read.
		drawRect = computeLayout();

		focusPaint.setColor(0xB223282F);

		outlinePaint.setStrokeWidth(3);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);

		longClickPaint.setColor(LONG_CLICK_PAINT_COLOR);

		dottedRectDrawer = new DottedRectDrawer();

		modifyMode = HighlightView.ModifyMode.None;

		// Loads the handle drawables from context resources; the draw helpers fall back to plain
		// squares if a drawable is null.
		init();
	}

	private void init() {
		Resources res = context.getResources();
		this.resizeDrawableRatioWidth = res.getDrawable(R.drawable.camera_crop_handle_h_normal);
		this.resizeDrawableRatioWidthTab = res.getDrawable(R.drawable.camera_crop_handle_h_pressed);
		this.resizeDrawableRatioHeight = res.getDrawable(R.drawable.camera_crop_handle_v_normal);
		this.resizeDrawableRatioHeightTab = res.getDrawable(R.drawable.camera_crop_handle_v_pressed);
		this.rotateDrawable = res.getDrawable(R.drawable.camera_album_btn_scale02);
		this.rotateDrawableTab = res.getDrawable(R.drawable.camera_album_btn_scale02_pressed);
	}

	@Override
	public void setMode(final HighlightView.ModifyMode mode, final boolean isTouchDown) {
		if (mode != modifyMode) {
			modifyMode = mode;
		}

	}

	@Override
	public HighlightView.ModifyMode getMode() {
		return modifyMode;
	}

	@Override
	public RectF getCropRect() {
		return cropRect;
	}

	@Override
	public void setPathItem(final ShapeCropPathItem item) {
		shapePathItem = item;
	}

	@Override
	public void setDisplayInfo(final ShapeCropDisplayInfo info) {
		// Uses set on the existing objects, so cropRect keeps its identity with the caller;
		// mainMatrix must already exist from setup.
		mainMatrix.set(info.mainMatrix);
		drawMatrix.set(info.drawMatrix);
		cropRect.set(info.cropRect);
		absRotateAngle = info.absRotateAngle;
		isHorizontalFlip = info.isHorizontalFlip;
		isVerticalFlip = info.isVerticalFlip;
		drawRect = computeLayout();
	}

	@Override
	public ShapeCropDisplayInfo getDisplayInfo(final Matrix baseMatrix, final Matrix viewSuppMatrix) {
		return new ShapeCropDisplayInfo(baseMatrix, viewSuppMatrix, mainMatrix, drawMatrix, cropRect, absRotateAngle, isHorizontalFlip, isVerticalFlip);
	}

	@Override
	public void setMainMatrix(final Matrix matrix) {
		mainMatrix.set(matrix);
	}

	@Override
	public void initDrawMatrix() {
		// Clears all rotation, both the screen matrix and the accumulated angle.
		drawMatrix.reset();
		absRotateAngle = 0;
		initPrevRotateAngle();
	}

	@Override
	public void initFlipFlag() {
		isHorizontalFlip = false;
		isVerticalFlip = false;
	}

	@Override
	public boolean isHorizontalFlip() {
		return isHorizontalFlip;
	}

	@Override
	public boolean isVerticalFlip() {
		return isVerticalFlip;
	}

	@Override
	public boolean isPreviewMode() {
		return previewMode;
	}

	@Override
	public void startPreviewMode() {
		previewMode = true;
	}

	@Override
	public void endPreviewMode() {
		if (previewMode) {
			previewMode = false;
		}
	}

	@Override
	public boolean isAvailable() {
		return mainMatrix != null && cropRect != null && imageRect != null;
	}

	@Override
	public boolean contains(final float x, final float y) {
		// Rotates the touch point backwards about the rect center so a plain axis-aligned contains
		// test works on a rotated rect; the coordinates are truncated to int first.
		Rect r = computeLayout();
		float[] p = new float[] { x, y };
		Matrix matrix = new Matrix();
		matrix.postRotate(-getRotateDegrees(), r.centerX(), r.centerY());
		matrix.mapPoints(p);

		return r.contains((int) p[0], (int) p[1]);
	}

	@Override
	public void invalidate() {
		// Rebuilds drawMatrix as a pure rotation. After reset the matrix maps the center to
		// itself, so the pivot is simply drawRect's center.
		drawRect = computeLayout();
		drawMatrix.reset();

		float[] points = new float[2];
		points[0] = drawRect.centerX();
		points[1] = drawRect.centerY();
		drawMatrix.mapPoints(points);

		drawMatrix.postRotate(getRotateDegrees(), points[0], points[1]);
	}

	@Override
	public float getRotateDegrees() {
		// Java's % keeps the sign, so -450 gives -90 and 450 gives 90.
		return absRotateAngle % 360;
	}

	@Override
	public void draw(final Canvas canvas, final Rect viewDrawingRect) {
		// Pairs with the restore below; the clip set here must not reach the outline and handles.
		canvas.save();

		Path path = new Path();
		// Screen outline of the crop rect; once transformed by drawMatrix it is stroked as the
		// border and is also the clip when no shape item is valid.
		path.addRect(new RectF(drawRect), Path.Direction.CW);

		if (tickMode) {
			outlinePaint.setColor(0xFFFFD15B);
		} else {
			outlinePaint.setColor(previewMode ? LONG_CLICK_PAINT_COLOR : context.getResources().getColor(R.color.camera_crop_rectangle_line_color));
		}

		path.transform(drawMatrix);

		try {
			Path clipPath;
			// With a valid shape the dim layer is clipped to everything outside the shape path;
			// otherwise to everything outside the rotated rectangle.
			if (shapePathItem.isValidItem()) {
				clipPath = getClipPath();
			} else {
				clipPath = path;
			}
			canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
		} catch (final UnsupportedOperationException ex) {
			// Fallback when clipping by path is not supported: clip by rect and draw the shape as a bitmap
			canvas.save();
			// Rotating the canvas lets an axis-aligned clipRect of drawRect match the rotated
			// rectangle on screen.
			canvas.rotate(getRotateDegrees(), drawRect.centerX(), drawRect.centerY());
			canvas.clipRect(drawRect, Region.Op.DIFFERENCE);
			final RectF viewDrawingRectF = new RectF(viewDrawingRect);
			drawMatrix.mapRect(viewDrawingRectF);
			canvas.drawRect(viewDrawingRectF, previewMode ? longClickPaint : focusPaint);
			canvas.restore();
			canvas.drawPath(path, outlinePaint);
			// Fills the inside of drawRect with the mask bitmap, so only the shape's interior
			// stays undimmed.
			drawShapeBitmap(canvas);
			drawBiggerRect(canvas);
			drawButtons(canvas);
			// Balances the outer save at the start of draw before returning early.
			canvas.restore();
			return;
		}

		// Fills the whole view; the DIFFERENCE clip keeps the shape or rect interior clear.
		canvas.drawRect(viewDrawingRect, previewMode ? longClickPaint : focusPaint);

		// Restored before the dotted bounds and handles so they are not clipped away.
		canvas.restore();

		drawBiggerRect(canvas);

		canvas.drawPath(path, outlinePaint);

		drawButtons(canvas);
	}

	@Override
	public int getHit(final float x, final float y) {
		// Codes: 1 means no hit, 64 the rotate corner, 2 the side-middle handle, 16 the bottom or
		// top middle handle, 32 the body. Later checks override earlier ones, so a touch near both
		// the rotate corner and a side handle returns 2. The body is tested only when nothing else
		// matched.
		Rect r = computeLayout();

		RectF biggerRect = FocusRectCalculator.getBiggerRect(new RectF(r), limitedRect);

		int retval = 1;

		if (isGrowAndRotateType(x, y, biggerRect)) {
			retval = 64;
		}

		// left, middle
		float yMiddle = biggerRect.top + ((biggerRect.bottom - biggerRect.top) / 2);
		float[] p = new float[2];
		// The side handle moves to the right edge when flipped horizontally, matching where
		// drawButtons draws it.
		p[0] = isHorizontalFlip ? biggerRect.right : biggerRect.left;
		p[1] = yMiddle;
		if (isContain(x, y, p[0], p[1])) {
			retval = 2;
		}
		float xMiddle = biggerRect.left + ((biggerRect.right - biggerRect.left) / 2);
		p[0] = xMiddle;
		p[1] = isVerticalFlip ? biggerRect.top : biggerRect.bottom;
		if (isContain(x, y, p[0], p[1])) {
			retval = 16;
		}

		float[] point = new float[] { x, y };
		Matrix matrix = new Matrix();
		// The body test undoes the rotation about the bigger rect's center; handle tests in
		// isContain instead map the handle position forward through drawMatrix.
		matrix.postRotate(-getRotateDegrees(), biggerRect.centerX(), biggerRect.centerY());
		matrix.mapPoints(point);

		if ((retval == 1) && biggerRect.contains((int) point[0], (int) point[1])) {
			retval = 32;
		}

		if (retval == 64) {
			// Stores the starting handle angle so that later rotation is measured as a change from
			// this touch.
			defaultRightTopAngle = TouchHelper.calcDefaultRightTopAngle(drawRect.centerX(), drawRect.centerY(), new RectF(drawRect), isHorizontalFlip, isVerticalFlip,
					StampTransformHandler.RotateHandlerType.RIGHT_TOP);
		}

		return retval;
	}

	/**
	 * The rotate corner follows the flip flags: right-top normally, left-top for a horizontal flip
	 * only, right-bottom for a vertical flip only, left-bottom for both. A hit also sets radius as
	 * a side effect.
	 */
	private boolean isGrowAndRotateType(final float x, final float y, final RectF biggerRect) {
		boolean retval = true;
		float[] p = new float[2];
		p[0] = biggerRect.right;
		p[1] = biggerRect.top;
		if (isHorizontalFlip && !isVerticalFlip) {
			p[0] = biggerRect.left;
			p[1] = biggerRect.top;
		} else if (!isHorizontalFlip && isVerticalFlip) {
			p[0] = biggerRect.right;
			p[1] = biggerRect.bottom;
		} else if (isHorizontalFlip && isVerticalFlip) {
			p[0] = biggerRect.left;
			p[1] = biggerRect.bottom;
		}
		if (isContain(x, y, p[0], p[1])) {
			radius = getDistance(new PointF(biggerRect.centerX(), biggerRect.centerY()), new PointF(p[0], p[1]));
		} else {
			retval = false;
		}
		return retval;
	}

	private float getDistance(final PointF p1, final PointF p2) {
		float x1 = p1.xPos - p2.xPos;
		float y1 = p1.yPos - p2.yPos;
		return FloatMath.sqrt(x1 * x1 + y1 * y1);
	}

	@Override
	public boolean handleMotion(final int edge, final float x, final float y, final float lastX, final float lastY) {
		boolean retval = true;
		if (edge == 1) {
			retval = false;
		} else {
			float dx = x - lastX;
			float dy = y - lastY;
			Rect r = computeLayout();
			if (edge == 32) {
				// Example: cropRect 1000 wide shown 250 px wide, so a 10 px drag moves it by 40
				// image units. The delta is not un-rotated, so the move follows the finger on
				// screen.
				moveBy(dx * (cropRect.width() / r.width()), dy * (cropRect.height() / r.height()));
			} else if (edge == 64) {
				rotateAndZoom(x, y, r);
			} else {
				grow(x, y, lastX, lastY, r, edge);
			}
			retval = true;
		}
		return retval;
	}

	void moveBy(final float dx, final float dy) {
		Rect invalRect = moveShapeCropRect(dx, dy);

		invalRect.inset(-50, -50);

		// Resets the rotation baseline so the next rotate gesture starts fresh after a move.
		initPrevRotateAngle();
	}

	private void initPrevRotateAngle() {
		prevRotateAngle = 0F;
	}

	private Rect moveShapeCropRect(final float dx, final float dy) {
		// Snapping is tried only at multiples of 90 degrees, where the rotated rect is still
		// axis-aligned. At 90 the rotated target swaps width and height before trySnap and is
		// rotated back afterwards.
		if (absRotateAngle % 90 == 0) {
			RectF baseRect = new RectF(imageRect);
			RectF targetRect = new RectF(cropRect);
			Matrix matrix = new Matrix();
			matrix.postRotate(getRotateDegrees(), cropRect.centerX(), cropRect.centerY());
			matrix.mapRect(targetRect);
			if (snapHelper.trySnap(dx, dy, baseRect, targetRect)) {
				// cropRect를 회전시킨 상태의  Rect로 생각하고 계산해서, 다시 회전대로 돌려놔야 함!
				matrix.reset();
				matrix.postRotate(-getRotateDegrees(), targetRect.centerX(), targetRect.centerY());
				matrix.mapRect(targetRect);

				cropRect.set(targetRect);
			} else {
				cropRect.offset(dx, dy);
			}
		} else {
			cropRect.offset(dx, dy);
		}

		// The old screen bounds are captured before computeLayout replaces drawRect, so the
		// returned rect covers both the old and the new position.
		RectF invalRECt = new RectF(drawRect);
		drawMatrix.mapRect(invalRECt);
		Rect invalidRect = new Rect(Math.round(invalRECt.left), Math.round(invalRECt.top), Math.round(invalRECt.right), Math.round(invalRECt.bottom));

		drawRect = computeLayout();

		// The center has moved, so the rotation is rebuilt about the new center rather than
		// offset.
		drawMatrix.reset();
		drawMatrix.postRotate(getRotateDegrees(), drawRect.centerX(), drawRect.centerY());
		invalRECt.set(drawRect);
		drawMatrix.mapRect(invalRECt);

		Rect rectAfterRotateMove = new Rect(Math.round(invalRECt.left), Math.round(invalRECt.top), Math.round(invalRECt.right), Math.round(invalRECt.bottom));
		invalidRect.union(rectAfterRotateMove);
		return invalidRect;
	}

	private void grow(final float x, final float y, final float lastX, final float lastY, final Rect r, final int edge) {
		// 0 좌표 기준으로 회전축을 맞추어 주어야 한다.
		float[] point = new float[] { x, y };
		float[] lastPoint = new float[] { lastX, lastY };
		Matrix matrix = new Matrix();
		// 축은 drawRect의 center로 하여 회전 시켜야 한다. 
		// 변경하더라도 여기서는 가로축, 세로축의 길이만 바꿀뿐 축은 변경하지 않는다.
		matrix.postRotate(-getRotateDegrees(), drawRect.centerX(), drawRect.centerY());
		matrix.mapPoints(point);
		matrix.mapPoints(lastPoint);

		float dx = point[0] - lastPoint[0];
		float dy = point[1] - lastPoint[1];

		// Bit 2 (side handle) allows horizontal change and bit 0x10 (bottom handle) allows
		// vertical change; the other axis is zeroed.
		if ((edge & 2) == 0) {
			dx = 0;
		}
		if ((edge & 0x10) == 0) {
			dy = 0;
		}

		float newDx = dx;
		float newDy = dy;
		// Guards the view-to-image conversion against a zero-size rect.
		if (r.width() > 0) {
			newDx *= cropRect.width() / r.width();
		}
		if (r.height() > 0) {
			newDy *= cropRect.height() / r.height();
		}

		// getOneSideGrowRectF widens both edges by the delta, so for the side handle a drag
		// outward (negative dx) must become a positive growth. Example: dx -10 at scale 4 gives
		// +40, so width grows by 80.
		newDx *= (edge & 2) != 0 ? -1 : 1;

		processOneSideGrowing(newDx, newDy);
		drawRect = computeLayout();
	}

	private boolean isEnabledTick() {
		// Tick mode is allowed at right angles, or when the size exactly matches tickCropRect.
		return absRotateAngle % 90 == 0 || (Math.abs(tickCropRect.width()) == Math.abs(cropRect.width()) && Math.abs(tickCropRect.height()) == Math.abs(cropRect.height()));
	}

	private void rotateAndZoom(final float x, final float y, final Rect r) {
		PointF center = new PointF(r.centerX(), r.centerY());
		PointF current = new PointF(x, y);
		float newDist = getDistance(center, current);
		// Zoom follows the change in finger distance from the center and rotation follows the
		// finger angle. Both are evaluated on every step.
		boolean stopZoom = processScaling(radius, newDist, center);
		boolean stopRotation = processRotation(stopZoom, current, center);

		// While zoom is held at the tick, radius keeps its value, so the next scale is still
		// measured from the held point.
		if (!stopZoom) {
			radius = newDist;
		}

		tickMode = stopZoom || stopRotation ? true : isEnabledTick();
	}

	private void processOneSideGrowing(final float xDelta, final float yDelta) {
		RectF resultRect = getOneSideGrowRectF(xDelta, yDelta);
		// A side-handle drag always has yDelta 0 after grow, so it is treated as horizontal; a
		// bottom-handle drag has xDelta 0.
		boolean isHorizontal = yDelta == 0 ? true : false;

		// ratio1 is the reference aspect along the growing axis. ratio2 is the prospective aspect
		// including the deltas built up during a hold.
		float ratio1 = isHorizontal ? tickCropRect.width() / tickCropRect.height() : tickCropRect.height() / tickCropRect.width();
		float ratio2 = Math.abs(isHorizontal ? (resultRect.width() + stopZoomDistX) / (resultRect.height() + stopZoomDistY) : (resultRect.height() + stopZoomDistY) / (resultRect.width() + stopZoomDistX));

		boolean stopZoom = TickHelper.checkZoomTick(ratio1, ratio2, 0.05f);

		// When the new aspect is within TickHelper's 0.05 tolerance, the rect is scaled along one
		// axis to exactly the reference ratio. Example: reference 400x200 (ratio 2) and crop
		// 390x200 (ratio 1.95) give a factor of 2/1.95, so width becomes 400.
		if (stopZoom) {
			float originalRatio = isHorizontal ? cropRect.width() / cropRect.height() : cropRect.height() / cropRect.width();
			float zoomRatioByOneSideGrowing = Math.abs(ratio1 / originalRatio);
			float zoomRatioForHorizontalByGrowing = isHorizontal ? zoomRatioByOneSideGrowing : 1F;
			float zoomRatioForVerticalByGrowing = isHorizontal ? 1F : zoomRatioByOneSideGrowing;
			zoom(zoomRatioForHorizontalByGrowing, zoomRatioForVerticalByGrowing, cropRect.centerX(), cropRect.centerY());

			stopZoomDistX += xDelta;
			stopZoomDistY += yDelta;
		} else {
			// Leaving the hold applies this step's delta and then all the deltas built up during
			// the hold, so the rect catches up with the finger.
			cropRect.set(resultRect);
			resultRect = getOneSideGrowRectF(stopZoomDistX, stopZoomDistY);
			cropRect.set(resultRect);

			stopZoomDistX = 0;
			stopZoomDistY = 0;
		}

		tickMode = stopZoom;
	}

	private RectF getOneSideGrowRectF(final float xDelta, final float yDelta) {
		RectF r = new RectF(cropRect);

		// When flipped, the edges are computed from the opposite sides, so growth continues the
		// same way through a mirror.
		float left = !isHorizontalFlip ? (r.left - xDelta) : (r.right - xDelta);
		float right = !isHorizontalFlip ? (r.right + xDelta) : (r.left + xDelta);
		// If the edges cross, they are swapped and the flip flag records the mirror. Example:
		// width 20 and xDelta -15 give left = l+15 and right = l+5, so they swap and the rect is
		// flipped horizontally.
		if (left > right) {
			float temp = left;
			left = right;
			right = temp;
			isHorizontalFlip = true;
		} else {
			isHorizontalFlip = false;
		}

		float top = !isVerticalFlip ? (r.top - yDelta) : (r.bottom - yDelta);
		float bottom = !isVerticalFlip ? (r.bottom + yDelta) : (r.top + yDelta);

		if (top > bottom) {
			float temp = top;
			top = bottom;
			bottom = temp;
			isVerticalFlip = true;
		} else {
			isVerticalFlip = false;
		}

		r.set(left, top, right, bottom);

		return r;
	}

	private void zoom(final float xZoomRatio, final float yZoomRatio, final float centerX, final float centerY) {
		Matrix matrix = new Matrix();
		// The scale pivot is cropRect's own center, so the rect grows or shrinks in place.
		matrix.postScale(xZoomRatio, yZoomRatio, cropRect.centerX(), cropRect.centerY());
		matrix.mapRect(cropRect);
		drawRect = computeLayout();
	}

	public void rotateAbs(final float rotateDegreesByContainingTick) {
		// Undoes the current absolute angle, then applies the new one about the same center, so
		// drawMatrix holds exactly one rotation.
		drawMatrix.postRotate(-absRotateAngle, drawRect.centerX(), drawRect.centerY());
		drawMatrix.postRotate(rotateDegreesByContainingTick, drawRect.centerX(), drawRect.centerY());
		absRotateAngle = TickHelper.getEffectiveAbsRotatedAngle(rotateDegreesByContainingTick);
		prevRotateAngle = 0;
	}

	@Override
	public void clearCompensation() {
		tickMode = false;
		prevDeltaDistance = 0f;
		prevDeltaAngle = 0f;
		stopZoomDistX = 0f;
		stopZoomDistY = 0f;
		initPrevRotateAngle();
	}

	private boolean checkScalableAndUpdateDelta(final float currDistance, final float newDistance) {
		float curDeltaDistance = currDistance - newDistance;
		try {
			// The finally block records the current delta whatever isNoise returns, so the next
			// call compares with this step.
			return !TickHelper.isNoise(curDeltaDistance, prevDeltaDistance, 0.5f, 2f);
		} finally {
			prevDeltaDistance = curDeltaDistance;
		}
	}

	private boolean processScaling(final float prevDistance, final float currDistance, final PointF center) {
		boolean stopZoom = false;
		// The delta is the change from the previous distance (radius) to the current one.
		boolean canScale = checkScalableAndUpdateDelta(currDistance, prevDistance);
		float scale = currDistance / prevDistance;
		if (canScale) {
			// A jump of more than 30 px outward zooms directly with no tick check.
			if (currDistance - prevDistance > 30F) {
				zoom(scale, scale, center.xPos, center.yPos);
			} else {
				// Zoom levels relative to the reference size after this scale. Example: tick
				// 400x200, crop 390x195, scale 1.01 gives about 0.985 on both axes.
				float zoomLevelX = Math.abs(cropRect.width() / tickCropRect.width() * scale);
				float zoomLevelY = Math.abs(cropRect.height() / tickCropRect.height() * scale);

				boolean horizontalStop = TickHelper.checkZoomTick(1.0f, zoomLevelX, 0.05f);
				boolean verticalStop = TickHelper.checkZoomTick(1.0f, zoomLevelY, 0.05f);

				stopZoom = horizontalStop && verticalStop ? true : false;

				// Both axes at the tick: scale exactly back to tickCropRect's size instead of
				// applying the raw scale.
				if (stopZoom) {
					float modifyScaleX = Math.abs(tickCropRect.width() / cropRect.width());
					float modifyScaleY = Math.abs(tickCropRect.height() / cropRect.height());
					zoom(modifyScaleX, modifyScaleY, center.xPos, center.yPos);
				} else {
					zoom(scale, scale, center.xPos, center.yPos);
				}
			}
		}
		return stopZoom;
	}

	private boolean checkRotatalbeAndUpdateDelta(final float currAngle, final float prevRotateAngle) {
		float curDeltaAngle = currAngle - prevRotateAngle;
		try {
			// Same noise filter as for distance, with smaller thresholds suited to degrees.
			return !TickHelper.isNoise(curDeltaAngle, prevDeltaAngle, 0.05f, 0.5f);
		} finally {
			prevDeltaAngle = curDeltaAngle;
		}
	}

	private boolean processRotation(final boolean stopZoom, final PointF coord, final PointF center) {
		boolean stopRotation = false;
		float x = coord.xPos - center.xPos;
		float y = coord.yPos - center.yPos;
		// atan2 gives degrees in the range -180 to 180, measured from the positive x axis about
		// the rect center.
		float currAngle = (float) Math.toDegrees(Math.atan2(y, x));
		// 터치된 상태에서 리턴한 각을 그대로 회전시키면 이상하게 돌아갈 수 있어, 
		// 맨 처음 터치된 시점의 각에 현재 터치된 상태에서의 각의 증감치를 더한다. 즉 nextAngle 값이 된다. 
		float angle = -(defaultRightTopAngle - currAngle);
		prevRotateAngle = absRotateAngle;

		if (checkRotatalbeAndUpdateDelta(currAngle, prevRotateAngle)) {
			// 회전량은 다음 회전되어야 할 각도(nextAngle)에서 진행했던 회전각을 떼어 내면 된다.
			float rotateAmount = angle - prevRotateAngle;
			float calcAngle = TickHelper.getEffectiveAbsRotatedAngle(angle);
			stopRotation = TickHelper.checkRotationTick(calcAngle, 3f);
			// Snaps only when zoom is not also held. modifyAngle brings the angle onto the nearby
			// right-angle tick, and once absRotateAngle is already a multiple of 90 the angle is
			// simply held there.
			if (!stopZoom && stopRotation) {
				if (absRotateAngle % 90 != 0) {
					float modifyAngle = TickHelper.getModifyAngle(calcAngle, 3f);
					drawMatrix.postRotate(rotateAmount + modifyAngle, center.xPos, center.yPos);
					absRotateAngle += rotateAmount + modifyAngle;
					absRotateAngle = TickHelper.getEffectiveAbsRotatedAngle(absRotateAngle);
				}
			} else {
				float estimatedAngle = TickHelper.getEstimatedAbsRotatedAngle(absRotateAngle, currAngle, prevRotateAngle);
				// Outside the snap, the rotation is applied only when TickHelper's distance from a
				// 90-degree tick is at least 1.3, so inside that band the angle stays put.
				if (TickHelper.measureDistanceFrom90Tick(estimatedAngle) >= 1.3F) {
					rotateAbs(angle);
				}
				prevRotateAngle = currAngle;
			}
		}
		return stopRotation;
	}

	private Path getClipPath() {
		// Copies the shape path so the item's own path is never transformed.
		Path path = new Path(shapePathItem.path);
		RectF pathBound = new RectF();
		path.computeBounds(pathBound, false);

		Matrix matrix = new Matrix();
		// The flip, scale and rotation all pivot on the path's bounds center, and translation
		// comes last, so that center lands exactly on drawRect's center.
		matrix.preScale(isHorizontalFlip ? -1F : 1F, !isVerticalFlip ? 1F : -1F, pathBound.centerX(), pathBound.centerY());

		// Stretches the item's authored size onto the rect. Example: a 100x100 item in a 300x150
		// rect gives sx 3 and sy 1.5.
		float sx = (float) drawRect.width() / shapePathItem.width;
		float sy = (float) drawRect.height() / shapePathItem.height;
		matrix.postScale(sx, sy, pathBound.centerX(), pathBound.centerY());
		matrix.postRotate(getRotateDegrees(), pathBound.centerX(), pathBound.centerY());

		float dx = drawRect.centerX() - pathBound.centerX();
		float dy = drawRect.centerY() - pathBound.centerY();
		matrix.postTranslate(dx, dy);
		path.transform(matrix);

		return path;
	}

	private void drawShapeBitmap(final Canvas canvas) {
		if (shapePathItem.isValidItem()) {
			if (shapePaint == null) {
				shapePaint = new Paint();
			}

			// A new mask bitmap is allocated on every fallback draw and recycled right after use.
			final Bitmap clipBitmap = Bitmap.createBitmap(SHAPE_BITMAP_SIZE, SHAPE_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
			final Canvas shapeCanvas = new Canvas(clipBitmap);

			final Path path = new Path(shapePathItem.path);
			final RectF pathBound = new RectF();
			path.computeBounds(pathBound, false);

			final Matrix matrix = new Matrix();
			float sx = (float) clipBitmap.getWidth() / shapePathItem.width;
			float sy = (float) clipBitmap.getHeight() / shapePathItem.height;
			matrix.postScale(sx, sy, pathBound.centerX(), pathBound.centerY());

			// After scaling about the bounds center, this moves that center to the middle of the
			// bitmap.
			final float dx = (clipBitmap.getWidth() / 2F) - pathBound.centerX();
			final float dy = (clipBitmap.getHeight() / 2F) - pathBound.centerY();
			matrix.postTranslate(dx, dy);

			path.transform(matrix);

			shapeCanvas.drawColor(previewMode ? LONG_CLICK_PAINT_COLOR : 0xB223282F);

			shapePaint.reset();
			// DST_OUT erases the shape from the dim fill, leaving a transparent hole in the shape
			// of the path.
			shapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			shapePaint.setAntiAlias(true);

			shapeCanvas.drawPath(path, shapePaint);

			canvas.save();
			canvas.rotate(getRotateDegrees(), drawRect.centerX(), drawRect.centerY());
			// Applies the same rotation and flip as the rect, so the mask lines up with the
			// outline.
			canvas.scale(isHorizontalFlip ? -1F : 1F, isVerticalFlip ? -1F : 1F, drawRect.centerX(), drawRect.centerY());

			shapePaint.reset();
			shapePaint.setFilterBitmap(true);
			shapePaint.setAntiAlias(true);
			canvas.drawBitmap(clipBitmap, new Rect(0, 0, clipBitmap.getWidth(), clipBitmap.getHeight()), drawRect, shapePaint);
			clipBitmap.recycle();

			canvas.restore();
		}
	}

	private void drawBiggerRect(final Canvas canvas) {
		RectF biggerRect = FocusRectCalculator.getBiggerRect(new RectF(drawRect), limitedRect);
		// The comparison is by reference: the dotted bounds are drawn only when getBiggerRect
		// returns the limitedRect object itself.
		if (biggerRect == limitedRect) {
			canvas.save();
			canvas.rotate(getRotateDegrees(), biggerRect.centerX(), biggerRect.centerY());
			dottedRectDrawer.draw(canvas, biggerRect);
			canvas.restore();
		}
	}

	private void drawButtons(final Canvas canvas) {
		if (!previewMode) {
			RectF biggerRect = FocusRectCalculator.getBiggerRect(new RectF(drawRect.left, drawRect.top, drawRect.right + 1, drawRect.bottom + 1), limitedRect);
			Rect rect = new Rect((int) biggerRect.left, (int) biggerRect.top, (int) biggerRect.right, (int) biggerRect.bottom);
			// drawRect holds ints, so the halving is integer division; a width of 301 puts the
			// midpoint 150 px from the left.
			Point midPoint = new Point(Math.round(drawRect.left + (drawRect.right - drawRect.left) / 2), Math.round(drawRect.top + (drawRect.bottom - drawRect.top) / 2));
			// Only the handle tied to the current mode uses its pressed drawable; every other
			// handle uses the normal one.
			if (modifyMode == HighlightView.ModifyMode.GrowLeft) {
				drawShapeCropPressedLeftButton(canvas, rect, midPoint);
			} else if (modifyMode == HighlightView.ModifyMode.GrowBottom) {
				drawShapeCropPressedBottomButton(canvas, rect, midPoint);
			} else if (modifyMode == HighlightView.ModifyMode.GrowAndRotate) {
				drawShapeCropPressedRotateButton(canvas, rect, midPoint);
			} else {
				drawShapeCropNormalButton(canvas, rect, midPoint);
			}
		}
	}

	private void drawShapeCropPressedLeftButton(final Canvas canvas, final Rect rect, final Point midPoint) {
		int widthHalfWidth = 0;
		int widthHalfHeight = 0;
		int heightHalfHeight = 0;
		int heightHalfWidth = 0;
		if (resizeDrawableRatioWidthTab != null) {
			widthHalfWidth = resizeDrawableRatioWidthTab.getIntrinsicWidth() / 2;
			widthHalfHeight = resizeDrawableRatioWidthTab.getIntrinsicHeight() / 2;
		}
		if (resizeDrawableRatioHeight != null) {
			heightHalfWidth = resizeDrawableRatioHeight.getIntrinsicWidth() / 2;
			heightHalfHeight = resizeDrawableRatioHeight.getIntrinsicHeight() / 2;
		}
		drawButton(resizeDrawableRatioWidthTab, canvas, isHorizontalFlip ? rect.right : rect.left, midPoint.y, widthHalfWidth, widthHalfHeight);
		drawButton(resizeDrawableRatioHeight, canvas, midPoint.x, isVerticalFlip ? rect.top : rect.bottom, heightHalfWidth, heightHalfHeight);
		drawRotateAndZoomButton(rotateDrawable, canvas, rect.left, rect.top, rect.right, rect.bottom);
	}

	private void drawShapeCropPressedBottomButton(final Canvas canvas, final Rect rect, final Point midPoint) {
		int widthHalfWidth = 0;
		int widthHalfHeight = 0;
		int heightHalfHeight = 0;
		int heightHalfWidth = 0;
		if (resizeDrawableRatioWidth != null) {
			widthHalfWidth = resizeDrawableRatioWidth.getIntrinsicWidth() / 2;
			widthHalfHeight = resizeDrawableRatioWidth.getIntrinsicHeight() / 2;
		}
		if (resizeDrawableRatioHeightTab != null) {
			heightHalfWidth = resizeDrawableRatioHeightTab.getIntrinsicWidth() / 2;
			heightHalfHeight = resizeDrawableRatioHeightTab.getIntrinsicHeight() / 2;
		}
		drawButton(resizeDrawableRatioWidth, canvas, isHorizontalFlip ? rect.right : rect.left, midPoint.y, widthHalfWidth, widthHalfHeight);
		drawButton(resizeDrawableRatioHeightTab, canvas, midPoint.x, isVerticalFlip ? rect.top : rect.bottom, heightHalfWidth, heightHalfHeight);
		drawRotateAndZoomButton(rotateDrawable, canvas, rect.left, rect.top, rect.right, rect.bottom);
	}

	private void drawShapeCropNormalLeftBottomButton(final Canvas canvas, final Rect rect, final Point midPoint) {
		int widthHalfWidth = 0;
		int widthHalfHeight = 0;
		int heightHalfHeight = 0;
		int heightHalfWidth = 0;
		if (resizeDrawableRatioWidth != null) {
			widthHalfWidth = resizeDrawableRatioWidth.getIntrinsicWidth() / 2;
			widthHalfHeight = resizeDrawableRatioWidth.getIntrinsicHeight() / 2;
		}
		if (resizeDrawableRatioHeight != null) {
			heightHalfWidth = resizeDrawableRatioHeight.getIntrinsicWidth() / 2;
			heightHalfHeight = resizeDrawableRatioHeight.getIntrinsicHeight() / 2;
		}
		drawButton(resizeDrawableRatioWidth, canvas, isHorizontalFlip ? rect.right : rect.left, midPoint.y, widthHalfWidth, widthHalfHeight);
		drawButton(resizeDrawableRatioHeight, canvas, midPoint.x, isVerticalFlip ? rect.top : rect.bottom, heightHalfWidth, heightHalfHeight);
	}

	private void drawShapeCropPressedRotateButton(final Canvas canvas, final Rect rect, final Point midPoint) {
		drawShapeCropNormalLeftBottomButton(canvas, rect, midPoint);
		drawRotateAndZoomButton(rotateDrawableTab, canvas, rect.left, rect.top, rect.right, rect.bottom);
	}

	private void drawShapeCropNormalButton(final Canvas canvas, final Rect rect, final Point midPoint) {
		drawShapeCropNormalLeftBottomButton(canvas, rect, midPoint);
		drawRotateAndZoomButton(rotateDrawable, canvas, rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * The corner follows the same flip rules as isGrowAndRotateType. The two single-axis flips add
	 * a 90-degree turn to the icon.
	 */
	private void drawRotateAndZoomButton(final Drawable drawable, final Canvas canvas, final int rectLeft, final int rectTop, final int rectRight, final int rectBottom) {
		int halfWidth = drawable == null ? 0 : drawable.getIntrinsicWidth() / 2;
		int halfHeight = drawable == null ? 0 : drawable.getIntrinsicHeight() / 2;

		if (isHorizontalFlip && !isVerticalFlip) {
			drawButton(drawable, canvas, rectLeft, rectTop, halfWidth, halfHeight, 90);
		} else if (!isHorizontalFlip && isVerticalFlip) {
			drawButton(drawable, canvas, rectRight, rectBottom, halfWidth, halfHeight, 90);
		} else if (isHorizontalFlip && isVerticalFlip) {
			drawButton(drawable, canvas, rectLeft, rectBottom, halfWidth, halfHeight);
		} else {
			drawButton(drawable, canvas, rectRight, rectTop, halfWidth, halfHeight);
		}
	}

	private void drawButton(final Drawable drawable, final Canvas canvas, final int x, final int y, final int hWidth, final int hHeight) {
		drawButton(drawable, canvas, x, y, hWidth, hHeight, 0);
	}

	private void drawButton(final Drawable drawable, final Canvas canvas, final int x, final int y, final int hWidth, final int hHeight, final float degrees) {
		float[] points = new float[] { x, y };
		// Handle anchors are in unrotated coordinates and are mapped to the screen here. The
		// canvas is then rotated about the anchor so the icon turns with the rect.
		drawMatrix.mapPoints(points);
		int pointX = (int) points[0];
		int pointY = (int) points[1];

		canvas.save();
		canvas.rotate(absRotateAngle + degrees, pointX, pointY);

		if (drawable != null) {
			drawable.setBounds(pointX - hWidth, pointY - hHeight, pointX + hWidth, pointY + hHeight);
			drawable.draw(canvas);
		} else {
			// Without a drawable, a 40x40 outline square marks the handle.
			canvas.drawRect(new Rect(pointX - 20, pointY - 20, pointX + 20, pointY + 20), outlinePaint);
		}
		canvas.restore();
	}

	private boolean isContain(final float touchX, final float touchY, final float pivotX, final float pivotY) {
		float[] p = new float[2];
		p[0] = pivotX;
		p[1] = pivotY;

		drawMatrix.mapPoints(p);

		// A 100x100 px inclusive square around the mapped pivot. Example: a pivot mapped to
		// (200,300) accepts touches with x from 150 to 250 and y from 250 to 350.
		return (p[0] - 50 <= touchX) && (p[0] + 50 >= touchX) && (p[1] - 50 <= touchY) && (p[1] + 50 >= touchY);
	}

	private Rect computeLayout() {
		// Maps cropRect into view coordinates. Example: (0,0,1000,500) under a 0.25 scale becomes
		// (0,0,250,125), which is then rounded to ints.
		RectF r = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		mainMatrix.mapRect(r);
		limitedRect = FocusRectCalculator.getLimitedRect(context, new android.graphics.PointF(r.centerX(), r.centerY()), new Size((int) r.width(), (int) r.height()), new android.graphics.PointF(1f, 1f), null);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

}
