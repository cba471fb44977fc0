/*
 * Runs a free-hand crop outline editor by passing most drawing, touch, undo and save work to one
 * of three strategy objects chosen by FreeDrawMode. All three strategies share one off-screen
 * bitmap. On the first draw call, a transparent bitmap the size of the host canvas is created and
 * its canvas is given to every strategy. Each frame then blits that bitmap and lets the active
 * strategy draw on top. Touch results drive an optional preview minimap. A menu listener receives
 * clear-all, undo and next enabled states after touch-up, undo, mode changes and a confirmed
 * clear-all.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampEditParam;
import jp.quatenex.pick.android.camera.crop.CropPhotoStampActivity;
import jp.quatenex.pick.android.camera.crop.resource.PathItem;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.TouchHelper;

public class FreeDrawView {
	public static final String PARAM_FREE_DRAW_MODE = "paramFreeDrawMode";

	public enum FreeDrawMode {
		DOT, DRAWING, CURVE;
		/**
		 * Returns the constant whose name matches value exactly, or null when nothing matches
		 * (including a null value). For example, "CURVE" gives CURVE but "curve" gives null.
		 * Unlike valueOf, it never throws.
		 */
		public static FreeDrawMode getFreeDrawModeFromValue(String value) {
			FreeDrawMode resType = null;
			FreeDrawMode[] types = FreeDrawMode.values();
			for (FreeDrawMode type : types) {
				if (type.toString().equals(value)) {
					resType = type;
					break;
				}
			}
			return resType;
		}
	}

	public interface OnBitmapClearListener {
		public void clear();
	}

	public interface OnMenuStatusChangeListener {
		public void onChangeClearAllMenu(boolean isClearable);

		public void onChangeUndoMenu(boolean isAbleToUndo);

		public void onChangeNextMenu(boolean isAbleToNext);
	}

	private FreeDrawDotStrategy dotStrategy;
	private FreeDrawDrawingStrategy drawingStrategy;
	private FreeDrawCurveStrategy curveStrategy;
	/**
	 * The active strategy. Only the constructor and setFreeDrawMode assign it, always to one of
	 * the three fields above, which is why getFreeDrawMode and restoreInstanceStateWithEditParam
	 * can compare it by identity.
	 */
	private FreeDrawStrategy freeDrawStrategy;
	private View parent;
	private final Paint bitmapPaint;
	private OnMenuStatusChangeListener menuStatusChangeListener;
	/**
	 * Created on the first draw call, sized to that canvas, and never recreated. Until then it is
	 * null, so clearBitmap has nothing to erase.
	 */
	private Bitmap bitmap;

	private OnBitmapClearListener bitmapClearListener = new OnBitmapClearListener() {

		@Override
		public void clear() {
			clearBitmap();
		}
	};

	public FreeDrawView(View parent) {
		super();
		this.parent = parent;

		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);

		dotStrategy = new FreeDrawDotStrategy(parent.getContext());
		drawingStrategy = new FreeDrawDrawingStrategy(parent.getContext());
		curveStrategy = new FreeDrawCurveStrategy(parent.getContext());

		// Only the dot and curve strategies receive the clear listener, so the drawing strategy
		// has no way to wipe the shared bitmap through it.
		dotStrategy.setOnBitmapClearListener(bitmapClearListener);
		curveStrategy.setOnBitmapClearListener(bitmapClearListener);

		// set default drawing strategy
		freeDrawStrategy = dotStrategy;
	}

	/**
	 * Reaches only the strategy that is active now. After a mode switch, the newly active strategy
	 * has not seen this matrix unless it is set again.
	 */
	public void setCurrentImageViewMatrix(Matrix matrix) {
		freeDrawStrategy.setCurrentImageViewMatrix(matrix);
	}

	/**
	 * Any mode other than DRAWING or DOT, null included, selects the curve strategy. The shared
	 * bitmap is wiped afterwards because it still holds pixels drawn by the previous strategy.
	 */
	public void setFreeDrawMode(FreeDrawMode mode, FreeDrawPreviewMinimap minimap) {
		// free draw mode & minimap setting
		if (mode == FreeDrawMode.DRAWING) {
			freeDrawStrategy = drawingStrategy;
		} else if (mode == FreeDrawMode.DOT) {
			freeDrawStrategy = dotStrategy;
		} else {
			freeDrawStrategy = curveStrategy;
		}
		if (minimap != null) {
			minimap.setFreeDrawStrategy(freeDrawStrategy);
		}
		updateMenuBtnStatus();
		clearBitmap();
		parent.invalidate();
	}

	public FreeDrawMode getFreeDrawMode() {
		if (freeDrawStrategy == drawingStrategy) {
			return FreeDrawMode.DRAWING;
		} else if (freeDrawStrategy == dotStrategy) {
			return FreeDrawMode.DOT;
		}
		return FreeDrawMode.CURVE;
	}

	/**
	 * Ignored unless curve mode is active. In that case curveStrategy and freeDrawStrategy are the
	 * same object.
	 */
	public void setCurveDivideVal(float divideValue) {
		if (freeDrawStrategy instanceof FreeDrawCurveStrategy) {
			curveStrategy.setDivideValue(divideValue);
			parent.invalidate();
		}
	}

	public void setOnCurveEditorOpenListener(CropPhotoStampActivity.OnCurveEditorOpenListener onCurveEditorOpenListener) {
		curveStrategy.setOnCurveEditorOpenListener(onCurveEditorOpenListener);
	}

	public Path getCropPath() {
		return freeDrawStrategy.getCropPath();
	}

	public List<PathItem> getCropPathItem(Matrix drawMatrix) {
		return freeDrawStrategy.getCropPathItem(drawMatrix);
	}

	public void setPreviewMode(boolean isPreviewMode) {
		freeDrawStrategy.setPreviewMode(isPreviewMode);
		parent.invalidate();
	}

	public boolean isPreviewMode() {
		return freeDrawStrategy.isPreviewMode();
	}

	public void resetTouchStatus() {
		freeDrawStrategy.resetTouchStatus();
	}

	/**
	 * The bitmap keeps the size of the first canvas it was made for, so a later, larger canvas
	 * only shows the bitmap over the earlier area. The order matters: committed pixels are drawn
	 * first, then the strategy's live overlay.
	 */
	public void draw(Canvas canvas) {
		if (bitmap == null) {
			// Bitmap.createBitmap throws if the canvas width or height is zero, so the first draw
			// needs a laid-out canvas.
			bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas myCanvas = new Canvas(bitmap);
			myCanvas.drawColor(Color.TRANSPARENT);
			dotStrategy.setCanvas(myCanvas);
			drawingStrategy.setCanvas(myCanvas);
			curveStrategy.setCanvas(myCanvas);
		}
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		freeDrawStrategy.onDraw(parent, canvas, false);
	}

	/**
	 * The strategy receives the raw event. The minimap instead gets the point run through
	 * TouchHelper.getLimitedCoord whenever drawingRect is non-null and non-empty. Only the
	 * strategy's isConsumed flag is returned to the caller.
	 */
	public boolean onTouchEvent(MotionEvent event, RectF drawingRect, FreeDrawPreviewMinimap minimap, Matrix drawMatrix) {
		FreeDrawStrategy.TouchResult result = freeDrawStrategy.onTouchEvent(parent, event, drawingRect);

		float xPos = event.getX();
		float yPos = event.getY();

		if (drawingRect != null && !drawingRect.isEmpty()) {
			PointF limitedPoint = TouchHelper.getLimitedCoord(event.getX(), event.getY(), drawingRect);
			xPos = limitedPoint.xPos;
			yPos = limitedPoint.yPos;
		}

		handleMinimapByTouchEvent(result.isHit, event.getAction(), xPos, yPos, minimap, drawMatrix);
		return result.isConsumed;
	}

	private void handleMinimapByTouchEvent(boolean isMark, int action, float xPos, float yPos,
			FreeDrawPreviewMinimap minimap, Matrix drawMatrix) {
		if (minimap == null) {
			return;
		}
		// Masking strips the pointer-index bits, so secondary-pointer actions fall to the default
		// branch. Menu states refresh on every touch-up, hit or not, but only when a minimap was
		// passed, because of the early return above.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (isMark) {
				minimap.setMatrix(drawMatrix);
				minimap.setFingerPosition(xPos, yPos);
				minimap.show(xPos, yPos, 100);
			}
			break;
		case MotionEvent.ACTION_UP:
			updateMenuBtnStatus();
			if (isMark) {
				minimap.hide();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isMark) {
				minimap.setFingerPosition(xPos, yPos);
				minimap.show(xPos, yPos, -1);
			}
			break;
		default:
			break;
		}
	}

	public void setOnMenuStatusChangeListener(OnMenuStatusChangeListener onMenuStatusChangeListener) {
		menuStatusChangeListener = onMenuStatusChangeListener;
	}

	/**
	 * Shows a confirmation dialog. Only the positive button clears the strategy, wipes the bitmap,
	 * repaints and refreshes the clear-all and next states. The undo state is not refreshed on
	 * this path.
	 */
	public void clearAll() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					freeDrawStrategy.clear();
					clearBitmap();
					parent.invalidate();
					updateClearAllAndNextBtnStatus();
				}
			}
		};
		String message = parent.getResources().getString(R.string.clear_all);
		AlertDialogHelper.showAlertDialog(parent.getContext(), message, R.string.alert_common_cancel,
				R.string.alert_clear_all_positive, listener, null);
	}

	public void clearBitmap() {
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * The undo state may change after an undo, so all three menu states are refreshed after the
	 * repaint.
	 */
	public void undo() {
		freeDrawStrategy.undo();
		parent.invalidate();
		updateMenuBtnStatus();
	}

	public void updateMenuBtnStatus() {
		if (menuStatusChangeListener != null) {
			menuStatusChangeListener.onChangeClearAllMenu(freeDrawStrategy.isClearable());
			menuStatusChangeListener.onChangeUndoMenu(freeDrawStrategy.isAbleToUndo());
			menuStatusChangeListener.onChangeNextMenu(freeDrawStrategy.isAbleToCrop());
		}
	}

	private void updateClearAllAndNextBtnStatus() {
		if (menuStatusChangeListener != null) {
			menuStatusChangeListener.onChangeClearAllMenu(freeDrawStrategy.isClearable());
			menuStatusChangeListener.onChangeNextMenu(freeDrawStrategy.isAbleToCrop());
		}
	}

	/**
	 * Only the active strategy writes into editParam.
	 */
	public void makeEditParam(PhotoStampEditParam editParam) {
		freeDrawStrategy.makeEditParam(editParam);
	}

	/**
	 * Fills only the active strategy, so the matching mode must already be set. The dot and curve
	 * strategies read the same two point lists.
	 */
	public void restoreInstanceStateWithEditParam(PhotoStampEditParam editParam) {
		if (freeDrawStrategy == drawingStrategy) {
			drawingStrategy.restorePathContainer(editParam.freeDrawPathInfoList);
		} else if (freeDrawStrategy == dotStrategy) {
			dotStrategy.resotorePointContainer(editParam.freeDrawPointInfoList, editParam.freeDrawMidPointInfoList);
		} else {
			curveStrategy.resotorePointContainer(editParam.freeDrawPointInfoList, editParam.freeDrawMidPointInfoList);
		}
	}

	/**
	 * The mode is stored as a Serializable enum under PARAM_FREE_DRAW_MODE. All three strategies
	 * save their own state whatever the mode, yet onRestoreInstanceState never reads the mode
	 * back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PARAM_FREE_DRAW_MODE, getFreeDrawMode());

		drawingStrategy.onSaveInstanceState(outState);
		dotStrategy.onSaveInstanceState(outState);
		curveStrategy.onSaveInstanceState(outState);

	}

	/**
	 * Restores all three strategies. Passing false skips the listener callbacks, leaving the menu
	 * states as they were.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState, boolean isUpdateMenuBtnStatus) {
		drawingStrategy.onRestoreInstanceState(savedInstanceState);

		dotStrategy.onRestoreInstanceState(savedInstanceState);

		curveStrategy.onRestoreInstanceState(savedInstanceState);

		if (isUpdateMenuBtnStatus) {
			updateMenuBtnStatus();
		}
	}
}
