/*
 * An ImageView subclass that draws its bitmap through an image matrix driven by a GestureTrigger,
 * and that also serves as the trigger's listener. The owner forwards touch events through
 * callOnTouch, and taps through callOnSingleTapConfirmed and callOnDoubleTap when self detection
 * is off. The trigger replies with onTranslate or onScale, which apply the new matrix and redraw.
 * Layout and bitmap changes are passed to the trigger so the matrix is recomputed, and animation
 * and tap callbacks are relayed to an optional OnTouchImageListener.
 */
package jp.quatenex.common.android.widget.imageview.touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import jp.quatenex.common.android.widget.imageview.ImageViewEx;

public final class TouchImageView extends ImageViewEx implements GestureTrigger.OnGestureTriggerListener {

    public static interface OnTouchImageListener
    {
    	public void beginLoadImage();
    	public void endLoadImage();
    	
		public void beginAnimation();
		public void endAnimation();
    	
		public void onSingleTap(MotionEvent e);
		public void onDoubleTap(MotionEvent e);
    }
    
    /**
     * Sentinel meaning no id has been assigned through setImageId.
     */
    private static final int INVALID_IMAGE_ID = -1;

    private int imageId = INVALID_IMAGE_ID;
    private boolean imageLoading = false;
	private OnTouchImageListener onTouchImageListener = null;
	private GestureTrigger  gestureTrigger = null;

    public TouchImageView(Context context) {
        super(context);
        initialize();
    }
    
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // The view is both the target that animation frames are posted to and the listener that
        // receives the matrices.
        gestureTrigger = new GestureTrigger(this, this);
        // ImageView applies setImageMatrix only in MATRIX scale type, so every matrix the trigger
        // produces depends on this.
        setScaleType(ImageView.ScaleType.MATRIX);
    }
    
    public void setEnableSelfGestureDetect(boolean enable) {
    	gestureTrigger.setEnableSelfGestureDetect(enable);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // Runs after super so the trigger sees the new bounds, and the recomputed matrix is
        // applied right away.
        gestureTrigger.callOnLayout(changed, left, top, right, bottom);
        setImageMatrix(gestureTrigger.getMatrix());
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is set on the ImageView first, and the trigger is updated afterwards so the
        // matrix it returns matches that bitmap.
        super.setImageBitmap(bm);

        gestureTrigger.callSetImageBitmap(bm);
        setImageMatrix(gestureTrigger.getMatrix());
    }
    
    public boolean callOnTouch(MotionEvent event) {
        gestureTrigger.callOnTouch(event);
        
        final boolean isDragging = gestureTrigger.isDragging();
        final boolean isPinching = gestureTrigger.isPinching();
        final boolean isAnimationing = gestureTrigger.isAnimationing();
        
        // True while a drag, a pinch or a scale animation is in progress, letting the caller
        // consume the event instead of passing it on.
        return isDragging || isPinching || isAnimationing;
    }
    
    public boolean callOnSingleTapConfirmed(MotionEvent e) {
    	return gestureTrigger.onSingleTapConfirmed(e);
    }

    public boolean callOnDoubleTap(MotionEvent e) {
    	return gestureTrigger.onDoubleTap(e);
    }
    
    public void setOnTouchImageListener(OnTouchImageListener onTouchImageListener) {
    	this.onTouchImageListener = onTouchImageListener;
    }
    
    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
    
    public int getImageId() {
        return this.imageId;
    }
    
    public boolean isImageLoading() {
        return imageLoading;
    }
    
    public void initImageView() {
    	gestureTrigger.initMatrix();
    }
    
    public void setMinScale(float minScale) {
    	gestureTrigger.setMinScale(minScale);
    }
    
    public boolean isScaled() {
        return gestureTrigger.isScaled();
    }
	
    /**
     * Applies a scale from code with the same flag a pinch uses, and goes through onScale so it
     * updates the view exactly as a gesture would.
     */
    public void setScale(float scale, PointF pivot) {
    	Matrix matrix = gestureTrigger.getScaleMatrix(scale, pivot);
    	onScale(matrix);
    }
    
    public void setTranslate(PointF pt) {
    	Matrix matrix = gestureTrigger.getTranslateMatrix(pt);
    	onTranslate(matrix);
    }
    
    public float getScale() {
        return gestureTrigger.getScale();
    }
    
	public RectF getScaledRect() {
	    return gestureTrigger.getRect();
	}
	
	@Override
	public void onTranslate(Matrix matrix)
	{
		// A null matrix is ignored, and the current image position stays as it is.
		if(null != matrix) {
	    	setImageMatrix(matrix);
	    	invalidate();
	    }
	}

	@Override
	public void onScale(Matrix matrix)
	{
	    if(null != matrix) {
	    	setImageMatrix(matrix);
	    	invalidate();
	    }
	}
	
	@Override
	public void onBeginAnimation()
	{
    	if(null != onTouchImageListener) {
    		onTouchImageListener.beginAnimation();
    	}
	}

	@Override
	public void onEndAnimation()
	{
    	if(null != onTouchImageListener) {
    		onTouchImageListener.endAnimation();
    	}
	}

	@Override
	public void onSingleTap(MotionEvent e)
	{
    	if(null != onTouchImageListener) {
    		onTouchImageListener.onSingleTap(e);
    	}
	}

	@Override
	public void onDoubleTap(MotionEvent e)
	{
    	if(null != onTouchImageListener) {
    		onTouchImageListener.onDoubleTap(e);
    	}
	}
	
}
