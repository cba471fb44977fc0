/*
 * Contract between a crop view and a free-draw tool. Touch and draw calls go in, and crop paths,
 * undo and clear state, preview mode and edit parameters come out. The implementation in this
 * package maps its stored shapes to the matrix given through setCurrentImageViewMatrix.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.quatenex.pick.android.camera.activity.param.PhotoStampEditParam;
import jp.quatenex.pick.android.camera.crop.resource.PathItem;

public interface FreeDrawStrategy {

	public TouchResult onTouchEvent(View parent, MotionEvent event, RectF availableRect);
	public void onDraw(View parent, Canvas parentCanvas, boolean fromPreviewMinimap);

	public boolean isClearable();
	public void clear();
	
	public boolean isAbleToUndo();
	public void undo();
	
	public boolean isAbleToCrop();

	public void setCurrentImageViewMatrix(Matrix newMatrix);
	public Path getCropPath();
	//트랜스폼된 Matrix를 직접 갖고 있기 때문에 크롭시 돌려서 잘라야 한다
	public List<PathItem> getCropPathItem(Matrix realBmpMatrix);

	/**
	 * The implementation here ignores true when no live shape exists.
	 */
	public void setPreviewMode(boolean flag);
	public boolean isPreviewMode();
	
	public void resetTouchStatus();

	public void makeEditParam(PhotoStampEditParam param);
	
	/**
	 * Value returned from onTouchEvent. FreeDrawDrawingStrategy always passes true for isHit and,
	 * outside preview mode and lift, takes isConsumed from the brush's drawable check.
	 */
	public static class TouchResult {
		public boolean isConsumed = false;
		public boolean isHit = false;
		
		public TouchResult(boolean isConsumed, boolean isHit) {
			this.isConsumed = isConsumed;
			this.isHit = isHit;
		}
	}
	
}
