/*
 * Turns raw touch events on a view into pan, pinch-zoom and double-tap zoom of an image,
 * delegating all geometry to a CoreMatrix. Each event goes through the GestureDetector for taps,
 * then pinch tracking, then drag tracking. Resulting matrices and tap events go to the optional
 * listener. A pinch that ends in an overshoot margin, and every double tap, start a short
 * animation posted onto the view. While that animation runs, all touch input is ignored. The host
 * view must forward onLayout and setImageBitmap so the fit can be computed.
 */
package jp.quatenex.pick.android.camera.common.widget.touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTrigger extends GestureDetector.SimpleOnGestureListener {
	public interface OnGestureTriggerListener {
		public void onSingleTap(MotionEvent e);
		public void onDoubleTap(MotionEvent e);
		public void onTranslate(Matrix translateMatrix);
		public void onScale(Matrix scaleMatrix);
		public void onBeginAnimation();
		public void onEndAnimation();
	}
	
	/**
	 * This is the number of frames a scale animation takes, each posted separately.
	 */
	private static final int SCALE_ANIMATION_LEVEL = 5;
	
	private CoreMatrix	coreMatrix	= new CoreMatrix();
	
	/**
	 * Steps the zoom toward a target over animationLevel posts, with each frame's factor measured
	 * from the scale captured at construction.
	 */
	public class AnimationRunnable implements Runnable {
		private final PointF	fromPivot;
		private final int		animationLevel;
		
		private View	view			= null;
		private float	fromScale	= 1.0f;
		private float	toScale		= 1.0f;
		private float	scaleUnit	= 1.0f;
		private int		animationLevelPos	= 1;
		private boolean	zoom				= false;
		
		public AnimationRunnable(View view, float fromScale, float toScale,
								PointF fromPivot, int animationLevel) {
			this.view			= view;
			this.fromScale		= 1.0f;
			// The target is stored as a ratio to the current scale. Example: 0.8 to 1 gives 1.25,
			// so each of 5 steps adds 0.05 and the last frame reaches 0.8 × 1.25 = 1.0.
			this.toScale		= toScale / fromScale;
			this.fromPivot		= fromPivot;
			this.animationLevel	= animationLevel;
			scaleUnit			= Math.abs(this.fromScale - this.toScale) / animationLevel;
			if (fromScale < toScale) {
				zoom = true;
			}
			else {
				zoom = false;
			}
			// This snapshots the scale the ratios apply to and blocks touch handling until the
			// last frame.
			coreMatrix.prepareToScale();
			isAnimationing = true;
		}
		
		public void execute() {
			if (null != onGestureTriggerListener) {
				onGestureTriggerListener.onBeginAnimation();
			}
			// The first frame runs later on the view's message queue, not inside this call.
			view.post(this);
		}
		
		@Override
		public void run() {
			float curScaleUnit = 0.0f;
			if (true == zoom) {
				curScaleUnit = fromScale + (scaleUnit * animationLevelPos);
			}
			else {
				curScaleUnit = fromScale - (scaleUnit * animationLevelPos);
			}
			
			// No clamp here, because targets are already inside [1, 2].
			Matrix scaleMatrix = coreMatrix.getScaleMatrix(curScaleUnit, fromPivot, false);
			
			if (null != onGestureTriggerListener) {
				onGestureTriggerListener.onScale(scaleMatrix);
			}
			
			// Only the final frame clears the flag and reports the end, so touch stays blocked for
			// all steps.
			if (animationLevelPos < animationLevel) {
				++ animationLevelPos;
				view.post(this);
			}
			else {
				isAnimationing = false;
				if (null != onGestureTriggerListener) {
					onGestureTriggerListener.onEndAnimation();
				}
			}
		}
	}
	
	/**
	 * A pinch must change by at least one pixel from the last applied distance before it rescales,
	 * which filters jitter.
	 */
	private static final float		MIN_PINCH_DISTANCE = 1.0f;
	
	private GestureDetector			gestureDetector	= new GestureDetector(this);

	private OnGestureTriggerListener	onGestureTriggerListener	= null;
	
	// Variables for dragging.
	private PointF					previousPos		= new PointF(0, 0);
	private PointF					currentPos		= new PointF(0, 0);
	private PointF					translate		= new PointF(0, 0);
	private boolean					isDragging		= false;
	
	// Variables for pinching
	private float					startPinchDistance	= 0;
	private float					prevPinchDistance	= 0;
	private PointF					pivot				= new PointF(0, 0);
	private float					scale				= 1.0f;
	private boolean					isPinching			= false;
	private boolean					isAnimationing		= false;
	
	private View					view				= null;
	
	boolean doubleTabZoomed = false;
	
	public GestureTrigger(View view, OnGestureTriggerListener onGestureTriggerListener) {
		this.view 						= view;
		this.onGestureTriggerListener	= onGestureTriggerListener;
	}
	
	public void callOnTouch(MotionEvent event) {
		// While animating, even taps are dropped, because the GestureDetector is not fed either.
		if (true != isAnimationing) {
			gestureDetector.onTouchEvent(event);
			// Pinch runs before drag so isPinching is already updated for this event when
			// dragDetector reads it.
			pinchDetector(event);
			dragDetector(event);
		}
	}
	
	public void callOnLayout(boolean changed, int left, int top, int right, int bottom) {
		coreMatrix.callOnLayout(changed, left, top, right, bottom);
	}
	
	public void callSetImageBitmap(Bitmap bm) {
		coreMatrix.callSetImageBitmap(bm);
	}
	
	public void initMatrix() {
		coreMatrix.initialize();
	}
	
	public boolean isDragging() {
		return isDragging;
	}
	
	public boolean isPinching() {
		return isPinching;
	}
	
	public boolean isAnimationing() {
		return isAnimationing;
	}
	
	public boolean isScaled() {
		return coreMatrix.isScaled();
	}
	
	public Matrix getMatrix() {
		return coreMatrix.getMatrix();
	}
	
	public Matrix getScaleMatrix(float scale, PointF pivot) {
		return coreMatrix.getScaleMatrix(scale, pivot, true);
	}
	
	public float getScale() {
		return coreMatrix.getExistScale();
	}
	
	public RectF getRect() {
		return coreMatrix.getRect();
	}
	
	private void initDrag(MotionEvent event) {
		previousPos.set(event.getX(), event.getY());
		currentPos.set(event.getX(), event.getY());
		translate.set(0, 0);
	}
	
	private void dragDetector(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			initDrag(event);
			isDragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			initDrag(event);
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			currentPos.set(event.getX(), event.getY());
			// Moves are applied as deltas since the previous event, so a pinch pauses panning
			// without a jump afterward.
			if (false == isPinching) {
				pinch();
			}
			previousPos.set(currentPos.x, currentPos.y);
			break;
		}
	}
	
	private void pinch() {
		float dx = currentPos.x - previousPos.x;
		float dy = currentPos.y - previousPos.y;
		
		translate.set(dx, dy);

		Matrix translateMatrix = coreMatrix.getTranslateMatrix(translate);
		
		if (null != onGestureTriggerListener) {
			onGestureTriggerListener.onTranslate(translateMatrix);
		}
		
		// isDragging is measured against the rect after this step's translation. Only horizontal
		// motion sets it.
		if (0 > dx) {
			float gap = coreMatrix.getCanDragToLeft(dx);
			if (0 == gap) {
				isDragging = false;
			}
			else {
				isDragging = true;
			}
		}
		else
		if (0 < dx) {
			float gap = coreMatrix.getCanDragToRight(dx);
			if (0 == gap) {
				isDragging = false;
			}
			else {
				isDragging = true;
			}
		}
	}
	
	private void initPinch(MotionEvent event) {
		coreMatrix.prepareToScale();
		
		scale				= 1.0f;
		// A zero start distance tells onMoveForPinch to capture the baseline on the next
		// two-finger move.
		startPinchDistance	= 0;
		prevPinchDistance	= 0;
	}
	
	private void pinchDetector(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			initPinch(event);
			isPinching = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onUpForPinch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onMoveForPinch(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onDownForPinch(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (1 < event.getPointerCount()) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				// This rebases the start distance from pointers 0 and 1 of the pointer-up event.
				startPinchDistance = FloatMath.sqrt(x * x + y * y);
			}
			break;
		}
	}
	
	private void onUpForPinch(MotionEvent event) {
		if (true == isPinching) {
			// A pinch released in an overshoot margin springs back to the nearer limit.
			launchBounceScaleAnimation();
		}
		initPinch(event);
		isPinching = false;
	}
	
	private void onMoveForPinch(MotionEvent event) {
		if (1 < event.getPointerCount()) {
			float xDistance = event.getX(0) - event.getX(1);
			float yDistance = event.getY(0) - event.getY(1);
			
			float curPinchDistance = FloatMath.sqrt(xDistance * xDistance + yDistance * yDistance);
			
			if (0 == startPinchDistance) {
				startPinchDistance = curPinchDistance;
			}
			else
			if (curPinchDistance <= prevPinchDistance - MIN_PINCH_DISTANCE ||
				prevPinchDistance + MIN_PINCH_DISTANCE <= curPinchDistance) {
				// The scale is relative to the pinch start, not the last move. Example: a start of
				// 200 and a current distance of 300 give 1.5, applied on top of the snapshot
				// scale.
				scale = curPinchDistance / startPinchDistance;
				Matrix scaleMatrix = coreMatrix.getScaleMatrix(scale, pivot, true);
				
				if (null != onGestureTriggerListener) {
					onGestureTriggerListener.onScale(scaleMatrix);
				}
				prevPinchDistance = curPinchDistance;
			}
		}
	}
	
	private void onDownForPinch(MotionEvent event) {
		if (1 < event.getPointerCount()) {
			initPinch(event);
			isPinching = true;
			
			// The pivot is fixed at the midpoint of the first two fingers when the second one
			// lands.
			float pivotX = (event.getX(0) + event.getX(1)) / 2.0f;
			float pivotY = (event.getY(0) + event.getY(1)) / 2.0f;
			pivot.set(pivotX, pivotY);
		}
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (null != onGestureTriggerListener) {
			onGestureTriggerListener.onSingleTap(e);
		}
		return super.onSingleTapConfirmed(e);
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Double tap zooms around the tapped point, toggling between 1 and 2 via the farther
		// limit.
		pivot.set(e.getX(), e.getY());
		launchAutoScaleAnimation();
		
		if (null != onGestureTriggerListener) {
			onGestureTriggerListener.onDoubleTap(e);
		}
		return super.onDoubleTap(e);
	}
	
	private void launchBounceScaleAnimation() {
		float fromScale = coreMatrix.getExistScale();
		// Scales already within [1, 2] start no animation, so touch is not blocked.
		if (true == coreMatrix.needBounce(fromScale)) {
			float toScale = coreMatrix.getNearMinMaxScale(fromScale);
			
			AnimationRunnable animationRunnable = new AnimationRunnable(view, fromScale, toScale, pivot, SCALE_ANIMATION_LEVEL);
			animationRunnable.execute();
		}
	}
	
	private void launchAutoScaleAnimation() {
		float fromScale = coreMatrix.getExistScale();
		float toScale = coreMatrix.getFarMinMaxScale(fromScale);
		
		AnimationRunnable animationRunnable = new AnimationRunnable(view, fromScale, toScale, pivot, SCALE_ANIMATION_LEVEL);
		animationRunnable.execute();
	}

}
