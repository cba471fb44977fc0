/*
 * Turns raw touch events into image matrix updates for a view. Each event from callOnTouch goes
 * through an optional GestureDetector for taps, then a pinch tracker, then a drag tracker; each
 * tracker asks coreMatrix for a new Matrix and hands it to the listener. Shared fields keep the
 * pinch pivot, scale and last pointer positions between events, and the isDragging, isPinching and
 * isAnimationing flags report the current gesture to the owner. A released pinch or a double tap
 * starts an AnimationRunnable, which steps the scale over several posted frames; while it runs,
 * all touch input is ignored.
 */
package jp.quatenex.common.android.widget.imageview.touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTrigger extends GestureDetector.SimpleOnGestureListener
{
	public static interface OnGestureTriggerListener
	{
		public void onBeginAnimation();
		public void onEndAnimation();
		public void onTranslate(Matrix matrix);
		public void onScale(Matrix matrix);
		public void onSingleTap(MotionEvent e);
		public void onDoubleTap(MotionEvent e);
	}
	
	/**
	 * Minimum change in finger spacing, in event coordinates, before a pinch move rescales, so
	 * tiny jitters do not produce a new matrix.
	 */
	private static final float MIN_PINCH_DISTANCE = 1.0f;
	/**
	 * Number of posted frames that each scale animation takes.
	 */
	private static final int SCALE_ANIMATION_LEVEL = 5;
	
	private CoreMatrix coreMatrix = new CoreMatrix();

	/**
	 * Null unless setEnableSelfGestureDetect(true) is called; without it, taps arrive only if the
	 * owner calls onSingleTapConfirmed or onDoubleTap itself.
	 */
	private GestureDetector gestureDetector = null;
	private OnGestureTriggerListener onGestureTriggerListener = null;
	
	// common
	private PointF  previousPos   = new PointF(0.0f, 0.0f);
	private PointF  currentPos    = new PointF(0.0f, 0.0f);
	private PointF  translate     = new PointF(0.0f, 0.0f);
	private boolean isDragging    = false;
	
	// scale
	private float   startPinchDistance = 0.0f;
	/**
	 * Distance at the last applied rescale. It is reset to 0, so the first move after the start
	 * distance is recorded passes the threshold as soon as the spacing reaches 1.
	 */
	private float   prevPinchDistance = 0.0f;
	/**
	 * Shared by pinch and double tap. The same PointF object is handed to AnimationRunnable, so
	 * the animation scales about whatever this holds.
	 */
	private PointF pivot = new PointF(0.0f, 0.0f);
	private float scale = 1.0f;
	private boolean isPinching = false;
	private boolean isAnimationing = false;
	private View view = null;
	
	boolean doubleTabZoomed = false;
	
	public GestureTrigger(View view, OnGestureTriggerListener onGestureTriggerListener) {
		this.view = view;
		this.onGestureTriggerListener = onGestureTriggerListener;
	}
	
	public void setEnableSelfGestureDetect(boolean enable) {
        if(true == enable) {
            // The detector reports back to this same listener, so its tap callbacks land in the
            // overrides below.
            gestureDetector = new GestureDetector(this);
        }
        else {
            gestureDetector = null;
        }
	}
	
    public void callOnTouch(MotionEvent event) {
        // While a scale animation runs, every event is dropped, including up and cancel, so drag
        // and pinch state stay as they were until input resumes.
        if(true != isAnimationing) {
            if(null != gestureDetector) {
                gestureDetector.onTouchEvent(event);
            }
            // Pinch runs before drag, so isPinching is already updated for this event when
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
    
    public void setMinScale(float minScale) {
        coreMatrix.setMinScale(minScale);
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

    public Matrix getTranslateMatrix(PointF pt) {
    	return coreMatrix.getTranslateMatrix(pt);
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
        translate.set(0.0f, 0.0f);
	}
	
	private void dragDetector(MotionEvent event) {
		int action = event.getAction();
		
		// The mask strips the pointer-index bits, so a second or third finger going down still
		// matches ACTION_POINTER_DOWN.
		switch(action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		    initDrag(event);
		    isDragging = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
		    currentPos.set(event.getX(), event.getY());
		    
			// Moves with two fingers down do not pan. previousPos is still updated below, so
			// panning resumes without a jump once the pinch ends.
			if(false == isPinching) {
	            float dx = currentPos.x - previousPos.x;
	            float dy = currentPos.y - previousPos.y;
	            
	            {
	                // The delta is per event, not since ACTION_DOWN. For example, moving from
	                // (100,50) to (110,48) translates by (10,-2).
	                translate.set(dx, dy);
	                Matrix matrix = coreMatrix.getTranslateMatrix(translate);
	                if(null != onGestureTriggerListener) {
	                    onGestureTriggerListener.onTranslate(matrix);
	                }
	            }
	            
	            // isDragging reflects only horizontal motion. It is true when coreMatrix reports a
	            // nonzero gap for dx in that direction and false at zero; a move with dx of
	            // exactly 0 leaves it unchanged.
	            if(0.0f > dx) {
                    float gap = coreMatrix.getCanDragToLeft(dx);
                    if(0.0f == gap) {
                        isDragging = false;
                    }
                    else {
                        isDragging = true;
                    }
	            }
	            else if(0.0f < dx) {
	                float gap = coreMatrix.getCanDragToRight(dx);
                    if(0.0f == gap) {
                        isDragging = false;
                    }
                    else {
                        isDragging = true;
                    }
	            }
			}
			previousPos.set(currentPos.x, currentPos.y);
			break;
			
		case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            initDrag(event);
            isDragging = false;
        	break;
		}
	}
	
    private void initPinch(MotionEvent event) {
        // Resets the pinch baseline: scale returns to 1 and both distances to 0, so the next
        // two-finger move records a fresh start distance.
        coreMatrix.prepareToScale();
        scale = 1.0f;
        startPinchDistance = 0.0f;
        prevPinchDistance = 0.0f;
    }
    
	private void pinchDetector(MotionEvent event) {
		float curPinchDistance = 0.0f;
    	float distanceX = 0.0f;
    	float distanceY = 0.0f;

    	
		int action = event.getAction();
		
		switch(action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		    initPinch(event);
		    isPinching = false;
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only pointers 0 and 1 count, and the pivot is their midpoint. For example, (100,200)
			// and (300,400) give (200,300).
			if(1 < event.getPointerCount()) {
			    initPinch(event);
			    isPinching = true;
			    
			    float pivotX = (event.getX(0) + event.getX(1)) / 2.0f;
			    float pivotY = (event.getY(0) + event.getY(1)) / 2.0f;
			    pivot.set(pivotX, pivotY);
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			if(1 < event.getPointerCount()) {
			    distanceX = event.getX(0) - event.getX(1);
			    distanceY = event.getY(0) - event.getY(1);
	            startPinchDistance = FloatMath.sqrt(distanceX * distanceX + distanceY * distanceY);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(1 < event.getPointerCount()) {
	            distanceX = event.getX(0) - event.getX(1);
	            distanceY = event.getY(0) - event.getY(1);
	            curPinchDistance = FloatMath.sqrt(distanceX * distanceX + distanceY * distanceY);
	            
	            // The first two-finger move after initPinch only records the start distance;
	            // rescaling begins with a later move.
	            if(0.0f == startPinchDistance) {
	                startPinchDistance = curPinchDistance;
	            }
	            else {
	                // only rescale once the distance has moved by at least MIN_PINCH_DISTANCE
		            if((curPinchDistance <= (prevPinchDistance - MIN_PINCH_DISTANCE)) || ((prevPinchDistance + MIN_PINCH_DISTANCE) <= curPinchDistance)) {
		                // Scale is measured against the start distance, not accumulated. A start
		                // of 200 and a current spacing of 300 give 1.5, and returning to 200 gives
		                // 1.0.
		                scale = curPinchDistance / startPinchDistance;
		                Matrix matrix = coreMatrix.getScaleMatrix(scale, pivot, true);
                        if(null != onGestureTriggerListener) {
		                    onGestureTriggerListener.onScale(matrix);
	                    }
	                    
	                    prevPinchDistance = curPinchDistance;
	                }
	            }
	            
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A bounce is checked only when a two-finger pinch was active; a plain drag release
			// never animates.
			if(true == isPinching) {
			    launchBounceScaleAnimation();
			}
		    initPinch(event);
            isPinching = false;
			break;
		}
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
	    if(null != onGestureTriggerListener) {
	        onGestureTriggerListener.onSingleTap(e);
	    }
		return super.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
	    // A double tap scales about the tapped point, replacing any pinch pivot.
	    pivot.set(e.getX(), e.getY());
	    launchAutoScaleAnimation();
	    if(null != onGestureTriggerListener) {
	        onGestureTriggerListener.onDoubleTap(e);
	    }
		return super.onDoubleTap(e);
	}
	
	/**
	 * Animates only when coreMatrix.needBounce accepts the current scale, and heads for the scale
	 * getNearMinMaxScale returns.
	 */
	private void launchBounceScaleAnimation() {
	    float fromScale = coreMatrix.getExistScale();
        if(true == coreMatrix.needBounce(fromScale)) {
            float toScale = coreMatrix.getNearMinMaxScale(fromScale);
            AnimationRunnable animationRunnable = new AnimationRunnable(view, fromScale, toScale, pivot, SCALE_ANIMATION_LEVEL);
            animationRunnable.execute();
        }
	}
	
	/**
	 * Unlike the bounce, this always animates, toward the scale getFarMinMaxDoubleTabScale picks
	 * for the current one.
	 */
	private void launchAutoScaleAnimation() {
		float fromScale = coreMatrix.getExistScale();
        float toScale = coreMatrix.getFarMinMaxDoubleTabScale(fromScale);
        AnimationRunnable animationRunnable = new AnimationRunnable(view, fromScale, toScale, pivot, SCALE_ANIMATION_LEVEL);
        animationRunnable.execute();
	}
	
	/**
	 * Steps the scale from 1 to toScale/fromScale across animationLevel runs posted to the view's
	 * message queue. isAnimationing stays set for the whole sequence.
	 */
	public class AnimationRunnable implements Runnable {
        private View view = null;
		private float fromScale = 1.0f;
		private float toScale   = 1.0f;
		private final PointF fromPivot;
		private float scaleUnit = 1.0f;
		private final int animationLevel;
		private int animationLevelPos = 1;
		private boolean zoom = false;
		
	    public AnimationRunnable(View view, float fromScale, float toScale, PointF fromPivot, int animationLevel) {
	        this.view = view;
	        // scales are relative to the matrix captured by prepareToScale()
	        this.fromScale = 1.0f;
	        this.toScale = toScale / fromScale;
	        this.fromPivot = fromPivot;
	        this.animationLevel = animationLevel;
	        // For example, with fromScale 2.0 and toScale 1.0, the target becomes 0.5, the step is
	        // 0.1 and zoom is false, giving frames 0.9, 0.8, 0.7, 0.6 and 0.5.
	        scaleUnit = Math.abs(this.fromScale - this.toScale) / animationLevel;

	        if(fromScale < toScale) {
	            zoom = true;
	        }
	        else {
	            zoom = false;
	        }
	        
	        // The flag is set in the constructor, so callOnTouch starts ignoring input before the
	        // first frame has run.
	        coreMatrix.prepareToScale();
            isAnimationing = true;
	    }
	    
	    public void execute() {
            if(null != onGestureTriggerListener) {
                onGestureTriggerListener.onBeginAnimation();
            }
	        view.post(this);
	    }
	    
	    @Override
        public void run() {
	        float curScaleUnit;
	        if(true == zoom) {
	            curScaleUnit = fromScale + scaleUnit * animationLevelPos;
	        }
	        else {
	            curScaleUnit = fromScale - scaleUnit * animationLevelPos;
	        }
	        
            Matrix matrix = coreMatrix.getScaleMatrix(curScaleUnit, fromPivot, false);
            if(null != onGestureTriggerListener) {
                onGestureTriggerListener.onScale(matrix);
            }
            // Each frame reposts itself once. The last frame, at animationLevelPos equal to
            // animationLevel, lands exactly on the target, then clears the flag and notifies the
            // listener.
            if(animationLevelPos < animationLevel) {
	            animationLevelPos++;
	            view.post(this);
	        }
	        else {
	            isAnimationing = false;
                if(null != onGestureTriggerListener) {
                    onGestureTriggerListener.onEndAnimation();
                }
	        }
	    }
    }
    
}
