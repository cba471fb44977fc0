/*
 * Overlay view that shows feedback for a retouch touch: either a smoothed path following the
 * finger or a CircleDrawable around it. The owner forwards touches through handleDown, handleMove
 * and handleUp, and touchState decides what onDraw paints. TOUCH_PREVIEW briefly shows the circle
 * at the centre after the size or strength changes. On handleUp the recorded path is measured so
 * getPathLength and getPathPosition can sample points along it. For directional brushes, the
 * circle is kept near the down point and rotated to follow the drag.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public class TouchOperationView extends View {
	enum TouchState {
		TOUCH_NONE,
		TOUCH_DOWN,
		TOUCH_MOVE,
		TOUCH_PREVIEW,
	}
	private TouchState touchState = TouchState.TOUCH_NONE;
	private RectF rect = new RectF();
	private Rect oldBounds = new Rect();

	private final CircleDrawable circleDrawable;
	private final Paint pathPaint;
	private final Path path;
	private final PathMeasure pathMeasure;
	/**
	 * The margin equals the maximum, so the offset computed in moveDrawable is never positive.
	 */
	private final float arcMoveMaxDistance;
	private final float arcDistanceMargin;
	private boolean drawPath;
	private float downX;
	private float downY;
	private float prevX0;
	private float prevY0;
	private float prevX1;
	private float prevY1;

	public TouchOperationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		circleDrawable = new CircleDrawable(context);

		pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);

		path = new Path();
		pathMeasure = new PathMeasure();

		float density = context.getResources().getDisplayMetrics().density;
		arcMoveMaxDistance = 30.0f * density;
		arcDistanceMargin = arcMoveMaxDistance;
	}

	/**
	 * Sets the look of the touch feedback for a retouch tool: a path along the finger for
	 * MOVE_PATH tools, otherwise the tool's circle (relative to the drag for tools whose brush
	 * turns with it).
	 */
	public void setTouchOperationUIType(Activity activity, TouchOperationUIType type) {
		drawPath = type.applyType == TouchOperationUIType.ApplyType.MOVE_PATH;
		// The brush image alpha reuses the circle's minimum and maximum alpha.
		circleDrawable.setBrushDrawable(activity, type.brushDrawableId, type.brushRotate,
				type.minCircleAlpha, type.maxCircleAlpha, type.minCircleAlpha, type.maxCircleAlpha);
		// Resetting the state keeps a path or circle from an earlier touch from being drawn.
		touchState = TouchState.TOUCH_NONE;
		invalidate();
	}

	public void handleDown(float x, float y) {
		touchState = TouchState.TOUCH_DOWN;
		downX = x;
		downY = y;

		// Both previous points start at the down position so the first curve segment begins
		// exactly there.
		if (drawPath) {
			path.reset();
			path.moveTo(x, y);
			prevX0 = x;
			prevY0 = y;
			prevX1 = x;
			prevY1 = y;
		} else {
			// true puts the circle under the finger and, in directional mode, records the anchor
			// point.
			moveDrawable(circleDrawable, (int) x, (int) y, true);
		}
	}

	public boolean handleMove(float x, float y) {
		if (touchState == TouchState.TOUCH_DOWN) {
			touchState = TouchState.TOUCH_MOVE;
		}

		if (drawPath) {
			// Midpoint smoothing: a quadratic curve uses the last touch as control point and ends
			// halfway to the new one. For example, prev (0,0) and now (10,20) end the segment at
			// (5,10).
			float x0 = (prevX0 + x) / 2;
			float y0 = (prevY0 + y) / 2;
			path.quadTo(prevX0, prevY0, x0, y0);
			// Only the box around the control point, the new end and the previous end is redrawn.
			invalidateWithPoints(prevX0, prevY0, x0, y0, prevX1, prevY1);
			prevX0 = x;
			prevY0 = y;
			prevX1 = x0;
			prevY1 = y0;
		} else {
			moveDrawable(circleDrawable, (int) x, (int) y, false);
		}
		return true;
	}

	public void handleUp(float x, float y) {
		touchState = TouchState.TOUCH_NONE;
		if (drawPath) {
			// The measure is only updated here, so before the first up it holds no path and
			// reports length 0.
			pathMeasure.setPath(path, false);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// TOUCH_NONE draws nothing.
		switch (touchState) {
		case TOUCH_DOWN:
		case TOUCH_MOVE:
			// 位置操作モードの場合
			if (drawPath) {
				canvas.drawPath(path, pathPaint);
			} else if (!circleDrawable.isDirectional()) {
				// 絶対移動なので常に表示
				circleDrawable.draw(canvas);
			} else {
				// 相対移動の場合移動した時に表示する
				if (touchState == TouchState.TOUCH_MOVE) {
					// A directional circle stays hidden until the finger has moved.
					circleDrawable.draw(canvas);
				}
			}
			break;
		case TOUCH_PREVIEW:
			circleDrawable.draw(canvas);
			break;
		default:
			break;
		}
	}

	public void showAndHide(int durationMillis) {
		AnimationSet animSet = new AnimationSet(true);
		// 表示中でない場合だけフェードインさせる
		if (this.getVisibility() != View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(durationMillis / 3);
			animSet.addAnimation(anim);
		}
		// Fade-out occupies the last third. For example, 1000 ms starts fading at 666 ms and lasts
		// 333 ms.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setStartOffset(durationMillis * 2 / 3);
		anim.setDuration(durationMillis / 3);
		animSet.addAnimation(anim);
		// Made visible before the animation starts so the fade-in has something to show.
		this.setVisibility(View.VISIBLE);
		animSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// アニメーションが残っている場合のみ非表示にする
				if (TouchOperationView.this.getAnimation() != null) {
					TouchOperationView.this.setVisibility(View.GONE);
				}
			}
		});
		this.startAnimation(animSet);
	}

	/**
	 * アニメーションを終了し、強制的に表示状態を変更する
	 */
	public void setForceVisibility(int visibility) {
		// Clearing first means the end listener in showAndHide finds no animation and leaves the
		// visibility set here alone.
		clearAnimation();
		setVisibility(visibility);
	}

	/**
	 * パスの太さを考慮して更新領域を更新する
	 */
	private void invalidateWithPoints(float startX, float startY, float endX, float endY, float prevStartX, float prevStartY) {
		rect.set(startX, startY, startX, startY);
		rect.union(endX, endY);
		rect.union(prevStartX, prevStartY);
		// Grows the box by half the stroke width, because the stroke extends that far from the
		// path points.
		rect.inset(-pathPaint.getStrokeWidth() / 2, -pathPaint.getStrokeWidth() / 2);
		// The +1 covers pixels lost when the float edges are truncated to int.
		invalidate((int) rect.left, (int) rect.top, (int) rect.right + 1, (int) rect.bottom + 1);
	}

	/**
	 * @param withoutDefault
	 *            true:相対モードの場合に指位置に丸を移動する false:相対モードの場合に相対位置を移動する
	 */
	private void moveDrawable(CircleDrawable drawable, int centerX, int centerY, boolean withoutDefault) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();

		int halfw = width / 2;
		int halfh = height / 2;
		int left = centerX;
		int top = centerY;

		// On touch-down in directional mode, the anchor moves to the finger and the circle gets a
		// fixed angle of 315 degrees.
		if (drawable.isDirectional() && withoutDefault) {
			downX = centerX;
			downY = centerY;
			drawable.setAngle(-45 + 360);
		} else if (drawable.isDirectional()) {
			// This is the angle from the finger towards the anchor; adding 180 turns the brush
			// along the drag direction.
			double radian = Math.atan2(downY - centerY, downX - centerX);
			drawable.setAngle((float) Math.toDegrees(radian) + 180);

			float mouseMoveDistance = FloatMath.sqrt((downY - centerY) * (downY - centerY) + (downX - centerX) * (downX - centerX));
			// Negative until the drag reaches 30 dp. For example, anchor (100,100) and finger
			// (110,100) give a distance of -20, which puts the circle at x 80, opposite the drag.
			// From 30 dp on, the circle sits on the anchor.
			float distance = Math.min(arcMoveMaxDistance, mouseMoveDistance) - arcDistanceMargin;
			left = (int) (downX - distance * Math.cos(radian));
			top = (int) (downY - distance * Math.sin(radian));
		}

		// The old bounds are invalidated so the previous circle gets erased.
		drawable.copyBounds(oldBounds);
		drawable.setBounds(left - halfw, top - halfh, left + halfw, top + halfh);
		invalidate(oldBounds.left, oldBounds.top, oldBounds.right, oldBounds.bottom);

		invalidateDrawable(circleDrawable);
	}

	public float getPathLength() {
		return pathMeasure.getLength();
	}

	/***
	 * @param distance
	 *            開始点からの距離
	 */
	public void getPathPosition(float distance, float[] pos) {
		// pos needs room for at least x and y.
		pathMeasure.getPosTan(distance, pos, null);
	}

	public void setCircleRadiusAndStrength(float radius, float strength) {
		circleDrawable.setRadiusAndStrength(radius, strength);

		// The path is as wide as the circle's diameter and copies its colour and alpha.
		pathPaint.setStrokeWidth(radius * 2);
		pathPaint.setColor(circleDrawable.getBrushColor());
		pathPaint.setAlpha(circleDrawable.getBrushAlpha());

		// A width of 0 means the view has not been laid out yet, so the preview is posted to run
		// after layout, when the centre is known.
		if (getWidth() > 0) {
			showAndHidePreviewCircle();
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					showAndHidePreviewCircle();
				}
			});
		}
	}

	private void showAndHidePreviewCircle() {
		touchState = TouchState.TOUCH_PREVIEW;
		// true keeps a directional circle from being offset from the centre.
		moveDrawable(circleDrawable, getWidth() / 2, getHeight() / 2, true);
		showAndHide(1000);
	}
}
