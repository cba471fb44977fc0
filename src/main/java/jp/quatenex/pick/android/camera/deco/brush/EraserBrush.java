/*
 * Turns touch events into erasing strokes, painting with a transparent CLEAR-mode paint straight
 * onto the canvas given to setCanvas while collecting the mapped points. A down event only records
 * the start; movement is ignored until the finger leaves a small radius, after which the start dot
 * is drawn and each sample is offset by statusBarHeight, mapped through the matrix, drawn and
 * added to the path. On up the path is wrapped in an EraserAddCommand for the listener and
 * cleared.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.common.graphics.PointF;

public class EraserBrush {

	private static final int DEFAULT_THICKNESS = 15;
	/**
	 * Distance in touch pixels the finger must exceed from the down point before a stroke starts.
	 */
	public static final int TOUCH_MOVE_TOLERANCE = 3;
	private float oldPointX = 0, oldPointY = 0;
	public ArrayList<PointF> path = new ArrayList<PointF>();
	private float statusBarHeight = 0;
	private Paint paint;
	private Canvas canvas;
	private Matrix matrix;
	private PointF firstTouchPoint = new PointF();
	private BrushView.BrushCommandListener commandListener;
	/**
	 * True until the current gesture first passes the tolerance; reset on up so the next gesture
	 * checks again.
	 */
	public boolean checkActionMove = true;

	public EraserBrush() {
		paint = new Paint();
		paint.setStrokeWidth(DEFAULT_THICKNESS);
		setEraserDefaultProperties(paint);
	}

	public void setEraserDefaultProperties(Paint paint) {
		paint.setAntiAlias(true);
		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public boolean processTouchEvent(View invalidateView, MotionEvent event) {
		boolean drawable = false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStart(x, y);
			drawable = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (checkActionMove) {
				// Moves within 3 pixels of the start are dropped, so small jitter after a down
				// does not begin a stroke.
				if (BrushHelper.getDistance(firstTouchPoint.xPos, firstTouchPoint.yPos, x, y) <= TOUCH_MOVE_TOLERANCE) {
					break;
				}
			}
			checkActionMove = false;
			forceTouchDown(invalidateView);
			touchMove(invalidateView, event);
			drawable = true;
			break;
		case MotionEvent.ACTION_UP:
			// A tap that never passed the tolerance still gets its start dot here; touchUp then
			// adds the up point and emits a command.
			forceTouchDown(invalidateView);
			touchUp(invalidateView, x, y);
			drawable = true;
			checkActionMove = true;
			break;
		default:
			drawable = true;
		    break;
		}

		return drawable;
	}

	private void forceTouchDown(View invalidateView) {
		// Only the first call of a gesture adds the start point; later calls find the path
		// non-empty and do nothing.
		if (path.isEmpty()) {
			float newX = BrushHelper.getNewX(firstTouchPoint.xPos, matrix);
			float newY = BrushHelper.getNewY(firstTouchPoint.yPos + statusBarHeight, matrix);
			path.add(new PointF(newX, newY));
			int drawThickness = (int) paint.getStrokeWidth();
			if (paint != null && canvas != null) {
				canvas.drawCircle(newX, newY, drawThickness/2, paint);
				Rect rect = BrushHelper.getInvalidateRect(invalidateView, paint.getStrokeWidth(), firstTouchPoint.xPos, firstTouchPoint.yPos, firstTouchPoint.xPos, firstTouchPoint.yPos, matrix);
				invalidateView.invalidate(rect);				
			}
		}
	}

	public void forceTouchUp(View invalidateView, float x, float y) {
		if (path.isEmpty()) return;
		// Lets a caller end the current stroke, but not when nothing was collected or the point is
		// still within tolerance of the start.
		if (BrushHelper.getDistance(firstTouchPoint.xPos, firstTouchPoint.yPos, x, y) <= TOUCH_MOVE_TOLERANCE) return;
		touchUp(invalidateView, x, y);
	}

	private void touchStart(float x, float y) {
		path.clear();
		firstTouchPoint.xPos = x;
		firstTouchPoint.yPos = y;
		oldPointX = x;
		oldPointY = y;
	}

	private void touchMove(View invalidateView, MotionEvent event) {
		// MotionEvent batches earlier samples; replaying them in order keeps fast strokes
		// continuous instead of jumping to the latest point.
		if (event.getHistorySize() > 0) {
			for (int i = 0; i < event.getHistorySize(); i++) {
				float x = event.getHistoricalX(i);
				float y = event.getHistoricalY(i);
				onEraseTouchPoint(invalidateView, oldPointX, oldPointY, x, y);
				oldPointX = x;
				oldPointY = y;
			}
		}
		onEraseTouchPoint(invalidateView, oldPointX, oldPointY, event.getX(), event.getY());
		oldPointX = event.getX();
		oldPointY = event.getY();
	}

	private void touchUp(View invalidateView, float x, float y) {
		onEraseTouchPoint(invalidateView, oldPointX, oldPointY, x, y);
		EraserAddCommand command = new EraserAddCommand(paint, path);
		if (commandListener != null) {
			commandListener.pushCommand(command);
		}
		path.clear();
	}

	/**
	 * Draws one segment in canvas space while invalidating the view region from the unmapped touch
	 * coordinates; with a null canvas the point is still recorded but nothing is drawn or
	 * invalidated.
	 */
	private void onEraseTouchPoint(View invalidateView, float oldPointXTmp, float oldPointYTmp, float xTmp, float yTmp) {
		float x = BrushHelper.getNewX(xTmp, matrix);
		float y = BrushHelper.getNewY(statusBarHeight + yTmp, matrix);
		float oldPointX = BrushHelper.getNewX(oldPointXTmp, matrix);
		float oldPointY = BrushHelper.getNewY(statusBarHeight + oldPointYTmp, matrix);
		path.add(new PointF(x, y));
		int drawThickness = (int) paint.getStrokeWidth();
		if (canvas != null) {
			if (x == oldPointX && y == oldPointY) {
				canvas.drawCircle(x, y, drawThickness/2, paint);
			} else {
				canvas.drawCircle(x, y, drawThickness/2, paint);
				canvas.drawLine(oldPointX, oldPointY, x, y, paint);
			}
			Rect rect = BrushHelper.getInvalidateRect(invalidateView, paint.getStrokeWidth(), oldPointXTmp, oldPointYTmp, xTmp, yTmp, matrix);
			invalidateView.invalidate(rect);
		}
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	public void setStatusBarHeight(float statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	/**
	 * Affects only strokes drawn from now on; commands already pushed hold their own paint copy.
	 */
	public void setThickness(int thickness) {
		paint.setStrokeWidth(thickness);
	}
	
	public float getThickness() {
		return paint.getStrokeWidth();
	}
	
	public void setCommandListener(BrushView.BrushCommandListener bcl) {
		commandListener = bcl;
	}
	
	public void setCheckActionMove(boolean checkActionMove) {
		this.checkActionMove = checkActionMove;
	}
	
}
