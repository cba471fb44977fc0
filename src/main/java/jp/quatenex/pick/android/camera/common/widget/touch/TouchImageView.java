/*
 * Shows a bitmap under an image matrix held by a GestureTrigger, which is built with this view as
 * both target and listener. Layout, bitmap and touch events are fed to the trigger, and the view
 * then applies the trigger's matrix. The trigger sends drag and scale matrices back through
 * onTranslate and onScale, and animation and tap callbacks are passed on to an optional
 * OnTouchImageListener.
 */
package jp.quatenex.pick.android.camera.common.widget.touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public final class TouchImageView extends ImageViewEx implements
		GestureTrigger.OnGestureTriggerListener {

	/**
	 * -1 means no id has been assigned; getImageId returns it until setImageId is called.
	 */
	private static final int INVALID_IMAGE_ID = -1;

	private int imageId = INVALID_IMAGE_ID;
	private boolean imageLoading = false;

	private OnTouchImageListener onTouchImageListener = null;

	private GestureTrigger gestureTrigger = null;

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
	
	/**
	 * Runs after the ImageViewEx constructor. MATRIX scale type is required, or setImageMatrix has
	 * no effect.
	 */
	private void initialize() {
		gestureTrigger = new GestureTrigger(this, this);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The superclass pass resizes the overlay layers first; the trigger then gets the new
		// bounds before its matrix is applied.
		super.onLayout(changed, left, top, right, bottom);

		gestureTrigger.callOnLayout(changed, left, top, right, bottom);
		setImageMatrix(gestureTrigger.getMatrix());
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// The superclass runs its fade-in check and stores the bitmap first; then the trigger is
		// given the bitmap and its matrix is applied.
		super.setImageBitmap(bm);

		gestureTrigger.callSetImageBitmap(bm);
		setImageMatrix(gestureTrigger.getMatrix());
	}

	/**
	 * Passes the event to the trigger, then returns true while a drag, pinch or animation is under
	 * way, so the caller knows the gesture is still being handled.
	 */
	public boolean callOnTouch(MotionEvent event) {
		gestureTrigger.callOnTouch(event);
		return gestureTrigger.isDragging() || gestureTrigger.isPinching()
				|| gestureTrigger.isAnimationing();
	}

	public void setOnTouchImageListener(OnTouchImageListener listener) {
		onTouchImageListener = listener;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public int getImageId() {
		return imageId;
	}

	public boolean isImageLoading() {
		return imageLoading;
	}

	/**
	 * Resets only the trigger's matrix; setImageMatrix is not called here.
	 */
	public void initImageView() {
		gestureTrigger.initMatrix();
	}

	public boolean isScaled() {
		return gestureTrigger.isScaled();
	}
	
	/**
	 * The trigger builds the matrix for this scale about centerPosition, and onScale applies it
	 * unless it is null.
	 */
	public void setScale(float scale, PointF centerPosition) {
		Matrix matrix = gestureTrigger.getScaleMatrix(scale, centerPosition);
		onScale(matrix);
	}

	public float getScale() {
		return gestureTrigger.getScale();
	}

	public RectF getScaledRect() {
		return gestureTrigger.getRect();
	}

	@Override
	public void onTranslate(Matrix matrix) {
		if (matrix != null) {
			setImageMatrix(matrix);
			invalidate();
		}
	}

	@Override
	public void onScale(Matrix matrix) {
		if (matrix != null) {
			setImageMatrix(matrix);
			invalidate();
		}
	}

	@Override
	public void onBeginAnimation() {
		if (onTouchImageListener != null) {
			onTouchImageListener.beginAnimation();
		}
	}

	@Override
	public void onEndAnimation() {
		if (onTouchImageListener != null) {
			onTouchImageListener.endAnimation();
		}
	}

	@Override
	public void onSingleTap(MotionEvent event) {
		if (onTouchImageListener != null) {
			onTouchImageListener.onSingleTap(event);
		}
	}

	@Override
	public void onDoubleTap(MotionEvent event) {
		if (onTouchImageListener != null) {
			onTouchImageListener.onDoubleTap(event);
		}
	}

	public interface OnTouchImageListener {

		void beginAnimation();

		void endAnimation();

		void beginLoadImage();

		void endLoadImage();

		void onSingleTap(MotionEvent event);

		void onDoubleTap(MotionEvent event);

	}

}
