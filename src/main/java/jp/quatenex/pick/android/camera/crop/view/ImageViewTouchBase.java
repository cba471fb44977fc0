package jp.quatenex.pick.android.camera.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its bitmap through two matrices: baseMatrix fits the bitmap into the view
 * (less a padding), suppMatrix holds the user's zoom and pan on top of it.
 */
public abstract class ImageViewTouchBase extends ImageView {

	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];

	protected final DisplayedBitmap displayedBitmap = new DisplayedBitmap();
	protected int originalBitmapWidth;
	protected int originalBitmapHeight;

	private int baseImagePadding;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * The bitmap being shown; isRecycled is true while there is none.
	 */
	public static class DisplayedBitmap {
		private Bitmap bitmap;

		public Bitmap getBitmap() {
			return isRecycled() ? null : bitmap;
		}

		public int getWidth() {
			return bitmap == null ? 0 : bitmap.getWidth();
		}

		public int getHeight() {
			return bitmap == null ? 0 : bitmap.getHeight();
		}

		public boolean isRecycled() {
			return bitmap == null || bitmap.isRecycled();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A new view size changes the fit; suppMatrix is kept, so zoom and pan survive a layout.
		if (displayedBitmap.getBitmap() != null) {
			getProperBaseMatrix(displayedBitmap, baseMatrix, baseImagePadding);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows bitmap fitted into the view; resetSupp also drops the zoom and pan.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		// displayedBitmap must be set before getProperBaseMatrix reads its size.
		displayedBitmap.bitmap = bitmap;
		originalBitmapWidth = bitmap == null ? 0 : bitmap.getWidth();
		originalBitmapHeight = bitmap == null ? 0 : bitmap.getHeight();
		super.setImageBitmap(bitmap);
		if (bitmap != null) {
			getProperBaseMatrix(displayedBitmap, baseMatrix, baseImagePadding);
		} else {
			baseMatrix.reset();
		}
		if (resetSupp) {
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	protected void setBaseImagePadding(int padding) {
		baseImagePadding = padding;
	}

	/**
	 * Fits the bitmap, centred, into the view less padding on every side.
	 */
	protected void getProperBaseMatrix(DisplayedBitmap bitmap, Matrix matrix, int padding) {
		matrix.reset();
		float viewWidth = getWidth() - padding * 2;
		float viewHeight = getHeight() - padding * 2;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Before layout the width is 0, and a padding over half the view makes the room negative;
		// in both cases the matrix stays identity.
		if (w <= 0 || h <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// Example: a 1000x800 view with padding 50 leaves 900x700. A 1800x1000 bitmap gives
		// min(0.5, 0.7) = 0.5 and is drawn at 900x500, offset by (50, 150).
		float scale = Math.min(viewWidth / w, viewHeight / h);
		matrix.postScale(scale, scale);
		// Centred in the full view; the padding only limits the scale.
		matrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
	}

	/**
	 * baseMatrix followed by suppMatrix (the returned matrix is reused).
	 */
	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		// The user's zoom and pan are applied after the fit, in view coordinates.
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * The user's zoom (1 when not zoomed).
	 */
	protected float getScale() {
		suppMatrix.getValues(matrixValues);
		// Reads only the X scale, which is valid while suppMatrix holds just uniform scale and
		// translation.
		return matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Zooms to scale around scaleCenter and moves the image from scaleCenter to movePoint.
	 */
	protected void transform(float scale, Point scaleCenter, Point movePoint) {
		// Relative to the current zoom: going from 2 to 3 applies a delta of 1.5.
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, scaleCenter.x, scaleCenter.y);
		// Translating after scaling moves the point under scaleCenter onto movePoint.
		suppMatrix.postTranslate(movePoint.x - scaleCenter.x, movePoint.y - scaleCenter.y);
		setImageMatrix(getImageViewMatrix());
	}
}
