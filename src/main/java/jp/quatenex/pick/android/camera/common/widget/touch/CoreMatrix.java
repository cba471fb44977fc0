/*
 * Keeps the image-to-view transform for a zoomable, pannable picture. A base matrix fits the image
 * inside the view, and a second matrix holds the user's zoom and pan in view coordinates. Their
 * product and the mapped image rectangle are rebuilt after every change. Touch code calls
 * prepareToScale before a pinch or animation, then getScaleMatrix with scale factors relative to
 * that snapshot. getTranslateMatrix clamps a pan so the image cannot be dragged past its edges.
 * Layout and bitmap calls rebuild the fit once both the view and the image sizes are non-zero.
 */
package jp.quatenex.pick.android.camera.common.widget.touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class CoreMatrix {
	
	/**
	 * This is the resting zoom range relative to the fitted image: 1 is the centre-inside fit and
	 * 2 is twice that.
	 */
	private static final float	MAX_SCALE			= 2.0f;
	private static final float	MIN_SCALE			= 1.0f;
	
	/**
	 * A pinch may overshoot the resting range down to 0.7 or up to 2.6. Scales in those margins
	 * are meant to be animated back (see needBounce).
	 */
	private static final float	MIN_SCALE_BOUNCE	= 0.7f;
	private static final float	MAX_SCALE_BOUNCE	= 2.6f;
	
	private int	viewWidth		= 0;
	private int	viewHeight		= 0;
	private int	imageWidth		= 0;
	private int	imageHeight		= 0;
	
	/**
	 * baseMatrix is the fit, setupMatrix is the user zoom and pan applied after it, and
	 * imageMatrix is their product handed to callers.
	 */
	private Matrix	baseMatrix		= new Matrix();
	private Matrix	setupMatrix		= new Matrix();
	private Matrix	imageMatrix		= new Matrix();
	
	private RectF	imageRect		= new RectF(0, 0, 0, 0);
	
	private float	previousScale	= 1.0f;
	
	public CoreMatrix() {
		initialize();
	}
	
	public CoreMatrix(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
		this.viewWidth		= viewWidth;
		this.viewHeight		= viewHeight;
		this.imageWidth		= imageWidth;
		this.imageHeight	= imageHeight;
		initialize();
	}
	
	public void initialize() {
		baseMatrix.reset();
		setupMatrix.reset();
		imageMatrix.reset();
		setupMatrix();
	}
	
	public void callOnLayout(boolean changed, int left, int top, int right, int bottom) {
		if (true == changed) {
			viewWidth	= right - left;
			viewHeight	= bottom - top;
			setupMatrix();
		}
	}
	
	public void callSetImageBitmap(Bitmap bm) {
		// A null bitmap only zeroes the sizes, so the matrix and rect keep their last values until
		// a real bitmap arrives.
		if (null == bm) {
			imageWidth	= 0;
			imageHeight	= 0;
		}
		else {
			imageWidth	= bm.getWidth();
			imageHeight	= bm.getHeight();
			setupMatrix();
		}
	}
	
	private void setupMatrix() {
		// Permit only when values which is needed are determined.
		if (0 == viewWidth || 0 == viewHeight || 0 == imageWidth || 0 == imageHeight) {
			return;
		}
		baseMatrix.reset();
		centerInside(baseMatrix, viewWidth, viewHeight, imageWidth, imageHeight);
		
		// The scale is read before setupMatrix is reset, so the user's zoom survives a layout
		// change while any pan is dropped. The zoom is re-applied around the view centre; integer
		// division there truncates odd sizes.
		float existScale = getExistScale();
		
		setupMatrix.reset();
		scale(existScale, viewWidth / 2, viewHeight / 2);
		
		mixMatrix();
	}
	
	public Matrix getMatrix() {
		return imageMatrix;
	}
	
	public RectF getRect() {
		return imageRect;
	}
	
	private void mixMatrix() {
		// Base first, then setup, so zoom pivots and pans are in view pixels rather than image
		// pixels.
		imageMatrix.set(baseMatrix);
		imageMatrix.postConcat(setupMatrix);
		
		// imageRect always mirrors imageMatrix after each change, and the drag limits and
		// recentring read it.
		imageRect.set(0, 0, imageWidth, imageHeight);
		imageMatrix.mapRect(imageRect);
	}
	
	private void translate(float translateX, float translateY) {
		setupMatrix.postTranslate(translateX, translateY);
		mixMatrix();
	}
	
	private void scale(float scale, float pivotX, float pivotY) {
		setupMatrix.postScale(scale, scale, pivotX, pivotY);
		mixMatrix();
	}
	
	private void centerInside(Matrix matrix, int dw, int dh, int vw, int vh) {
		float scale = 1.0f;
		// The image is only shrunk, never enlarged. Example: view 1080x1920, image 4000x3000 gives
		// 0.27 and 0.64, so 0.27. The image becomes 1080x810 and is offset (0, 555) to centre it.
		if (dw < vw || dh < vh) {
			float scale_w = (float) dw / vw;
			float scale_h = (float) dh / vh;
			
			scale = Math.min(scale_h, scale_w);
		}
		
		float tw = vw * scale;
		float th = vh * scale;
		
		float ty = (dw - tw) / 2.0f;
		float tx = (dh - th) / 2.0f;
		
		matrix.postScale(scale, scale);
		matrix.postTranslate(ty, tx);
	}
	
	public float getFarMinMaxScale(float scale) {
		// This returns the limit the scale is farther from. Example: 1.2 is 0.2 from 1 and 0.8
		// from 2, so it returns 2; a scale of 1.7 returns 1.
		return (Math.abs(1.0f - scale) < Math.abs(MAX_SCALE - scale)) ? MAX_SCALE : MIN_SCALE;
	}
	
	public float getNearMinMaxScale(float scale) {
		// This returns the nearer limit. Example: 0.8 gives 1, and 2.4 gives 2; a tie at 1.5 gives
		// 2.
		return (Math.abs(1.0f - scale) < Math.abs(MAX_SCALE - scale)) ? MIN_SCALE : MAX_SCALE;
	}
	
	public boolean needBounce(float scale) {
		boolean bounce = false;
		// True only inside the overshoot margins: 0.7 up to but excluding 1, or just above 2 up to
		// 2.6. Exactly 1 or 2 needs no bounce.
		if ((MIN_SCALE_BOUNCE <= scale && scale < MIN_SCALE) || (MAX_SCALE < scale && scale <= MAX_SCALE_BOUNCE)) {
			bounce = true;
		}
		return bounce;
	}
	
	private float getMinMaxScaleBounce(float scale) {
		// This clamps into [0.7, 2.6].
		return Math.min(MAX_SCALE_BOUNCE, Math.max(scale, MIN_SCALE_BOUNCE));
	}
	
	public PointF getExistTranslate() {
		float value[] = new float[9];
		setupMatrix.getValues(value);
		return new PointF(value[Matrix.MTRANS_X], value[Matrix.MTRANS_Y]);
	}
	
	public float getExistScale() {
		float value[] = new float[9];
		setupMatrix.getValues(value);
		// Only uniform scales go into setupMatrix, so MSCALE_X also stands for Y.
		return value[Matrix.MSCALE_X];
	}
	
	public boolean isScaled() {
		// Any pan or zoom in setupMatrix counts, not just a scale change.
		return (!baseMatrix.equals(imageMatrix));
	}
	
	public float getCanDragToRight(float translate) {
		int availableLeft = 0;
		// A positive move is allowed only while part of the image hides past the left edge, and at
		// most by that amount. The result is truncated to whole pixels with the sign kept.
		// Example: left -30, move 50 gives 30; left -30, move 12.7 gives 12.
		if (imageRect.left < 0) {
			float tryTranslateLeft = Math.abs(translate);
			float maxTranslateLeft = Math.abs(0 - imageRect.left);
			
			if (maxTranslateLeft < tryTranslateLeft) {
				availableLeft = (int) maxTranslateLeft;
			}
			else {
				availableLeft = (int) tryTranslateLeft;
			}
			availableLeft *= (0 > translate) ? -1 : 1;
		}
		return availableLeft;
	}
	
	public float getCanDragToBottom(float translate) {
		int availableTop = 0;
		if (imageRect.top < 0) {
			float tryTranslateTop = Math.abs(translate);
			float maxTranslateTop = Math.abs(0 - imageRect.top);
			
			if (maxTranslateTop < tryTranslateTop) {
				availableTop = (int) maxTranslateTop;
			}
			else {
				availableTop = (int) tryTranslateTop;
			}
			availableTop *= (0 > translate) ? -1 : 1;
		}
		return availableTop;
	}
	
	public float getCanDragToLeft(float translate) {
		int availableRight = 0;
		// This limits a leftward move by how far the right edge overhangs the view. Example: right
		// 1130 in a 1080-wide view lets -80 through as -50.
		if (viewWidth < imageRect.right) {
			float tryTranslateRight = Math.abs(translate);
			float maxTranslateRight = Math.abs(imageRect.right - viewWidth);
			
			if (maxTranslateRight < tryTranslateRight) {
				availableRight = (int) maxTranslateRight;
			}
			else {
				availableRight = (int) tryTranslateRight;
			}
			availableRight *= (0 > translate) ? -1 : 1;
		}
		return availableRight;
	}
	
	public float getCanDragToTop(float translate) {
		int availableBottom = 0;
		if (viewHeight < imageRect.bottom) {
			float tryTranslateBottom = Math.abs(translate);
			float maxTranslateBottom = Math.abs(imageRect.bottom - viewHeight);
			
			if (maxTranslateBottom < tryTranslateBottom) {
				availableBottom = (int) maxTranslateBottom;
			}
			else {
				availableBottom = (int) tryTranslateBottom;
			}
			availableBottom *= (0 > translate) ? -1 : 1;
		}
		return availableBottom;
	}
	
	public Matrix getTranslateMatrix(PointF translate) {
		float translateX = 0.0f;
		float translateY = 0.0f;
		// The sign picks the edge to check. A zero component moves nothing, and both axes are
		// applied in one translate.
		if (0 > translate.x) {
			translateX = getCanDragToLeft(translate.x);
		}
		else
		if (0 < translate.x) {
			translateX = getCanDragToRight(translate.x);
		}
		if (0 > translate.y) {
			translateY = getCanDragToTop(translate.y);
		}
		else
		if (0 < translate.y) {
			translateY = getCanDragToBottom(translate.y);
		}
		translate(translateX, translateY);
		return getMatrix();
	}
	
	public void prepareToScale() {
		// This must run before a series of getScaleMatrix calls, since their scale factors are
		// relative to this snapshot.
		previousScale = getExistScale();
	}
	
	public Matrix getScaleMatrix(float scale, PointF pivot, boolean checkMinMaxBounce) {
		// Example: a snapshot of 1.5 and a pinch ratio of 2 give 3.0, clamped to 2.6. With the
		// current scale at 2.0, the matrix is post-scaled by 1.3.
		float wholeScale	= scale * previousScale;
		wholeScale			= (true == checkMinMaxBounce) ? getMinMaxScaleBounce(wholeScale) : wholeScale;
		float currentScale	= getExistScale();
		float deltaScale	= wholeScale / currentScale;
		
		scale(deltaScale, pivot.x, pivot.y);
		adjustTranslateAfterScale();
		return getMatrix();
	}
	
	public void adjustTranslateAfterScale() {
		float deltaX = 0.0f;
		float deltaY = 0.0f;
		
		float height = imageRect.height();
		float width = imageRect.width();
		
		if (height < viewHeight) {
			// A dimension smaller than the view is centred. Example: view height 1000, image
			// height 600 and top 100 give deltaY 100, moving the top to 200. A larger dimension
			// only closes a gap at one edge.
			deltaY = (viewHeight - height) / 2.0f - imageRect.top;
		}
		else {
			if (0.0f <imageRect.top) {
				deltaY = -imageRect.top;
			}
			else
			if (imageRect.bottom < viewHeight) {
				deltaY = viewHeight - imageRect.bottom;
			}
		}
		
		if (width < viewWidth) {
			deltaX = (viewWidth - width) / 2.0f  - imageRect.left;
		}
		else {
			if (0.0f < imageRect.left) {
				deltaX = -imageRect.left;
			}
			else
			if (imageRect.right < viewWidth) {
				deltaX = viewWidth - imageRect.right;
			}
		}
		
		if (0 != deltaX || 0 != deltaY) {
			translate(deltaX, deltaY);
		}
	}
	
}
