/*
 * Minimap that overlays the free-draw shapes. After the inherited drawing, the canvas is shifted
 * so (previewX, previewY) lands at (minimapHalfLength, minimapHalfLength), and the strategy draws
 * in minimap mode, which skips the view-wide dimming and marks the latest point.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import jp.quatenex.pick.android.camera.common.widget.TouchPreviewMinimap;
import jp.quatenex.pick.android.common.helper.ViewHelper;

/**
 * 자유로운 형태로 자르기시 미리보기미니맵.
 */
public class FreeDrawPreviewMinimap extends TouchPreviewMinimap {

	/**
	 * While null, only the inherited minimap is drawn.
	 */
	private FreeDrawStrategy freeDrawStrategy = null;

	public FreeDrawPreviewMinimap(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ViewHelper.setLayerTypeToSoftware(this);
	}
	
	public void setFreeDrawStrategy(FreeDrawStrategy freeDrawStrategy) {
		this.freeDrawStrategy = freeDrawStrategy;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (freeDrawStrategy != null) {
			canvas.save();
			canvas.translate(-previewX + minimapHalfLength, -previewY + minimapHalfLength);
			freeDrawStrategy.onDraw(this, canvas, true);
			canvas.restore();
		}
	}
}
