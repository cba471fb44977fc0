/*
 * An ImageView that draws its image through one shared Matrix and lets the user pan with one
 * finger, pinch-zoom with two, and double-tap to animate toward a stored minimum or maximum scale.
 * Setting an image or the first layout runs init, which enlarges small images on dense screens,
 * clamps, fits and centers the image. A later handler pass then records the resulting scale as
 * minScale and twice it as maxScale. Each touch change goes into matrix, then through
 * matrixTurning, which bounds translation, limits scale and centers any axis smaller than the
 * view, before setImageMatrix applies it. Thumbnail mode sizes images against the original
 * dimensions the caller supplies.
 */
package jp.quatenex.gallery.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class ZoomImageView extends ImageView implements View.OnTouchListener {
	private GestureDetector gestureDetector;
	/**
	 * Overwritten by initMetrixTurningForXhdpi with the enlarged starting scale; on dense screens
	 * matrixTurningInternal and zoomOut use it as the lowest allowed scale.
	 */
	private float highDensityMinScale = 1.0f; // set views min scale for xhdpi, xxhdpi
	private boolean isThumbnail = false;
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot taken at each finger down; every move rebuilds matrix from it so offsets and pinch
	 * ratios are measured from the gesture start and do not compound.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * Last result matrixTurning produced outside thumbnail mode; restored when a scale goes above
	 * 10.
	 */
	private Matrix savedMatrix2 = new Matrix();
	/**
	 * Last result matrixTurning produced in thumbnail mode, kept apart so the two modes never
	 * restore each other's state.
	 */
	private Matrix savedMatrixForThumbnail = new Matrix();
	/**
	 * Chooses what ACTION_MOVE does: DRAG translates, ZOOM scales about mid, NONE leaves the
	 * matrix unchanged.
	 */
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the second pointer went down; the pinch scale is the current spacing
	 * divided by this.
	 */
	private float oldDist = 1f;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int WIDTH = 0;
	private static final int HEIGHT = 1;
	/**
	 * Set by any move; on finger up without a move, the event is handed back with super's result
	 * and the matrix is not touched.
	 */
	private boolean isDrag = false;
	private boolean isInit = false;
	private boolean isEnableZoom = true;
	/**
	 * Size of the source image as given through the setters, compared with the view size
	 * separately from the drawable's intrinsic size.
	 */
	private int originalWidth = 0;
	private int originalHeight = 0;
	/**
	 * Rotation in degrees; in thumbnail mode a positive remainder modulo 180 swaps the original
	 * width and height.
	 */
	private float originalDgree = 0;
	/**
	 * Scale read before clamping by matrixTurning outside thumbnail mode, or set by
	 * initMetrixTurningForXhdpi; zoomOut halves these.
	 */
	private float currentScaleX;
	private float currentScaleY;
	/**
	 * Edge flags written by matrixTurningForNotImageOut and read through isScrollLeftEnd and
	 * isScrollRightEnd.
	 */
	private boolean isLeftEnd;
	private boolean isRightEnd;
	private static final float MAX_SCALE_XHDPI = 1.3f;
	private static final float MAX_SCALE_XXHDPI = 2.0f;
	/**
	 * Number of frames in the double-tap scale animation.
	 */
	private static final int SCALE_ANIMATION_LEVEL = 5;
	/**
	 * Both stay 0 until the runnable posted by init runs; double tap animates toward whichever is
	 * farther from the current scale.
	 */
	private float maxScale = .0f;
	private float minScale = .0f;
	private OnSingleTapConfirmedListener onSingleTapConfirmedListener;
	/**
	 * Static, so every instance shares the last density bucket any instance detected.
	 */
	private static DisplayDensity currentDisplayDensityType;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * MATRIX scale type is needed for setImageMatrix to take effect; the two shorter constructors
	 * delegate here.
	 */
	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
		setScaleType(ScaleType.MATRIX);
		initGestureDetector();
	}

	/**
	 * A confirmed single tap is forwarded to the listener when one is set; a double tap starts the
	 * scale animation.
	 */
	private void initGestureDetector() {
		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (null != onSingleTapConfirmedListener) {
					onSingleTapConfirmedListener.onSingleTapConfirmed();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				launchAutoScaleAnimation();
				return true;
			}
		});
	}

	/**
	 * Example: minScale 1.0, maxScale 2.0, current 1.2; distances 0.2 and 0.8 give a target of
	 * 2.0. The animation pivots on start, the last finger-down point.
	 */
	private void launchAutoScaleAnimation() {
		float fromScale = getExistScale();
		float toScale = getFarMinMaxScale(fromScale);
		AnimationRunnable animationRunnable = new AnimationRunnable(this, fromScale, toScale, start, SCALE_ANIMATION_LEVEL);
		animationRunnable.execute();
	}

	/**
	 * Reads only the horizontal scale entry of matrix.
	 */
	private float getExistScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * When both distances are equal, minScale is returned.
	 */
	private float getFarMinMaxScale(float scale) {
		if (Math.abs(minScale - scale) < Math.abs(maxScale - scale)) {
			return maxScale;
		}

		return minScale;
	}

	/**
	 * The first layout runs init once real view sizes exist; later layouts with changed bounds
	 * reapply density enlargement and clamping to the current matrix for the new size.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!isInit) {
			init();
			isInit = true;
		} else if (changed) {
			initMetrixTurningForXhdpi(matrix, this);
			matrixTurning(matrix, this);
			setImageMatrix(matrix);
		}
	}

	/**
	 * A fresh matrix keeps pan and zoom from the previous image out of the new one.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		isInit = false;
		matrix = new Matrix();
		init();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		isInit = false;
		matrix = new Matrix();
		init();
	}

	/**
	 * Unlike the bitmap and drawable setters, this keeps the current matrix object and runs init
	 * on it.
	 */
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		isInit = false;
		init();
	}

	/**
	 * Density enlargement runs first so clamping sees the enlarged scale; setImagePit then
	 * rewrites scale and centering.
	 */
	protected void init() {
		initMetrixTurningForXhdpi(matrix, this);
		matrixTurning(matrix, this);
		setImageMatrix(matrix);
		setImagePit();

		(new Handler()).post(new Runnable() {

			@Override
			public void run() {
				// Posted to the current thread's queue, so the scale is read after the current
				// message finishes; example: a fitted scale of 0.5 gives minScale 0.5 and maxScale
				// 1.0.
				minScale = getExistScale();
				maxScale = minScale * 2.0f;
			}

		});
	}

	/**
	 * Fits the drawable to the view and centers it; returns without change when there is no
	 * drawable.
	 */
	public void setImagePit() {
		float[] value = new float[9];
		matrix.getValues(value);
		int width = getWidth();
		int height = getHeight();
		Drawable d = getDrawable();
		if (null == d) {
			return;
		}
		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();

		// 원본 이미지가 view 보다 큰 경우에 대한 처리
		if (originalWidth > width || originalHeight > height) {
			boolean isHeightMatchParent = imageWidth < imageHeight;
			// 가로형 사진은 가로를 기준으로 처리한다.
			if (!isHeightMatchParent && imageWidth < width) {
				// Example: view 1080x1920, drawable 540x360, original 4000x3000: landscape, so
				// rate 1080/540 = 2.0; height 720 fits, giving 1080x720.
				float mutiRate = (float) width / imageWidth;
				int currentImageHeight = (int) (imageHeight * mutiRate);
				if (currentImageHeight > height) {
					mutiRate *= (float) height / currentImageHeight;
				}
				value[Matrix.MSCALE_X] = mutiRate;
				value[Matrix.MSCALE_Y] = mutiRate;
			}

			// 세로형 사진은 세로를 기준으로 처리한다.
			if (isHeightMatchParent && imageHeight < height) {
				float mutiRate = (float) height / imageHeight;
				int currentImageWidth = (int) (imageWidth * mutiRate);
				if (currentImageWidth > width) {
					mutiRate *= (float) width / currentImageWidth;
				}
				value[Matrix.MSCALE_X] = mutiRate;
				value[Matrix.MSCALE_Y] = mutiRate;
			}
		}
		// Translation is reset so only the centering below sets it; an axis larger than the view
		// starts at its edge.
		int nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
		value[Matrix.MTRANS_X] = 0;
		value[Matrix.MTRANS_Y] = 0;

		// Example: drawable 2000x1000 in a 1080x1920 view: landscape, scale 0.54, giving 1080x540,
		// then centered vertically at 960 - 270 = 690.
		if (imageWidth > width || imageHeight > height) {
			boolean isHeightMatchParent = imageWidth < imageHeight;
			if (!isHeightMatchParent) {
				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / imageWidth;
			}
			if (isHeightMatchParent) {
				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / imageHeight;
			}
			nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
			nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
			// Fitting one side can still overflow the other; example: 2000x1900 in 1080x1000 gives
			// 0.54 and height 1026, so the scale drops to 1000/1900.
			if (nowImageWidth > width) {
				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / imageWidth;
			}
			if (nowImageHeight > height) {
				value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / imageHeight;
			}
		}

		nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
		// 사진의 가운데 배치를 위한 처리
		if (nowImageWidth < width) {
			value[Matrix.MTRANS_X] = width / 2f - nowImageWidth / 2f;
		}
		if (nowImageHeight < height) {
			value[Matrix.MTRANS_Y] = height / 2f - nowImageHeight / 2f;
		}
		matrix.setValues(value);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// When the detector reports the event handled, as on a double tap, the method returns
		// false before any drag or zoom handling.
		if (gestureDetector.onTouchEvent(event)) {
			return false;
		}
		// super runs for click handling; with zoom off or in thumbnail mode its result is returned
		// unchanged.
		boolean isSuperTouch = super.onTouchEvent(event);
		if (!isEnableZoom()) {
			return isSuperTouch;
		}
		ImageView v = (ImageView) view;
		// ACTION_MASK strips the pointer index bits so secondary pointer down and up events match
		// their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			isDrag = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			isDrag = false;
			oldDist = spacing(event);
			// A spacing of 10 pixels or less does not enter ZOOM, since a tiny oldDist would turn
			// small finger motion into a huge scale ratio.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		// Lifting any finger ends the mode; a remaining finger does nothing until the next down
		// event.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mode = NONE;
			if (isDrag) {
				break;
			}
			return isSuperTouch;
		case MotionEvent.ACTION_MOVE:
			isDrag = true;
			if (mode == DRAG) {
				// Example: down at (100,200), now at (130,180): the snapshot is shifted by
				// (30,-20) in total.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: oldDist 200, newDist 300 gives 1.5, scaled about the finger
					// midpoint.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		default:
			break;
		}
		// Each handled event is clamped and applied here; returning true keeps the gesture's later
		// events coming.
		matrixTurning(matrix, v);
		v.setImageMatrix(matrix);
		return true;
	}

	/**
	 * A RuntimeException thrown by the base draw is caught and ignored here.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {

		}
	}

	/**
	 * Returns 0 with one pointer, which fails the 10-pixel checks; example: fingers at (0,0) and
	 * (30,40) are 50 apart.
	 */
	private float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		if (event.getPointerCount() > 1) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		} else {
			point.set(event.getX(0), event.getY(0));
		}
	}

	public int sampleSize;

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	/**
	 * Switches matrixTurning to its thumbnail branch and turns off touch zoom through
	 * isEnableZoom.
	 */
	public void setIsThumbnail(boolean isThumbnail) {
		this.isThumbnail = isThumbnail;
	}

	// 이미지가 너무 작거나, 커질 경우에 대한 처리
	public void matrixTurning(Matrix matrix, ImageView v) {
		// Sizes come from v, but the saved matrices, flags and scale fields are this instance's.
		if (v == null) {
			v = this;
		}
		float[] value = new float[9];
		matrix.getValues(value);
		float[] savedValue = new float[9];
		// The saved values are used outside thumbnail mode to roll back an oversized scale.
		if (isThumbnail) {
			savedMatrixForThumbnail.getValues(savedValue);
		} else {
			savedMatrix2.getValues(savedValue);
		}
		int width = v.getWidth();
		int height = v.getHeight();
		Drawable d = v.getDrawable();
		if (d == null) {
			return;
		}
		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();

		int oriWidth = getOriginalWidth();
		int oriHeight = getOriginalHeight();
		if (isThumbnail) {
			currentDisplayDensityType = checkDensityDpiType();

			if ((originalDgree % 180) > 0) { // 이미지 회전하는 경우 height 일 경우 폭 구함
				oriWidth = getOriginalHeight();
				oriHeight = getOriginalWidth();
			}

			// Example on a NORMAL screen: original 300x200, drawable 150x100, view 600x600: the
			// enlargement gives 4.0, or 600x400; the caps set scale X and Y to 2.0 each, so
			// 300x200 centered at (150,200). The caps act per axis, so the two scales can differ.
			Map<String, Integer> arrayImageSize = getOriginImageSize(width, height, oriWidth, oriHeight, currentDisplayDensityType);

			if (width > imageWidth && height > imageHeight) {
				boolean isHeightMatchParent = imageWidth < imageHeight;
				if (!isHeightMatchParent && imageWidth < width) {
					float mutiRate = (float) width / imageWidth;
					int currentImageHeight = (int) (imageHeight * mutiRate);
					if (currentImageHeight > height) {
						mutiRate *= (float) height / currentImageHeight;
					}
					value[Matrix.MSCALE_X] = mutiRate;
					value[Matrix.MSCALE_Y] = mutiRate;
				}

				// 세로형 사진은 세로를 기준으로 처리한다.
				if (isHeightMatchParent && imageHeight < height) {
					float mutiRate = (float) height / imageHeight;
					int currentImageWidth = (int) (imageWidth * mutiRate);
					if (currentImageWidth > width) {
						mutiRate *= (float) width / currentImageWidth;
					}
					value[Matrix.MSCALE_X] = mutiRate;
					value[Matrix.MSCALE_Y] = mutiRate;
				}
			}
			float nowImageWidth = imageWidth * value[Matrix.MSCALE_X];
			float nowImageHeight = imageHeight * value[Matrix.MSCALE_Y];

			// The map is empty on dense screens unless the view exceeds the original on both axes;
			// then no cap applies.
			if (!arrayImageSize.isEmpty()) {
				if (nowImageWidth > arrayImageSize.get("oriWidth")) {
					nowImageWidth = arrayImageSize.get("oriWidth");
					value[Matrix.MSCALE_X] = nowImageWidth / (float) imageWidth;
				}
				if (nowImageHeight > arrayImageSize.get("oriHeight")) {
					nowImageHeight = arrayImageSize.get("oriHeight");
					value[Matrix.MSCALE_Y] = nowImageHeight / (float) imageHeight;
				}
			}

			// 사진의 가운데 배치를 위한 처리		
			if (nowImageWidth <= width) {
				value[Matrix.MTRANS_X] = width / 2f - nowImageWidth / 2f;
			}

			if (nowImageHeight <= height) {
				value[Matrix.MTRANS_Y] = height / 2f - nowImageHeight / 2f;
			}

		} else {
			int nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
			int nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
			// Recorded before clamping, so these hold the incoming scale.
			currentScaleX = value[Matrix.MSCALE_X];
			currentScaleY = value[Matrix.MSCALE_Y];
			value = matrixTurningInternal(value, savedValue, width, height, imageWidth, imageHeight, nowImageWidth, nowImageHeight);
		}

		// Written back into the caller's matrix and kept as the saved result for this mode.
		matrix.setValues(value);
		if (isThumbnail) {
			savedMatrixForThumbnail.set(matrix);
		} else {
			savedMatrix2.set(matrix);
		}

	}

	/**
	 * Order: bound translation using the incoming sizes, undo a scale above 10, apply the lower
	 * limit, refit an image shrunk below the view, then center. Example: a pinch to 12x restores
	 * the previous scale and offsets.
	 */
	private float[] matrixTurningInternal(float[] value, float[] savedValue, int width, int height, int imageWidth, int imageHeight, int nowImageWidth, int nowImageHeight) {
		matrixTurningForNotImageOut(value, width, height, nowImageWidth, nowImageHeight);
		// 사진이 너무 커졌을떄에 대한 처리이다.
		if (value[Matrix.MSCALE_X] > 10 || value[Matrix.MSCALE_Y] > 10) {
			value[Matrix.MSCALE_X] = savedValue[Matrix.MSCALE_X];
			value[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
			value[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X];
			value[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
		}

		if (imageWidth <= width && imageHeight <= height && originalWidth <= width && originalHeight <= height) { // view 보다 image가 작거나 view 와 같을경우에 대한 공통 Zoom 처리
			if (currentDisplayDensityType == null) {
				currentDisplayDensityType = checkDensityDpiType();
			}

			// Example on XHDPI with highDensityMinScale 1.3: pinching to 0.9 sets both scales to
			// 1.3.
			switch (currentDisplayDensityType) {
			case NORMAL:
				if (value[Matrix.MSCALE_X] < 1.0f) {
					value[Matrix.MSCALE_X] = 1.0f;
				}
				if (value[Matrix.MSCALE_Y] < 1.0f) {
					value[Matrix.MSCALE_Y] = 1.0f;
				}
				break;

			case XHDPI:
			case XXHDPI:
				if (value[Matrix.MSCALE_X] < highDensityMinScale) {
					value[Matrix.MSCALE_X] = highDensityMinScale;
				}
				if (value[Matrix.MSCALE_Y] < highDensityMinScale) {
					value[Matrix.MSCALE_Y] = highDensityMinScale;
				}
				break;

			default:
				if (value[Matrix.MSCALE_X] < 1.0f) {
					value[Matrix.MSCALE_X] = 1.0f;
				}
				if (value[Matrix.MSCALE_Y] < 1.0f) {
					value[Matrix.MSCALE_Y] = 1.0f;
				}
			}

		} else {
			// For images larger than the view, shrinking below the view on both axes snaps back to
			// fit; example: 2000x1000 in 1080x1920 pinched to 600x300 returns to 0.54.
			if (nowImageWidth < width && nowImageHeight < height) {
				boolean isHeightMatchParent = imageWidth < imageHeight;
				if (!isHeightMatchParent) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / imageWidth;
				}
				if (isHeightMatchParent) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / imageHeight;
				}
				nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
				nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
				if (nowImageWidth > width) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / imageWidth;
				}
				if (nowImageHeight > height) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / imageHeight;
				}
			}
		}
		// Recomputed after the scale limits; any axis no larger than the view is centered,
		// overriding the edge bounds.
		nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
		// 사진의 가운데 배치를 위한 처리
		if (nowImageWidth <= width) {
			value[Matrix.MTRANS_X] = width / 2f - nowImageWidth / 2f;
		}
		if (nowImageHeight <= height) {
			value[Matrix.MTRANS_Y] = height / 2f - nowImageHeight / 2f;
		}
		return value;
	}

	/*
	 * 이미지가 화면 바깥에 나가지 않도록 하는 처리이다.
	 */
	private void matrixTurningForNotImageOut(float[] value, int width, int height, int nowImageWidth, int nowImageHeight) {
		// Keeps each translation within [view size - image size, 0]; example: width 1080 with
		// image 2160 bounds X to [-1080, 0], so a drag to -1500 becomes -1080.
		if (value[Matrix.MTRANS_Y] > 0) {
			value[Matrix.MTRANS_Y] = 0;
		}
		if (value[Matrix.MTRANS_Y] < (height - nowImageHeight)) {
			value[Matrix.MTRANS_Y] = (height - nowImageHeight);
		}
		// isLeftEnd becomes false when pushed back to 0 and true while negative; at exactly 0 it
		// keeps its value.
		if (value[Matrix.MTRANS_X] > 0) {
			value[Matrix.MTRANS_X] = 0;
			isLeftEnd = false;
		} else if (value[Matrix.MTRANS_X] < 0) {
			isLeftEnd = true;
		}
		// isRightEnd becomes false when clamped and true strictly inside the range, except in
		// thumbnail mode; at exactly the bound it keeps its value.
		if (value[Matrix.MTRANS_X] < (width - nowImageWidth)) {
			value[Matrix.MTRANS_X] = (width - nowImageWidth);
			isRightEnd = false;
		} else if (value[Matrix.MTRANS_X] > (width - nowImageWidth)) {
			if (isThumbnail) {
				isRightEnd = false;
			} else {
				isRightEnd = true;
			}
		}
	}

	/**
	 * FIT_CENTER makes ImageView ignore the image matrix; MATRIX restores its use.
	 */
	public void setEnableZoom(boolean isEnableZoom) {
		this.isEnableZoom = isEnableZoom;
		if (isEnableZoom) {
			setScaleType(ScaleType.MATRIX);
		} else {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	public boolean isEnableZoom() {
		return isEnableZoom && !isThumbnail;
	}

	public interface OnSingleTapConfirmedListener {
		public void onSingleTapConfirmed();
	}

	public void zoomIn() {
		if (currentScaleX > 10) {
		}
	}

	/**
	 * Declines when the scale is below the density floor; otherwise setScale replaces the whole
	 * matrix, dropping translation. Example: currentScaleX 2.0 becomes 1.0 about the view center
	 * before clamping.
	 */
	public void zoomOut() {
		if (currentDisplayDensityType == null) {
			currentDisplayDensityType = checkDensityDpiType();
		}

		switch (currentDisplayDensityType) {
		case NORMAL:
			if (currentScaleX < 1.0f) {
				return;
			}
			break;

		case XHDPI:
		case XXHDPI:
			if (currentScaleX < highDensityMinScale) {
				return;
			}
			break;

		default:
			if (currentScaleX < 1.0f) {
				return;
			}
			break;
		}

		matrix.setScale(currentScaleX * 0.5f, currentScaleY * 0.5f, getWidth() / 2, getHeight() / 2);
		matrixTurning(matrix, this);
		setImageMatrix(matrix);
	}

	// Perfect Zoom 으로 보여주기 위한 함수
	public void zoomInit() {
		// Otherwise, NORMAL screens show the drawable at scale 1 centered, and denser screens
		// reapply the enlargement.
		if (isImageBiggerThanView() || isOriginalImageBiggerThanView() || isThumbnail) { // view 보다 image가 클경우에 대한 공통 Zoom 처리
			init();
		} else {
			if (currentDisplayDensityType == null) {
				currentDisplayDensityType = checkDensityDpiType();
			}

			if (currentDisplayDensityType == DisplayDensity.NORMAL) {
				setImageOriginalSize(); // view 보다 작은 image 인경우 원본 사이즈로 표기
			} else {
				initMetrixTurningForXhdpi(matrix, this);
			}
		}
	}

	/**
	 * Strict comparison: an original exactly the view's size is not bigger.
	 */
	private boolean isOriginalImageBiggerThanView() {
		int width = getWidth();
		int height = getHeight();
		if (width < originalWidth || height < originalHeight) {
			return true;
		}
		return false;
	}

	private boolean isImageBiggerThanView() {
		int width = getWidth();
		int height = getHeight();
		Drawable d = getDrawable();
		// Without a drawable the image counts as not bigger.
		if (d == null) {
			return false;
		}
		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();
		if (width < imageWidth || height < imageHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Sizes are capped at the view so offsets stay non-negative; example: view 1080x1920, drawable
	 * 500x400 gives translation (290, 760).
	 */
	public void setImageOriginalSize() {
		float[] value = new float[9];
		matrix.getValues(value);
		int width = getWidth();
		int height = getHeight();
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		value[Matrix.MSCALE_X] = 1.0f;
		value[Matrix.MSCALE_Y] = 1.0f;
		final int imageWidth = Math.min(width, d.getIntrinsicWidth());
		final int imageHeight = Math.min(height, d.getIntrinsicHeight());
		int nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		value[Matrix.MTRANS_X] = 0;
		value[Matrix.MTRANS_Y] = 0;

		int currentImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int currentImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		// 사진의 가운데 배치를 위한 처리
		value[Matrix.MTRANS_X] = width / 2f - currentImageWidth / 2f;
		value[Matrix.MTRANS_Y] = height / 2f - currentImageHeight / 2f;

		matrix.setValues(value);
		setImageMatrix(matrix);
	}

	/**
	 * Both report the state from the last clamp, not a live check.
	 */
	public boolean isScrollLeftEnd() {
		return this.isLeftEnd;
	}

	public boolean isScrollRightEnd() {
		return this.isRightEnd;
	}

	/**
	 * Stores the listener called on a confirmed single tap; null turns the callback off.
	 */
	public void setOnSingleTapUpListener(OnSingleTapConfirmedListener onSingleTapConfirmedListener) {
		this.onSingleTapConfirmedListener = onSingleTapConfirmedListener;
	}

	// 원본 이미지의 가로와 세로를 받아와 저장
	public int getOriginalWidth() {
		return originalWidth;
	}

	/**
	 * Setting this runs no layout or clamping; the value is used at the next init, layout, touch
	 * or zoomInit.
	 */
	public void setOriginalWidth(int value) {
		originalWidth = value;
	}

	public int getOriginalHeight() {
		return originalHeight;
	}

	public void setOriginalHeight(int value) {
		originalHeight = value;
	}

	/**
	 * Refreshes the shared density, returns at once on NORMAL, and reads and writes the field
	 * matrix. A negative intrinsic width means the drawable has no size. Example on XHDPI: view
	 * 1080x1920, drawable 400x300: rate 2.7 is capped at 1.3, giving 520x390 centered at (280,
	 * 765).
	 */
	public void initMetrixTurningForXhdpi(Matrix matrixInput, ZoomImageView v) {
		currentDisplayDensityType = checkDensityDpiType();

		if (currentDisplayDensityType == DisplayDensity.NORMAL) { // 일반해상도는 예외 처리
			return;
		}

		float[] value = new float[9];
		matrix.getValues(value);
		int width = getWidth();
		int height = getHeight();
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}

		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();
		if (imageWidth < 0) {
			return;
		}

		enLargeImageForHighDensity(value, width, height, imageWidth, imageHeight, currentDisplayDensityType);
		int nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
		currentScaleX = value[Matrix.MSCALE_X];
		currentScaleY = value[Matrix.MSCALE_Y];

		// The enlarged scale becomes the lower zoom limit, so later clamps never shrink below it.
		highDensityMinScale = currentScaleX;
		nowImageWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		nowImageHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);
		// 사진의 가운데 배치를 위한 처리
		if (nowImageWidth <= width) {
			value[Matrix.MTRANS_X] = width / 2f - nowImageWidth / 2f;
		}
		if (nowImageHeight <= height) {
			value[Matrix.MTRANS_Y] = height / 2f - nowImageHeight / 2f;
		}

		matrix.setValues(value);
		setImageMatrix(matrix);
	}

	/**
	 * Changes scale only when the view exceeds the image on both axes, capped at 1.3 for XHDPI and
	 * 2.0 for XXHDPI.
	 */
	private void enLargeImageForHighDensity(float[] value, int width, int height, int imageWidth, int imageHeight, final DisplayDensity type) {
		float maxScaleRate = MAX_SCALE_XHDPI;
		if (type == DisplayDensity.XXHDPI) {
			maxScaleRate = MAX_SCALE_XXHDPI;
		}

		if (width > imageWidth && height > imageHeight) {
			boolean isHeightMatchParent = imageWidth < imageHeight;
			if (!isHeightMatchParent && imageWidth < width) {
				float mutiRate = (float) width / imageWidth;
				int currentImageHeight = (int) (imageHeight * mutiRate);
				if (currentImageHeight > height) {
					mutiRate *= (float) height / currentImageHeight;
				}

				if (mutiRate > maxScaleRate) {
					mutiRate = maxScaleRate;
				}
				value[Matrix.MSCALE_X] = mutiRate;
				value[Matrix.MSCALE_Y] = mutiRate;
			}

			// 세로형 사진은 세로를 기준으로 처리한다.
			if (isHeightMatchParent && imageHeight < height) {
				float mutiRate = (float) height / imageHeight;
				int currentImageWidth = (int) (imageWidth * mutiRate);
				if (currentImageWidth > width) {
					mutiRate *= (float) width / currentImageWidth;
				}

				if (mutiRate > maxScaleRate) {
					mutiRate = maxScaleRate;
				}
				value[Matrix.MSCALE_X] = mutiRate;
				value[Matrix.MSCALE_Y] = mutiRate;
			}
		}
	}

	/**
	 * Queries the default display each call; boundaries are exclusive, so exactly 320 dpi is XHDPI
	 * and exactly 240 dpi is NORMAL.
	 */
	private DisplayDensity checkDensityDpiType() {
		DisplayMetrics disMetrics = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(disMetrics);
		int deviceDensityDpi = disMetrics.densityDpi;

		// Density buckets: above xhdpi is XXHDPI, above hdpi is XHDPI, and anything else is
		// NORMAL.
		if (deviceDensityDpi > DisplayMetrics.DENSITY_XHIGH) {
			return DisplayDensity.XXHDPI;
		} else if (deviceDensityDpi > DisplayMetrics.DENSITY_HIGH) {
			return DisplayDensity.XHDPI;
		} else {
			return DisplayDensity.NORMAL;
		}
	}


	/**
	 * Returns the size the original may reach on screen: unchanged on NORMAL; on denser screens
	 * enlarged by the capped rule. Example on XXHDPI: view 1080x1920, original 400x300: 2.7 capped
	 * at 2.0 gives 800x600.
	 */
	private Map<String, Integer> getOriginImageSize(int width, int height, int imageWidth, int imageHeight, final DisplayDensity type) {
		Map<String, Integer> arrayImageSize = new HashMap<String, Integer>();
		float mutiRate = 0.0f;
		float maxScaleRate = MAX_SCALE_XHDPI;
		int currentImageWidth;
		int currentImageHeight;
		if (type == DisplayDensity.NORMAL) {
			mutiRate = 1.0f;
			currentImageWidth = (int) (imageWidth * mutiRate);
			currentImageHeight = (int) (imageHeight * mutiRate);
			arrayImageSize.put("oriWidth", currentImageWidth);
			arrayImageSize.put("oriHeight", currentImageHeight);
		} else {
			if (type == DisplayDensity.XXHDPI) {
				maxScaleRate = MAX_SCALE_XXHDPI;
			}

			if (width > imageWidth && height > imageHeight) {
				boolean isHeightMatchParent = imageWidth < imageHeight;
				if (!isHeightMatchParent && imageWidth < width) {
					mutiRate = (float) width / imageWidth;
					currentImageHeight = (int) (imageHeight * mutiRate);
					if (currentImageHeight > height) {
						mutiRate *= (float) height / currentImageHeight;
					}

					if (mutiRate > maxScaleRate) {
						mutiRate = maxScaleRate;
					}
				}

				// 세로형 사진은 세로를 기준으로 처리한다.
				if (isHeightMatchParent && imageHeight < height) {
					mutiRate = (float) height / imageHeight;
					currentImageWidth = (int) (imageWidth * mutiRate);
					if (currentImageWidth > width) {
						mutiRate *= (float) width / currentImageWidth;
					}

					if (mutiRate > maxScaleRate) {
						mutiRate = maxScaleRate;
					}
				}

				currentImageWidth = (int) (imageWidth * mutiRate);
				currentImageHeight = (int) (imageHeight * mutiRate);
				arrayImageSize.put("oriWidth", currentImageWidth);
				arrayImageSize.put("oriHeight", currentImageHeight);
			}
		}

		return arrayImageSize;
	}

	/**
	 * Affects only the width and height swap in thumbnail mode.
	 */
	public void setRotationDegrees(float mRotation) {
		originalDgree = mRotation;
	}

	public static enum DisplayDensity {
		NORMAL, XHDPI, XXHDPI
	}

	/**
	 * Animates in ratios of the starting scale. Example: current 1.0, target 2.0: toScale 2.0,
	 * unit 0.2, frames at 1.2, 1.4 up to 2.0. Each frame scales by wanted over current, so
	 * clamping in between is corrected on the next frame.
	 */
	public class AnimationRunnable implements Runnable {
		private View view = null;
		private float fromScale = 1.0f;
		private float toScale = 1.0f;
		private float previousScale = 1.0f;
		private float scaleUnit = 1.0f; // 단위 비율.
		private final int animationLevel;
		private int animationLevelPos = 1; // 에니메이션 인덱스.
		private boolean zoom = false;

		public AnimationRunnable(View view, float fromScale, float toScale, PointF fromPivot, int scaleAnimationLevel) {
			this.view = view;
			this.fromScale = 1.0f; // 확대 또는 축소시 현재 스케일 값은 신규 요청된 스케일의 기준값으로 보고 애니메이션 프로세스를 시작한다.
			this.toScale = toScale / fromScale; // 신규 요청값은 현재 스케일의 비율로 변환된 결과를 적용한다.
			animationLevel = scaleAnimationLevel;
			scaleUnit = Math.abs(this.fromScale - this.toScale) / (float) animationLevel;
			if (fromScale < toScale) {// 확대요구
				zoom = true;
			} else { // 축소 요구
				zoom = false;
			}

			// Captured once; each frame's target is a multiple of this starting scale.
			previousScale = getExistScale();
		}

		/**
		 * Posts the first frame to the view's message queue.
		 */
		public void execute() {
			view.post(this);
		}

		@Override
		public void run() {
			float curScaleUnit;
			if (true == zoom) {
				curScaleUnit = fromScale + (scaleUnit * animationLevelPos);
			} else {
				curScaleUnit = fromScale - (scaleUnit * animationLevelPos);
			}

			float wholeScale = curScaleUnit * previousScale;
			float currentScale = getExistScale();

			float deltaScale = wholeScale / currentScale; // 누적된 비율을 곱셈량으로 적용한다.
			// The pivot is read from start at each frame.
			matrix.postScale(deltaScale, deltaScale, start.x, start.y);
			matrixTurning(matrix, ZoomImageView.this);
			setImageMatrix(matrix);

			// Each frame re-posts itself until animationLevel frames have run, so pacing follows
			// the message loop, not a timer.
			if (animationLevelPos < animationLevel) {
				animationLevelPos++;
				view.post(this);
			}
		}

	}
}
