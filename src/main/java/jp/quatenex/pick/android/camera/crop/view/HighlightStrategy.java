/*
 * Declares the operations a crop highlight implementation supplies to HighlightView: drawing into
 * the host's visible rect, hit testing and drag handling, flip and rotation queries, crop rect and
 * display info, preview-mode toggling, and the initial setup from the image matrix and rects.
 * HighlightView picks one implementation in its setup method and passes most calls straight
 * through.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.quatenex.pick.android.camera.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropPathItem;

public interface HighlightStrategy {

	public void draw(Canvas canvas, Rect drawingRect);

	public HighlightView.ModifyMode getMode();

	public void setMode(HighlightView.ModifyMode mode, boolean isTouchDown);

	public int getHit(float x, float y);

	/**
	 * The return value reports whether anything changed. HighlightView repaints its host only when
	 * this is true.
	 */
	public boolean handleMotion(int motionEdge, float dx, float dy, float screenX, float screenY);

	public void initDrawMatrix();

	public void clearCompensation();

	public boolean isHorizontalFlip();

	public boolean isVerticalFlip();

	public void initFlipFlag();

	public void setMainMatrix(Matrix matrix);

	public boolean contains(float x, float y);

	public float getRotateDegrees();

	public RectF getCropRect();

	public void setDisplayInfo(ShapeCropDisplayInfo displayInfo);

	public ShapeCropDisplayInfo getDisplayInfo(Matrix imageMatrix, Matrix imageSuppMatrix);

	public boolean isPreviewMode();

	public void startPreviewMode();

	public void endPreviewMode();

	public void invalidate();

	public void setup(Matrix m, Rect imageRect, RectF cropRect, int aspectX, int aspectY, boolean maintainRatio, float previewRatio);

	/**
	 * HighlightView reports false without calling this when no implementation has been chosen yet.
	 */
	public boolean isAvailable();

	public void setPathItem(ShapeCropPathItem pathItem);

}
