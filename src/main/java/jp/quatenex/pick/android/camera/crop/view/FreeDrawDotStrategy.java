/*
 * Implements a dot-based lasso for cropping. Taps place main dots, and each pair of neighbouring
 * dots is joined by a quadratic curve bent through a draggable middle dot. Tapping or dragging an
 * end dot onto the other end closes the shape. Every dot is kept as the screen point where it was
 * set plus the image matrix in force then, and getComputedPoint re-maps it to the current matrix
 * before any hit test, drawing or export. onTouchEvent routes down, move and up events into hit
 * testing, dot dragging, whole-shape moving and dot creation, and a snapshot taken at a gesture's
 * first change is pushed onto paired undo stacks on touch up.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampEditParam;
import jp.quatenex.pick.android.camera.crop.model.FreeDrawPointInfo;
import jp.quatenex.pick.android.camera.crop.model.FreeDrawPointInfoSaveInstance;
import jp.quatenex.pick.android.camera.crop.resource.PathItem;
import jp.quatenex.pick.android.camera.crop.resource.PointItem;
import jp.quatenex.pick.android.camera.deco.brush.PaintBrush;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.TouchHelper;

public class FreeDrawDotStrategy extends PaintBrush implements FreeDrawStrategy {

	/**
	 * Records which dot the current gesture holds: type tells a main dot from a middle dot and
	 * index is its position in the matching container; reset() returns to no hold when the touch
	 * ends.
	 */
	class HitInfo {
		public HitType type = HitType.NONE;
		public int index = -1;

		public HitInfo() {

		}

		public void set(HitType type, int index) {
			this.type = type;
			this.index = index;
		}

		public void reset() {
			type = HitType.NONE;
			index = -1;
		}
	}

	protected enum HitType {
		NONE, MAIN_DOT, MIDDLE_DOT
	}

	/**
	 * Largest distance in pixels between the down and up positions of a press on the first dot
	 * that still counts as a tap that closes the shape in connectMainDot.
	 */
	private static final int DOT_CONNECT_DISTANCE = 3;
	/**
	 * Half-widths of the square hit boxes built by getClickableRect: a main dot answers within 32
	 * pixels on each axis and a middle dot within 20; where boxes overlap, touchDown tests main
	 * dots first.
	 */
	private static final int MAIN_DOT_TOLERANCE = 32;
	private static final int MIDDLE_DOT_TOLERANCE = 20;
	protected static final int NO_HIT = -1;

	private static final int NORMAL_LINE_THICKNESS = 3;
	private static final int RELATED_LINE_THICKNESS = 4;

	private static final int NORMAL_LINE_COLOR = 0xff36ff00;
	private static final int RELATED_LINE_COLOR = 0xffd2ff00;
	private static final int OUT_SIDE_COLOR = 0xB223282F;

	/**
	 * Told to clear on every move step that drags a dot.
	 */
	private FreeDrawView.OnBitmapClearListener bitmapClearListener;

	/**
	 * Platform touch slop in pixels; a press that ends no farther than this from where it started
	 * adds a new main dot in touchUp.
	 */
	private int touchSlop = 0;

	/**
	 * Main dots in order of placement. Each dot after the first also adds one entry to
	 * middlePointContainer, so middle dot i belongs to the segment from main dot i to main dot
	 * i+1.
	 */
	protected ArrayList<FreeDrawPointInfo> pointContainer = new ArrayList<FreeDrawPointInfo>();
	private ArrayList<FreeDrawPointInfo> middlePointContainer = new ArrayList<FreeDrawPointInfo>();
	/**
	 * Paired undo history: each push adds one list to both stacks, holding the main and middle
	 * dots as they were before a gesture or a clear, and undo pops both.
	 */
	private Stack<ArrayList<FreeDrawPointInfo>> pointUndoStack = new Stack<ArrayList<FreeDrawPointInfo>>();
	private Stack<ArrayList<FreeDrawPointInfo>> middlePointUndoStatck = new Stack<ArrayList<FreeDrawPointInfo>>();
	/**
	 * Snapshot of both containers taken at the first change of the current gesture; it stays
	 * filled until touch up pushes and empties it, so later steps of the same gesture leave it
	 * alone.
	 */
	private ArrayList<FreeDrawPointInfo> pointUndoBackupContainer = new ArrayList<FreeDrawPointInfo>();
	private ArrayList<FreeDrawPointInfo> middlePointUndoBackupContainer = new ArrayList<FreeDrawPointInfo>();

	protected final Paint relatedLinePaint = new Paint();
	protected final Paint outsidePaint = new Paint();
	private static final int PREVIEW_PAINT_COLOR = 0xff3d4650;
	protected final Paint previewPaint = new Paint();

	/**
	 * Image matrix set through setCurrentImageViewMatrix; every stored point is mapped from its
	 * own matrix to this one.
	 */
	private Matrix currentMatrix = new Matrix();

	// 터치된 dot 정보 저장용
	protected HitInfo hitInfo = new HitInfo();
	/**
	 * Touch-down position, compared with the up position to tell a tap from a drag.
	 */
	private PointF prevMainDotPoint = new PointF();

	/**
	 * True once the shape is closed; the last main dot then sits on the first dot's position and
	 * the area outside drawingPath is shaded.
	 */
	protected boolean isFirstAndLastDotConnected = false;
	private boolean previewMode = false;
	protected boolean useMiddleDot = true;

	// matrix계산을 위해 한번만 선언해서 사용 (계산때마다 new하지 않게)
	private float[] matrixValues1 = new float[9];
	private float[] matrixValues2 = new float[9];
	private Matrix computedMatrix = new Matrix();
	/**
	 * Two-element buffer for mapPoints, reused by getComputedPoint.
	 */
	private float[] points = new float[2];

	/**
	 * Rebuilt from the dots by makeDrawingPath on every onDraw; pressedDrawingPath holds only the
	 * highlighted segment currently being drawn.
	 */
	protected Path drawingPath = new Path();
	protected Path pressedDrawingPath = new Path();

	private Drawable startDot;
	private Drawable commonDot;
	private Drawable pressedDot;
	private Drawable middleDot;
	private Drawable pressedMiddleDot;

	/**
	 * Pulse state of the first dot: animationLength is how many pixels per side the icon is shrunk
	 * by, moving half a pixel per frame in the direction given by animationDirection.
	 */
	private float animationLength = 0;
	private int animationDirection = 1; // 1 or -1
	private boolean startAnimation = false;
	private int animationDistance = 0;

	/**
	 * Set by clear() so that the next push first adds an empty entry, which makes the cleared
	 * state an undo step of its own.
	 */
	private boolean isClear = false;

	/**
	 * Last touch position while the closed shape is being dragged; each move step shifts the shape
	 * by the difference from it.
	 */
	private PointF oldTouchPoint = new PointF();

	/**
	 * Set when a down lands inside a closed shape but on no dot; until touch up it turns off touch
	 * clamping and lets moveCompletedShape run.
	 */
	private boolean ableToMoveShape = false;

	/**
	 * Sets up the inherited brush as the normal line and relatedLinePaint for the segments beside
	 * a held dot, loads the five dot icons, and reads the scaled touch slop and the distance
	 * within which the first dot starts pulsing.
	 */
	public FreeDrawDotStrategy(Context context) {
		resetPath(false);

		setThickness(NORMAL_LINE_THICKNESS);
		setColor(NORMAL_LINE_COLOR);

		relatedLinePaint.setStrokeWidth(RELATED_LINE_THICKNESS);
		relatedLinePaint.setColor(RELATED_LINE_COLOR);

		setPaintDefaultProperties(relatedLinePaint);

		this.startDot = context.getResources().getDrawable(R.drawable.camera_draw_icon_01);
		this.commonDot = context.getResources().getDrawable(R.drawable.camera_draw_icon_02);
		this.pressedDot = context.getResources().getDrawable(R.drawable.camera_draw_icon_01_pressed);
		this.middleDot = context.getResources().getDrawable(R.drawable.camera_draw_icon_03);
		this.pressedMiddleDot = context.getResources().getDrawable(R.drawable.camera_draw_icon_03_pressed);

		this.outsidePaint.setColor(OUT_SIDE_COLOR);
		this.previewPaint.setColor(PREVIEW_PAINT_COLOR);

		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		animationDistance = context.getResources().getDimensionPixelSize(
				R.dimen.free_draw_drawing_crop_connection_distance);
	}

	/**
	 * A down that hits nothing and a move that drags no dot fall through to the inherited
	 * processTouchEvent. Touch up always ends the gesture by pushing the undo snapshot and then
	 * emptying it, so the snapshot is recorded before it is cleared.
	 */
	@Override
	public TouchResult onTouchEvent(View parent, MotionEvent event, RectF availableRect) {
		int action = event.getAction();
		float touchX = event.getX();
		float touchY = event.getY();

		// Clamping keeps new dots and dragged dots inside availableRect; it is skipped while the
		// whole shape moves, because moveCompletedShape checks the bounds itself and needs the raw
		// finger steps.
		if (availableRect != null && !availableRect.isEmpty() && !ableToMoveShape) {
			PointF newCoord = TouchHelper.getLimitedCoord(touchX, touchY, availableRect);
			touchX = newCoord.xPos;
			touchY = newCoord.yPos;
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				TouchResult result = touchDown(touchX, touchY);

				if (result.isConsumed) {
					return result;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (moveDot(parent, touchX, touchY)) {
					return new TouchResult(true, true);
				}
				// Reached only when no dot is held; it does nothing unless touchDown armed
				// ableToMoveShape.
				moveCompletedShape(parent, touchX, touchY, availableRect);
				break;

			case MotionEvent.ACTION_UP:
				touchUp(parent, touchX, touchY);
				pushUndoStatck();
				clearUndoBackupContainer();
				return new TouchResult(true, true);
		}

		return new TouchResult(super.processTouchEvent(parent, event, null, true), false);
	}

	/**
	 * Main dots are tested before middle dots, so a touch inside both boxes picks the main dot. If
	 * neither is hit and the shape is closed, the touch is tested against the filled area of
	 * drawingPath; inside it arms shape moving, otherwise the unconsumed result sends the event on
	 * to the inherited handling.
	 */
	private TouchResult touchDown(float touchX, float touchY) {

		TouchResult result;

		int index = getHitMainDotIndex(touchX, touchY);
		// Stored before any branch so touchUp and connectMainDot can measure how far the finger
		// travelled.
		prevMainDotPoint.set(touchX, touchY);

		if (index != NO_HIT) {
			hitInfo.set(HitType.MAIN_DOT, index);
			result = new TouchResult(true, true);
		} else {
			index = getHitMiddleDotIndex(touchX, touchY);

			if (index != NO_HIT) {
				hitInfo.set(HitType.MIDDLE_DOT, index);
				result = new TouchResult(true, true);
			} else {

				if (isFirstAndLastDotConnected) {
					oldTouchPoint.set(touchX, touchY);
					RectF bounds = new RectF();
					drawingPath.computeBounds(bounds, true);
					// Region.setPath needs a clip region; the path's bounds, truncated to whole
					// pixels, limit the region to the area the path can fill.
					Region region = new Region();
					region.setPath(drawingPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right,
							(int) bounds.bottom));
					if (region.contains((int) touchX, (int) touchY)) {
						ableToMoveShape = true;
						return new TouchResult(true, false);
					}
				}
				result = new TouchResult(false, true);
			}
		}

		return result;
	}

	/**
	 * Edits only open shapes. A held main dot may close the shape, and a press with no dot held
	 * that moved no more than touchSlop appends a main dot at the up position plus a middle dot
	 * halfway from the previous main dot. Example: previous dot at (100, 100) and a tap at (140,
	 * 120) give a middle dot at (120, 110), so the new segment starts straight. Released
	 * middle-dot drags and closed shapes only drop the hold.
	 */
	private void touchUp(View parent, float touchX, float touchY) {
		ableToMoveShape = false;

		if (hitInfo.type != HitType.MIDDLE_DOT && isFirstAndLastDotConnected == false) {
			if (hitInfo.type == HitType.MAIN_DOT) {
				// Snapshot before connectMainDot may add or replace dots.
				setUndoBackupContainer();
				connectMainDot(touchX, touchY);
			} else {
				// 짧은 터치(멈추고 있는 터치) - 새 Main dot과 이전 dot과의 Mid dot 생성
				if (TouchHelper.spacing(prevMainDotPoint, new PointF(touchX, touchY)) <= touchSlop) {
					setUndoBackupContainer();
					PointF currentPoint = new PointF(touchX, touchY);
					pointContainer.add(new FreeDrawPointInfo(currentPoint, currentMatrix));

					int size = pointContainer.size();
					if (size >= 2) {
						FreeDrawPointInfo prevPointInfo = pointContainer.get(size - 2);
						PointF prevPoint = getComputedPoint(prevPointInfo);
						PointF midPoint = TouchHelper.midPointF(prevPoint, currentPoint);
						middlePointContainer.add(new FreeDrawPointInfo(midPoint, currentMatrix));
					}
				}
			}

			// Re-evaluated after the edit so the first dot pulses when the open ends have come
			// close.
			startAnimation = checkMainDotAnimatable();
			hitInfo.reset();
			clearPath();

			parent.invalidate();
		} else {
			hitInfo.reset();
			clearPath();

			parent.invalidate();
		}
	}

	/**
	 * Three cases close the shape. A press on the first dot that moved no more than
	 * DOT_CONNECT_DISTANCE appends a closing dot. Releasing the first of three or more dots near
	 * the last dot snaps it onto the last, and releasing the last dot near the first snaps it onto
	 * the first. The five-index overload takes the dragged dot, the dot it snaps to, and the
	 * start, middle and end indices of the segment on the dragged dot.
	 */
	protected boolean connectMainDot(float touchX, float touchY) {
		boolean connected = false;
		int size = pointContainer.size();
		float distance = TouchHelper.spacing(prevMainDotPoint, new PointF(touchX, touchY));
		// 처음과 끝 중간점 연결
		if (hitInfo.index == 0 && distance <= DOT_CONNECT_DISTANCE) {
			connected = forceConnection();
		} else if (hitInfo.index == 0 && size >= 3) { // 첫번째 Dot과 끝에서 1개 이상 이후 Dot 이동
			connected = forceConnection(hitInfo.index, size - 1, hitInfo.index, hitInfo.index, hitInfo.index + 1);
		} else if (hitInfo.index == size - 1 && size >= 3) { // 끝에 Dot과 첫번째 이전 Dot 이동
			connected = forceConnection(hitInfo.index, 0, hitInfo.index - 1, hitInfo.index - 1, hitInfo.index);
		}
		return connected;
	}

	// 처음과 끝 윗라인 강제 이음
	private boolean forceConnection() {
		// Closes the shape by appending a dot at the first dot's current position, plus a middle
		// dot halfway between the old last dot and the first; hitInfo.index is 0 here, so
		// endPointInfo is the first dot. With only two dots this is refused while middle dot 0
		// still sits at the midpoint of the same pair (compared by equalsInt), because the closing
		// segment would lie on the existing one. With three or more dots it always closes.
		int size = pointContainer.size();
		FreeDrawPointInfo startPointInfo = pointContainer.get(size - 1);
		PointF startPoint = getComputedPoint(startPointInfo);
		FreeDrawPointInfo endPointInfo = pointContainer.get(hitInfo.index);
		PointF endPoint = getComputedPoint(endPointInfo);
		PointF midPoint = TouchHelper.midPointF(startPoint, endPoint);

		// pre point 2, mid point 1
		if (size == 2) {
			FreeDrawPointInfo prevMidPointInfo = middlePointContainer.get(hitInfo.index);
			PointF prevMidPoint = getComputedPoint(prevMidPointInfo);

			if (!midPoint.equalsInt(prevMidPoint)) {
				isFirstAndLastDotConnected = true;
				pointContainer.add(new FreeDrawPointInfo(endPoint, currentMatrix));
				middlePointContainer.add(new FreeDrawPointInfo(midPoint, currentMatrix));
				return true;
			}
		}
		// pre point 3, mid point 2
		else if (size > 2) {
			isFirstAndLastDotConnected = true;
			pointContainer.add(new FreeDrawPointInfo(endPoint, currentMatrix));
			middlePointContainer.add(new FreeDrawPointInfo(midPoint, currentMatrix));
			return true;
		}

		return false;
	}

	/**
	 * Acts only if the dragged dot now lies within MAIN_DOT_TOLERANCE of the target on both axes.
	 * The dragged dot is then replaced by a new entry at the target's position, so the first and
	 * last dots coincide. If the segment's middle dot was still at its straight midpoint, it moves
	 * to the midpoint between the target and the segment's fixed end, which keeps that segment
	 * straight after the snap.
	 */
	private boolean forceConnection(int moveindex, int targetIndex, int startIndex, int midIndex, int endIndex) {
		FreeDrawPointInfo movePointInfo = pointContainer.get(moveindex);
		PointF movePoint = getComputedPoint(movePointInfo);

		FreeDrawPointInfo targetPointInfo = pointContainer.get(targetIndex);
		PointF targetPoint = getComputedPoint(targetPointInfo);
		RectF rect = getClickableRect(targetPoint, MAIN_DOT_TOLERANCE); // 드랍된 Rect가 Move_idx

		if (rect.contains(movePoint.xPos, movePoint.yPos)) {
			FreeDrawPointInfo startPointInfo = pointContainer.get(startIndex);
			PointF startPoint = getComputedPoint(startPointInfo);
			FreeDrawPointInfo endPointInfo = pointContainer.get(endIndex);
			PointF endPoint = getComputedPoint(endPointInfo);
			FreeDrawPointInfo originMidPointInfo = middlePointContainer.get(midIndex);
			PointF originMidPoint = getComputedPoint(originMidPointInfo);

			PointF midPoint = TouchHelper.midPointF(startPoint, endPoint);
			// 중점 같으면 다른 중점 선택
			boolean sameMidPoint = originMidPoint.equalsInt(midPoint);

			if (sameMidPoint) {
				if (moveindex == 0) {
					midPoint.set(TouchHelper.midPointF(targetPoint, endPoint));
				} else {
					midPoint.set(TouchHelper.midPointF(startPoint, targetPoint));
				}
			}

			// With exactly three dots, the snap leaves two segments between the same pair of dots,
			// so it is refused when both would have the same middle dot and the two curves would
			// coincide. i picks the other segment's middle dot: 1 when dot 0 moved, 0 when the
			// last dot moved.
			if (pointContainer.size() != 3) {
				isFirstAndLastDotConnected = true;

				if (sameMidPoint) {
					originMidPointInfo.point.set(midPoint);
					originMidPointInfo.matrix.set(currentMatrix);
				}
				pointContainer.remove(moveindex);
				pointContainer.add(moveindex, new FreeDrawPointInfo(targetPoint, currentMatrix));
				return true;
			} else {
				int i = moveindex == 0 ? 1 : 0;
				FreeDrawPointInfo prevMidPointInfo = middlePointContainer.get(i);
				PointF prevMidPoint = getComputedPoint(prevMidPointInfo);

				// pre point 3
				if (!midPoint.equalsInt(prevMidPoint)) {
					isFirstAndLastDotConnected = true;

					if (sameMidPoint) {
						originMidPointInfo.point.set(midPoint);
						originMidPointInfo.matrix.set(currentMatrix);
					}
					pointContainer.remove(moveindex);
					pointContainer.add(moveindex, new FreeDrawPointInfo(targetPoint, currentMatrix));
					return true;
				}
			}
		}
		return false;
	}

	protected PointF getComputedPoint(FreeDrawPointInfo pointInfo) {
		return getComputedPoint(pointInfo, null);
	}

	/**
	 * Maps a stored point into the current view, then through concatMatrix when one is given.
	 * getComputedMatrix returns the shared computedMatrix field, so the postConcat here lasts only
	 * until its next call resets it.
	 */
	protected PointF getComputedPoint(FreeDrawPointInfo pointInfo, Matrix concatMatrix) {
		Matrix computedMatrix = getComputedMatrix(currentMatrix, pointInfo);

		if (concatMatrix != null) {
			computedMatrix.postConcat(concatMatrix);
		}

		PointF point = pointInfo.point;
		points[0] = point.xPos;
		points[1] = point.yPos;

		computedMatrix.mapPoints(points);
		return new PointF(points[0], points[1]);
	}

	/**
	 * Builds a matrix that moves a point stored under pointMatrix to where the same content sits
	 * under currentMatrix. It scales by currentScale / pathScale about the point's position under
	 * the stored matrix, then shifts by the gap between the point's positions under the two
	 * matrices. Only the X scale entry is read, and it is applied to both axes. Example: stored
	 * matrix translates by (5, 0), current by (15, 0), both at scale 1, point (10, 0): points =
	 * (15, 0), currentPoints = (25, 0), shift (10, 0), so the point maps to (20, 0).
	 */
	private Matrix getComputedMatrix(Matrix currentMatrix, FreeDrawPointInfo pointInfo) {
		Matrix pointMatrix = pointInfo.matrix;
		PointF pointValue = pointInfo.point;

		currentMatrix.getValues(matrixValues1);
		pointMatrix.getValues(matrixValues2);

		float currentScale = matrixValues1[Matrix.MSCALE_X];
		float pathScale = matrixValues2[Matrix.MSCALE_X];
		float scale = currentScale / pathScale;

		float[] points = { pointValue.xPos, pointValue.yPos };
		pointMatrix.mapPoints(points);

		float[] currentPoints = { pointValue.xPos, pointValue.yPos };
		currentMatrix.mapPoints(currentPoints);

		float dx = currentPoints[0] - points[0];
		float dy = currentPoints[1] - points[1];

		computedMatrix.reset();
		// Example with zoom only: stored identity, current scale 2, point (10, 10); scaling about
		// (10, 10) leaves it in place and the shift of (10, 10) gives (20, 20).
		computedMatrix.postScale(scale, scale, points[0], points[1]);
		computedMatrix.postTranslate(dx, dy);

		return computedMatrix;
	}

	/**
	 * Joins main dot i-1 to main dot i with a quadratic curve whose control point makes the curve
	 * pass through middle dot i-1, so there must be a middle dot for every consecutive pair.
	 */
	protected void makeDrawingPath() {
		drawingPath.reset();

		int size = pointContainer.size();
		for (int i = 0; i < size; i++) {
			FreeDrawPointInfo currentPointInfo = pointContainer.get(i);
			PointF currentPoint = getComputedPoint(currentPointInfo);

			// moveTo alone leaves Path.isEmpty() true, so the zero-length lineTo marks the path as
			// non-empty and every later dot takes the curve branch.
			if (drawingPath.isEmpty()) {
				drawingPath.moveTo(currentPoint.xPos, currentPoint.yPos);
				drawingPath.lineTo(currentPoint.xPos, currentPoint.yPos);
			} else {
				FreeDrawPointInfo startPointInfo = pointContainer.get(i - 1);
				PointF startPoint = getComputedPoint(startPointInfo);
				FreeDrawPointInfo midPointInfo = middlePointContainer.get(i - 1);
				PointF midPoint = getComputedPoint(midPointInfo);
				PointF controllPoint = getCurveControllPoint(midPoint.xPos, midPoint.yPos, startPoint, currentPoint);

				drawingPath.quadTo(controllPoint.xPos, controllPoint.yPos, currentPoint.xPos, currentPoint.yPos);
			}
		}
	}

	/**
	 * The outside shade is drawn first, then the line, the highlighted segments and the main dots,
	 * with middle dots last so they stay on top. The minimap skips the shade, and preview mode
	 * hides the line and all dots.
	 */
	@Override
	public void onDraw(View parent, Canvas parentCanvas, boolean fromPreviewMinimap) {
		makeDrawingPath();

		if (!fromPreviewMinimap) {
			clipPath(parent, parentCanvas);
		}

		if (!previewMode) {
			parentCanvas.drawPath(drawingPath, paint);
		}

		drawPressedPath(parentCanvas);
		drawMainDot(parent, parentCanvas);
		drawMiddleDot(parentCanvas);
	}

	/**
	 * Only for a closed shape: DIFFERENCE clipping leaves out the inside of drawingPath, so
	 * filling the view's rect shades only the outside. Save and restore keep that clip from
	 * cutting off the dots drawn afterwards.
	 */
	private void clipPath(View parent, Canvas parentCanvas) {
		if (isFirstAndLastDotConnected) {
			parentCanvas.save();
			Rect viewDrawingRect = new Rect();
			parent.getDrawingRect(viewDrawingRect);
			parentCanvas.clipPath(drawingPath, Region.Op.DIFFERENCE);
			parentCanvas.drawRect(viewDrawingRect, previewMode ? previewPaint : outsidePaint);
			parentCanvas.restore();
		}
	}

	/**
	 * Highlights the segments attached to the held dot. For a main dot these are the segments on
	 * either side of it; when dot 0 of a closed shape is held, the closing segment from dot size-2
	 * is added, drawn to dot 0 since it shares the last dot's position. A held middle dot
	 * highlights only its own segment.
	 */
	protected void drawPressedPath(Canvas parentCanvas) {
		if (hitInfo.type == HitType.MAIN_DOT && hitInfo.index != NO_HIT) {

			if (isFirstAndLastDotConnected && hitInfo.index == 0) {
				int size = pointContainer.size();
				int middleDotListSize = middlePointContainer.size();
				drawPressedPath(parentCanvas, size - 2, middleDotListSize - 1, 0);
			}

			if (hitInfo.index - 1 >= 0) {
				drawPressedPath(parentCanvas, hitInfo.index - 1, hitInfo.index - 1, hitInfo.index);
			}

			if (hitInfo.index + 1 < pointContainer.size()) {
				drawPressedPath(parentCanvas, hitInfo.index, hitInfo.index, hitInfo.index + 1);
			}

		} else if (hitInfo.type == HitType.MIDDLE_DOT && hitInfo.index != NO_HIT) {
			drawPressedPath(parentCanvas, hitInfo.index, hitInfo.index, hitInfo.index + 1);
		}
	}

	/**
	 * Draws one segment in relatedLinePaint with the same control-point rule as makeDrawingPath,
	 * so the highlight lies over the line.
	 */
	private void drawPressedPath(Canvas parentCanvas, int startIndex, int midIndex, int endIndex) {
		FreeDrawPointInfo startPointInfo = pointContainer.get(startIndex);
		PointF startPoint = getComputedPoint(startPointInfo);
		FreeDrawPointInfo endPointInfo = pointContainer.get(endIndex);
		PointF endPoint = getComputedPoint(endPointInfo);
		FreeDrawPointInfo midPointInfo = middlePointContainer.get(midIndex);
		PointF midPoint = getComputedPoint(midPointInfo);

		PointF controllPoint = getCurveControllPoint(midPoint.xPos, midPoint.yPos, startPoint, endPoint);

		pressedDrawingPath.reset();
		pressedDrawingPath.moveTo(startPoint.xPos, startPoint.yPos);
		pressedDrawingPath.quadTo(controllPoint.xPos, controllPoint.yPos, endPoint.xPos, endPoint.yPos);

		parentCanvas.drawPath(pressedDrawingPath, relatedLinePaint);
	}

	/**
	 * A null drawable means no icon; this is used for the first dot of a closed shape when it is
	 * not held, because the last dot's icon covers that spot. While startAnimation is set, the
	 * first dot is drawn pulsing and the view is invalidated again from inside onDraw, so frames
	 * keep coming until the flag is cleared. Otherwise the pulse state is reset so the next pulse
	 * starts from full size.
	 */
	private void drawMainDot(View parent, Canvas parentCanvas) {
		if (!previewMode) {
			int size = pointContainer.size();
			for (int i = 0; i < size; i++) {
				FreeDrawPointInfo pointInfo = pointContainer.get(i);
				PointF point = getComputedPoint(pointInfo);

				Drawable drawable = getMainDotDrawable(i, size);
				if (drawable == null) {
					continue;
				}

				int halfWidth = drawable.getIntrinsicWidth() / 2;
				int halfHeight = drawable.getIntrinsicHeight() / 2;

				if (i == 0) {
					if (startAnimation) {
						setMainDotAnimation(parentCanvas, drawable, point, halfWidth, halfHeight);
						parent.invalidate(); // Invalidate
						continue;
					} else {
						// 초기화
						animationLength = 0;
						animationDirection = 1;
					}
				}

				drawable.setBounds((int) (point.xPos - halfWidth), (int) (point.yPos - halfHeight),
						(int) (point.xPos + halfWidth), (int) (point.yPos + halfHeight));
				drawable.draw(parentCanvas);
			}
		}
	}

	/**
	 * Clamps animationLength to the range 0 to halfWidth / 2 and reverses direction at either end
	 * before using it, then steps it by half a pixel. Example: a 40-pixel-wide icon gives
	 * halfWidth 20, so it shrinks by up to 10 pixels per side, about 20 frames down and 20 back
	 * up. The height shrinks by the same amount as the width.
	 */
	private void setMainDotAnimation(Canvas parentCanvas, Drawable drawable, PointF point, int halfWidth, int halfHeight) {
		if (animationLength > halfWidth / 2) {
			animationLength = halfWidth / 2;
			animationDirection = -1;
		} else if (animationLength < 0) {
			animationLength = 0;
			animationDirection = 1;
		}

		int scaledHalfWidth = (int) (halfWidth - animationLength);
		int scaledHalfHeight = (int) (halfHeight - animationLength);

		animationLength += (0.5f * animationDirection);

		drawable.setBounds((int) (point.xPos - scaledHalfWidth), (int) (point.yPos - scaledHalfHeight),
				(int) (point.xPos + scaledHalfWidth), (int) (point.yPos + scaledHalfHeight));
		drawable.draw(parentCanvas);
	}

	/**
	 * The first dot pulses as a hint that the open shape can be closed. There must be at least two
	 * dots, the ends must differ (equal ends mean the shape is closed), and they must lie within
	 * animationDistance of each other. With exactly two dots, a straight segment is excluded,
	 * matching the case in which forceConnection refuses to close.
	 */
	private boolean checkMainDotAnimatable() {
		if (pointContainer.size() > 1) {
			FreeDrawPointInfo firstPointInfo = pointContainer.get(0);
			PointF firstPoint = getComputedPoint(firstPointInfo);
			FreeDrawPointInfo lastPointInfo = pointContainer.get(pointContainer.size() - 1);
			PointF lastPoint = getComputedPoint(lastPointInfo);

			if (firstPoint.equals(lastPoint)) {
				return false;
			}

			if (pointContainer.size() == 2) {
				PointF midPoint = TouchHelper.midPointF(firstPoint, lastPoint);

				if (middlePointContainer.isEmpty()) {
					return false;
				}

				FreeDrawPointInfo prevMidPointInfo = middlePointContainer.get(0);
				PointF prevMidPoint = getComputedPoint(prevMidPointInfo);

				if (midPoint.equalsInt(prevMidPoint)) {
					return false;
				}
			}

			return TouchHelper.spacing(firstPoint, lastPoint) <= animationDistance;
		}

		return false;
	}

	private void drawMiddleDot(Canvas parentCanvas) {
		if (!previewMode && useMiddleDot) {
			int size = middlePointContainer.size();
			for (int i = 0; i < size; i++) {
				FreeDrawPointInfo pointInfo = middlePointContainer.get(i);
				PointF point = getComputedPoint(pointInfo);

				// This local shadows the field of the same name and holds whichever icon, pressed
				// or normal, is drawn for middle dot i.
				Drawable pressedMiddleDot;
				boolean pressed = isMiddleDotPressed(i, size);

				if (pressed) {
					pressedMiddleDot = this.pressedMiddleDot;
				} else {
					pressedMiddleDot = this.middleDot;
				}

				int halfWidth = pressedMiddleDot.getIntrinsicWidth() / 2;
				int halfHeight = pressedMiddleDot.getIntrinsicHeight() / 2;

				pressedMiddleDot.setBounds((int) (point.xPos - halfWidth), (int) (point.yPos - halfHeight),
						(int) (point.xPos + halfWidth), (int) (point.yPos + halfHeight));
				pressedMiddleDot.draw(parentCanvas);
			}
		}
	}

	/**
	 * A held main dot i lights middle dots i-1 and i, the ones on its two segments; for dot 0 of a
	 * closed shape the last middle dot, on the closing segment, is lit too. A held middle dot
	 * lights only itself.
	 */
	private boolean isMiddleDotPressed(int index, int containerSize) {
		boolean pressed = false;

		if (hitInfo.type == HitType.MAIN_DOT) {
			if (index == hitInfo.index || index == hitInfo.index - 1
					|| (isFirstAndLastDotConnected && index == containerSize - 1 && hitInfo.index == 0))
				pressed = true;
			else
				pressed = false;
		} else if (hitInfo.type == HitType.MIDDLE_DOT) {
			if (hitInfo.index == index)
				pressed = true;
			else
				pressed = false;
		}

		return pressed;
	}

	private void clearUndoBackupContainer() {
		pointUndoBackupContainer.clear();
		middlePointUndoBackupContainer.clear();
	}

	/**
	 * Takes the snapshot only when both backups are empty, so the state before a gesture's first
	 * change survives its later steps. On an empty drawing nothing is copied, so placing the first
	 * dot records no undo entry, and undo then falls back to clearing.
	 */
	private void setUndoBackupContainer() {
		if (pointUndoBackupContainer.isEmpty() && middlePointUndoBackupContainer.isEmpty()) {
			for (FreeDrawPointInfo pointInfo : pointContainer) {
				pointUndoBackupContainer.add(new FreeDrawPointInfo(pointInfo.point, pointInfo.matrix));
			}

			for (FreeDrawPointInfo pointInfo : middlePointContainer) {
				middlePointUndoBackupContainer.add(new FreeDrawPointInfo(pointInfo.point, pointInfo.matrix));
			}
		}
	}

	/**
	 * After a clear(), the next push first adds an empty pair so undo can return to the cleared
	 * state. The backup is then pushed as new FreeDrawPointInfo entries, one pair of lists per
	 * gesture, only when something was snapshotted.
	 */
	private void pushUndoStatck() {

		if (isClear) {
			pointUndoStack.add(new ArrayList<FreeDrawPointInfo>());
			middlePointUndoStatck.add(new ArrayList<FreeDrawPointInfo>());
			isClear = false;
		}

		if (!pointUndoBackupContainer.isEmpty() || !middlePointUndoBackupContainer.isEmpty()) {
			ArrayList<FreeDrawPointInfo> newPointContiner = new ArrayList<FreeDrawPointInfo>();

			for (FreeDrawPointInfo pointInfo : pointUndoBackupContainer) {
				newPointContiner.add(new FreeDrawPointInfo(pointInfo.point, pointInfo.matrix));
			}

			pointUndoStack.push(newPointContiner);

			ArrayList<FreeDrawPointInfo> newMiddlePointContiner = new ArrayList<FreeDrawPointInfo>();

			for (FreeDrawPointInfo pointInfo : middlePointUndoBackupContainer) {
				newMiddlePointContiner.add(new FreeDrawPointInfo(pointInfo.point, pointInfo.matrix));
			}

			middlePointUndoStatck.push(newMiddlePointContiner);
		}
	}

	/**
	 * Pushes the current dots as an undo step before emptying both containers, then flags isClear
	 * for the next push and resets the closed and pulse state.
	 */
	@Override
	public void clear() {
		super.clearPath();
		setUndoBackupContainer();

		pushUndoStatck();
		clearUndoBackupContainer();
		pointContainer.clear();
		middlePointContainer.clear();

		isFirstAndLastDotConnected = false;
		startAnimation = false;

		isClear = true;
	}

	@Override
	public boolean isClearable() {
		return !pointContainer.isEmpty(); // isEmpty면false, 값있으면 true
	}

	/**
	 * True while dots are on screen even with an empty stack, because undo then clears them.
	 */
	@Override
	public boolean isAbleToUndo() {
		return !pointUndoStack.isEmpty() || !pointContainer.isEmpty();
	}

	@Override
	public boolean isAbleToCrop() {
		return isFirstAndLastDotConnected;
	}

	@Override
	public void setCurrentImageViewMatrix(Matrix matrix) {
		currentMatrix.set(matrix);
	}

	/**
	 * Copies drawingPath as last rebuilt in onDraw, so it holds the dots as of the latest draw.
	 */
	@Override
	public Path getCropPath() {
		return new Path(drawingPath);
	}

	/**
	 * Exports the shape as path commands: an M entry with the first dot, then one QC entry per
	 * segment holding the end point followed by the control point, then a Z entry carrying the
	 * last dot. Points are mapped into the current view and then through imageMatrix. A single dot
	 * yields only M, and an empty drawing yields an empty list.
	 */
	@Override
	public List<PathItem> getCropPathItem(Matrix imageMatrix) {

		List<PathItem> pathItemList = new ArrayList<PathItem>();

		int size = pointContainer.size();

		for (int i = 0; i < size; i++) {
			FreeDrawPointInfo currentPointInfo = pointContainer.get(i);
			PointF currentPoint = getComputedPoint(currentPointInfo, imageMatrix);

			if (pathItemList.isEmpty()) {
				List<PointItem> pointItem = new ArrayList<PointItem>();
				pointItem.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
				PathItem pathItem = new PathItem(PathItem.PathType.M, pointItem);
				pathItemList.add(pathItem);

			} else {
				FreeDrawPointInfo startPointInfo = pointContainer.get(i - 1);
				PointF startPoint = getComputedPoint(startPointInfo, imageMatrix);
				FreeDrawPointInfo midPointInfo = middlePointContainer.get(i - 1);
				PointF midPoint = getComputedPoint(midPointInfo, imageMatrix);
				PointF controllPoint = getCurveControllPoint(midPoint.xPos, midPoint.yPos, startPoint, currentPoint);

				// Curve
				List<PointItem> pointItem = new ArrayList<PointItem>();
				pointItem.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
				pointItem.add(new PointItem(controllPoint.xPos, controllPoint.yPos));
				PathItem pathItem = new PathItem(PathItem.PathType.QC, pointItem);
				pathItemList.add(pathItem);

				if (i == size - 1) {
					// Close
					List<PointItem> lastPointItem = new ArrayList<PointItem>();
					lastPointItem.add(new PointItem(currentPoint.xPos, currentPoint.yPos));
					PathItem lastPathItem = new PathItem(PathItem.PathType.Z, lastPointItem);
					pathItemList.add(lastPathItem);
				}
			}
		}

		return pathItemList;
	}

	/**
	 * Pops both stacks independently and uses the popped lists directly as the new containers. The
	 * closed flag is then derived from whether the ends coincide, and the pulse is re-checked.
	 */
	@Override
	public void undo() {

		if (!pointUndoStack.isEmpty()) {
			pointContainer = pointUndoStack.pop();
		} else {
			pointContainer.clear();
		}

		if (!middlePointUndoStatck.isEmpty()) {
			middlePointContainer = middlePointUndoStatck.pop();
		} else {
			middlePointContainer.clear();
		}

		startAnimation = checkMainDotAnimatable();
		setFirstAndLastDotConnection();
	}

	private void setFirstAndLastDotConnection() {
		if (pointContainer.size() < 2) {
			isFirstAndLastDotConnected = false;
		} else {
			FreeDrawPointInfo firstPointInfo = pointContainer.get(0);

			FreeDrawPointInfo lastPointInfo = pointContainer.get(pointContainer.size() - 1);
			// Compares the computed points, since the stored ones may be kept under different
			// matrices. A closed shape keeps its last dot at the same position as the first.
			isFirstAndLastDotConnected = getComputedPoint(firstPointInfo).equalsInt(getComputedPoint(lastPointInfo));
		}
	}

	/**
	 * Preview is entered only for a closed shape with no dot held; any other request turns it off.
	 */
	@Override
	public void setPreviewMode(boolean enabled) {
		previewMode = enabled && isFirstAndLastDotConnected && hitInfo.type == HitType.NONE && hitInfo.index == NO_HIT;
	}

	@Override
	public boolean isPreviewMode() {
		return previewMode;
	}

	@Override
	public void resetTouchStatus() {
		hitInfo.reset();
	}

	public void setOnBitmapClearListener(FreeDrawView.OnBitmapClearListener listener) {
		bitmapClearListener = listener;
	}

	private boolean checkAbleToMoveShape(RectF availableRect) {
		return ableToMoveShape && !isPreviewMode() && availableRect != null;
	}

	/**
	 * Moves the whole shape by adding the finger's step to every stored matrix. distX is old minus
	 * new, and updatePosition scales it by the stored-to-current scale ratio before postTranslate.
	 * getComputedMatrix turns a translation t on a stored matrix into a shift of -t × currentScale
	 * / pathScale, so each dot moves by exactly the finger's step. Example at equal scales: the
	 * finger moves from x 100 to 110, distX is -10, each matrix translates by -10 and each dot
	 * shifts by +10.
	 */
	private void moveCompletedShape(View parent, float touchX, float touchY, RectF availableRect) {
		if (checkAbleToMoveShape(availableRect) == false) {
			return;
		}

		boolean newBackup = pointUndoBackupContainer.isEmpty() && middlePointUndoBackupContainer.isEmpty();
		setUndoBackupContainer();

		float distX = oldTouchPoint.xPos - touchX;
		float distY = oldTouchPoint.yPos - touchY;

		updatePosition(pointContainer, distX, distY, false);
		updatePosition(middlePointContainer, distX, distY, false);

		RectF shapeRectF = getShapeRect(pointContainer);

		// If the main dots' bounding box leaves availableRect, the step is applied again with
		// restore set to take it back. An axis still fully inside keeps its move, because its
		// distance is zeroed first; when both axes leave, nothing moves. Middle dots and curve
		// bulges do not count toward the box.
		if (availableRect.contains(shapeRectF) == false) {
			boolean update = false;

			if (shapeRectF.left >= availableRect.left && shapeRectF.right <= availableRect.right) {
				distX = 0;
				update = true;
			}

			if (shapeRectF.top >= availableRect.top && shapeRectF.bottom <= availableRect.bottom) {
				distY = 0;
				update = true;
			}

			updatePosition(pointContainer, distX, distY, true);
			updatePosition(middlePointContainer, distX, distY, true);
			oldTouchPoint.set(touchX, touchY);

			if (update) {
				parent.invalidate();
			} else if (newBackup) {
				// Nothing moved in this gesture yet, so the backup is dropped and no undo entry is
				// pushed for it.
				clearUndoBackupContainer();
			}
		} else {
			oldTouchPoint.set(touchX, touchY);
			parent.invalidate();
		}

	}

	/**
	 * restore negates the offset, which reverses an earlier call made with the same distances. X
	 * and Y each use their own scale entries.
	 */
	private void updatePosition(ArrayList<FreeDrawPointInfo> container, float distX, float distY, boolean restore) {

		for (FreeDrawPointInfo info : container) {
			info.matrix.getValues(matrixValues1);
			currentMatrix.getValues(matrixValues2);

			float dx = distX * (matrixValues1[Matrix.MSCALE_X] / matrixValues2[Matrix.MSCALE_X]);
			float dy = distY * (matrixValues1[Matrix.MSCALE_Y] / matrixValues2[Matrix.MSCALE_Y]);

			if (restore) {
				dx = -dx;
				dy = -dy;
			}

			info.matrix.postTranslate(dx, dy);
		}
	}

	private RectF getShapeRect(ArrayList<FreeDrawPointInfo> pointContainer) {
		RectF rectF = null;

		for (FreeDrawPointInfo info : pointContainer) {
			PointF point = getComputedPoint(info);

			if (rectF == null) {
				rectF = new RectF(point.xPos, point.yPos, point.xPos, point.yPos);
			} else {
				if (point.xPos < rectF.left) {
					rectF.left = point.xPos;
				}

				if (point.yPos < rectF.top) {
					rectF.top = point.yPos;
				}

				if (point.xPos > rectF.right) {
					rectF.right = point.xPos;
				}

				if (point.yPos > rectF.bottom) {
					rectF.bottom = point.yPos;
				}
			}
		}

		if (rectF == null) { // pointContainer 가 없는 경우
			rectF = new RectF();
		}
		return rectF;
	}

	/**
	 * Any held dot consumes the move. A main dot is moved together with its neighbouring middle
	 * dots, and a middle dot is moved to the finger to bend its segment. The snapshot is taken
	 * first so undo restores the state from before the drag. Dragging main dot 0 turns the pulse
	 * off; dragging another main dot, or middle dot 0, re-checks whether the ends are close.
	 */
	private boolean moveDot(View parent, float touchX, float touchY) {
		boolean consumed = false;

		if (hitInfo.type != HitType.NONE && hitInfo.index != NO_HIT) {
			setUndoBackupContainer();

			if (hitInfo.type == HitType.MAIN_DOT) {
				moveMainDot(touchX, touchY);
				startAnimation = hitInfo.index != 0 && checkMainDotAnimatable();
			} else if (hitInfo.type == HitType.MIDDLE_DOT) {
				curveMiddleDot(touchX, touchY);

				if (hitInfo.index == 0) {
					startAnimation = consumed = checkMainDotAnimatable();
				}
			}

			if (bitmapClearListener != null) {
				bitmapClearListener.clear();
			}

			parent.invalidate();
			consumed = true;
		}

		return consumed;
	}

	/**
	 * Middle dots are updated before the main dot, because setMiddleDotPosition reads the dot's
	 * old position to decide whether a segment was straight. For dot 0 of a closed shape, the
	 * first and last dots move together since they share a position, and both middle dot 0 and the
	 * last middle dot are adjusted.
	 */
	private void moveMainDot(float touchX, float touchY) {
		int size = pointContainer.size();
		if (size > hitInfo.index) {

			if (isFirstAndLastDotConnected && hitInfo.index == 0) {
				setMiddleDotPosition(touchX, touchY, hitInfo.index, hitInfo.index, hitInfo.index + 1);
				setMiddleDotPosition(touchX, touchY, size - 1, size - 2, size - 2);

				FreeDrawPointInfo startPointInfo = pointContainer.get(0);
				startPointInfo.point.set(touchX, touchY);
				startPointInfo.matrix.set(currentMatrix);

				FreeDrawPointInfo endPointInfo = pointContainer.get(size - 1);
				endPointInfo.point.set(touchX, touchY);
				endPointInfo.matrix.set(currentMatrix);
			} else {
				if (hitInfo.index - 1 >= 0) {
					setMiddleDotPosition(touchX, touchY, hitInfo.index, hitInfo.index - 1, hitInfo.index - 1);
				}

				if (hitInfo.index + 1 < size) {
					setMiddleDotPosition(touchX, touchY, hitInfo.index, hitInfo.index, hitInfo.index + 1);
				}

				FreeDrawPointInfo pointInfo = pointContainer.get(hitInfo.index);
				PointF mainDotPoint = pointInfo.point;
				Matrix matrix = pointInfo.matrix;

				mainDotPoint.set(touchX, touchY);
				matrix.set(currentMatrix);
			}
		}
	}

	/**
	 * startIndex is always the dragged dot and endIndex its fixed neighbour. A middle dot still at
	 * the straight midpoint moves to the midpoint between the neighbour and the finger, keeping
	 * the segment straight; a bent one stays where it is. Example: neighbour at (0, 0), dragged
	 * dot going from (10, 0) to (20, 0), middle dot at (5, 0): the middle dot becomes (10, 0).
	 */
	private void setMiddleDotPosition(float touchX, float touchY, int startIndex, int midIndex, int endIndex) {
		FreeDrawPointInfo startPointInfo = pointContainer.get(startIndex);
		PointF startPoint = getComputedPoint(startPointInfo);

		FreeDrawPointInfo endPointInfo = pointContainer.get(endIndex);
		PointF endPoint = getComputedPoint(endPointInfo);

		FreeDrawPointInfo originMidPointInfo = middlePointContainer.get(midIndex);
		PointF originMidPoint = getComputedPoint(originMidPointInfo);

		PointF midPoint = TouchHelper.midPointF(startPoint, endPoint);

		// 중점 같은 경우만 변경
		if (originMidPoint.equalsInt(midPoint)) {
			PointF newMidPoint = TouchHelper.midPointF(endPoint.xPos, endPoint.yPos, touchX, touchY);
			originMidPointInfo.point.set(newMidPoint);
			originMidPointInfo.matrix.set(currentMatrix);
		}
	}

	/**
	 * Moves the held middle dot to the finger; since the drawn curve passes through its middle
	 * dot, the segment bends toward the finger.
	 */
	private void curveMiddleDot(float touchX, float touchY) {
		FreeDrawPointInfo midPointInfo = middlePointContainer.get(hitInfo.index);
		PointF point = midPointInfo.point;
		Matrix matrix = midPointInfo.matrix;
		point.set(touchX, touchY);
		matrix.set(currentMatrix);
	}

	/**
	 * A quadratic curve is at (start + 2·control + end) / 4 halfway along, so control = 2·mid −
	 * (start + end) / 2 makes it pass through the middle dot there. Example: start (0, 0), end
	 * (10, 0), middle (5, 5) give control (5, 10), and (0 + 10 + 10) / 4 = 5, (0 + 20 + 0) / 4 = 5
	 * confirm the halfway point.
	 */
	private PointF getCurveControllPoint(float touchX, float touchY, PointF startPoint, PointF endPoint) {
		float controllPointX = 2 * touchX - (startPoint.xPos + endPoint.xPos) / 2;
		float controllPointY = 2 * touchY - (startPoint.yPos + endPoint.yPos) / 2;

		return new PointF(controllPointX, controllPointY);
	}

	/**
	 * Among the dots whose box holds the touch, the nearest wins. The strict comparison keeps the
	 * lower index on a tie, so when the first and last dots are equally near, dot 0 is chosen.
	 */
	private int getHitMainDotIndex(float touchX, float touchY) {
		int hitIndex = NO_HIT;
		float hitDistance = 0;

		int size = pointContainer.size();
		for (int i = 0; i < size; i++) {
			FreeDrawPointInfo pointInfo = pointContainer.get(i);
			PointF point = getComputedPoint(pointInfo);

			RectF rectF = getClickableRect(point, MAIN_DOT_TOLERANCE);

			if (rectF.contains(touchX, touchY)) {
				if (hitIndex == NO_HIT) {
					hitIndex = i;
					hitDistance = TouchHelper.spacing(touchX, touchY, point.xPos, point.yPos);
				} else {
					float newHitDistance = TouchHelper.spacing(touchX, touchY, point.xPos, point.yPos);
					if (newHitDistance < hitDistance) {
						hitIndex = i;
						hitDistance = newHitDistance;
					}
				}
			}
		}

		return hitIndex;
	}

	/**
	 * Same nearest-hit rule with the smaller box; with useMiddleDot off, no middle dot can be hit.
	 */
	private int getHitMiddleDotIndex(float touchX, float touchY) {
		if (!useMiddleDot) {
			return NO_HIT;
		}

		int hitIndex = NO_HIT;
		float hitDistance = 0;

		int middleDotListSize = middlePointContainer.size();
		for (int i = 0; i < middleDotListSize; i++) {
			FreeDrawPointInfo pointInfo = middlePointContainer.get(i);
			PointF point = getComputedPoint(pointInfo);

			RectF rectF = getClickableRect(point, MIDDLE_DOT_TOLERANCE);

			if (rectF.contains(touchX, touchY)) {
				if (hitIndex == NO_HIT) {
					hitIndex = i;
					hitDistance = TouchHelper.spacing(touchX, touchY, point.xPos, point.yPos);
				} else {
					float newHitDistance = TouchHelper.spacing(touchX, touchY, point.xPos, point.yPos);
					if (newHitDistance < hitDistance) {
						hitIndex = i;
						hitDistance = newHitDistance;
					}
				}
			}
		}

		return hitIndex;
	}

	/**
	 * Square box with sides of 2 × tolerance, centred on the point.
	 */
	private RectF getClickableRect(PointF point, int tolerance) {
		float left = point.xPos - tolerance;
		float top = point.yPos - tolerance;
		float right = point.xPos + tolerance;
		float bottom = point.yPos + tolerance;

		return new RectF(left, top, right, bottom);
	}

	/**
	 * In an open shape the held dot shows pressed, the first dot shows the start icon and the rest
	 * show the plain icon.
	 */
	private Drawable getMainDotDrawable(int index, int size) {
		Drawable drawable;

		if (isFirstAndLastDotConnected) {
			// 닫힌 도형
			drawable = getConnectedMainDotDrawable(index, size);
		} else {
			// 열린 도형
			if (hitInfo.type == HitType.MAIN_DOT && hitInfo.index == index) {
				drawable = this.pressedDot;
			} else {
				if (index == 0) {
					drawable = startDot;
				} else {
					drawable = commonDot;
				}
			}
		}

		return drawable;
	}

	/**
	 * In a closed shape the last dot stands for the shared first-and-last spot, so it shows
	 * pressed when either end is held. Dot 0 gets no icon unless it is itself the held dot.
	 */
	private Drawable getConnectedMainDotDrawable(int index, int size) {
		Drawable drawable;

		if (hitInfo.type == HitType.MAIN_DOT) {
			if (index == size - 1 && (hitInfo.index == 0 || hitInfo.index == size - 1)) {
				drawable = pressedDot;
			} else if (hitInfo.index == index) {
				drawable = pressedDot;
			} else if (index == 0) {
				drawable = null; // 첫번째인데 눌리지 않았으면 센터 이미지 없음.
			} else {
				drawable = commonDot;
			}
		} else {
			if (index == 0) {
				drawable = null;
			} else {
				drawable = commonDot;
			}
		}
		return drawable;
	}

	/**
	 * Stores both containers as save instances; an empty container is stored as null.
	 */
	@Override
	public void makeEditParam(PhotoStampEditParam editParam) {
		if (editParam != null) {
			editParam.freeDrawPointInfoList = getPointInfoSaveInstanceList();
			editParam.freeDrawMidPointInfoList = getMidPointInfoSaveInstanceList();
		}
	}

	private static final String PRAM_POINT_INFO_SAVE_LIST = "paramPointInfoSaveList";
	private static final String PRAM_MID_POINT_INFO_SAVE_LIST = "paramMidPointInfoSaveList";

	public void onSaveInstanceState(Bundle outState) {
		onSaveInstanceState(outState, PRAM_POINT_INFO_SAVE_LIST, PRAM_MID_POINT_INFO_SAVE_LIST);
	}

	/**
	 * Keys are written only for non-empty lists; a missing key reads back as null on restore, and
	 * resotorePointContainer skips a null list.
	 */
	protected void onSaveInstanceState(Bundle outState, String pointSaveKey, String midPointSaveKey) {

		ArrayList<FreeDrawPointInfoSaveInstance> saveList = getPointInfoSaveInstanceList();
		if (saveList != null && !saveList.isEmpty()) {
			outState.putParcelableArrayList(pointSaveKey, saveList);
		}

		ArrayList<FreeDrawPointInfoSaveInstance> saveMidList = getMidPointInfoSaveInstanceList();
		if (saveMidList != null && !saveMidList.isEmpty()) {
			outState.putParcelableArrayList(midPointSaveKey, saveMidList);
		}

	}

	private ArrayList<FreeDrawPointInfoSaveInstance> getPointInfoSaveInstanceList() {
		ArrayList<FreeDrawPointInfoSaveInstance> saveList;

		if (pointContainer.isEmpty()) {
			saveList = null;
		} else {
			saveList = new ArrayList<FreeDrawPointInfoSaveInstance>();

			for (FreeDrawPointInfo pointInfo : pointContainer) {
				saveList.add(new FreeDrawPointInfoSaveInstance(pointInfo.point, pointInfo.matrix));
			}
		}
		return saveList;
	}

	private ArrayList<FreeDrawPointInfoSaveInstance> getMidPointInfoSaveInstanceList() {
		ArrayList<FreeDrawPointInfoSaveInstance> saveList;

		if (middlePointContainer.isEmpty()) {
			saveList = null;
		} else {
			saveList = new ArrayList<FreeDrawPointInfoSaveInstance>();

			for (FreeDrawPointInfo pointInfo : middlePointContainer) {
				saveList.add(new FreeDrawPointInfoSaveInstance(pointInfo.point, pointInfo.matrix));
			}
		}

		return saveList;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		onRestoreInstanceState(savedInstanceState, PRAM_POINT_INFO_SAVE_LIST, PRAM_MID_POINT_INFO_SAVE_LIST);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState, String pointSaveKey, String midPointSaveKey) {

		ArrayList<FreeDrawPointInfoSaveInstance> pointSaveList = savedInstanceState
				.getParcelableArrayList(pointSaveKey);

		ArrayList<FreeDrawPointInfoSaveInstance> midPointSaveList = savedInstanceState
				.getParcelableArrayList(midPointSaveKey);

		resotorePointContainer(pointSaveList, midPointSaveList);
	}

	/**
	 * Appends the saved dots to whatever the containers already hold, then derives the closed flag
	 * from the restored ends. Undo history, hold and pulse state are not part of the saved data.
	 */
	public void resotorePointContainer(ArrayList<FreeDrawPointInfoSaveInstance> pointSaveList,
			ArrayList<FreeDrawPointInfoSaveInstance> midPointSaveList) {
		if (pointSaveList != null) {
			for (FreeDrawPointInfoSaveInstance instance : pointSaveList) {
				pointContainer.add(new FreeDrawPointInfo(instance.point, instance.matrixValues));
			}
		}

		if (midPointSaveList != null) {
			for (FreeDrawPointInfoSaveInstance instance : midPointSaveList) {
				middlePointContainer.add(new FreeDrawPointInfo(instance.point, instance.matrixValues));
			}
		}

		setFirstAndLastDotConnection();
	}

}
