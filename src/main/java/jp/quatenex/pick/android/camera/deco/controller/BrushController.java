/*
 * Manages the transparent brush drawing layers laid over the photo, which sit in the parent layout
 * among the stamp views. When brushing resumes and a visible stamp sits above the top brush layer,
 * a new layer is created on top so strokes keep their depth relative to stamps. The older layer
 * moves onto a stack and stops receiving touch and command listeners. Undo, clear, thickness, mode
 * and eraser touches fan out from the current layer to the stored ones through the listener
 * objects at the end, which the UI controller and the current layer call back into. Each layer's
 * z-order is recorded as the time tag of the nearest stamp above it, which drives both
 * instance-state restore and compositing into a final bitmap.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.Iterator;
import java.util.Stack;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.BrushTabActivity;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.camera.common.widget.BrushView.BrushType;
import jp.quatenex.pick.android.camera.common.widget.BrushView.OnCommandContainerListener;
import jp.quatenex.pick.android.camera.deco.brush.BrushCommand;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.brush.BrushThicknessType;
import jp.quatenex.pick.android.camera.deco.brush.EraserAddCommand;
import jp.quatenex.pick.android.camera.deco.brush.PaintAddCommand;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.listener.OnDecoMotionListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.widget.StampImageView;
import jp.quatenex.pick.android.common.attribute.BackPressable;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.camera.R;

public class BrushController implements BackPressable {

	public static final LogObject LOG = new LogObject("BrushController");

	/**
	 * Bundle key for whether lazyInit had run; restore rebuilds layers only when it is true.
	 */
	private final static String PARAM_INITED = "paramInited";

	private final static String PARAM_BRUSH_TYPE = "paramBrushType";

	/**
	 * Key prefix for each layer's sub-bundle; the layer number is appended, giving one key per
	 * saved layer.
	 */
	private final static String PRARM_BRUSH_VIEW = "paramBrushView";

	/**
	 * Bundle key for how many layer sub-bundles were written.
	 */
	private final static String PARAM_BRUSH_VIEW_NUM = "paramBrushViewNum";

	/**
	 * Key inside each layer's sub-bundle for its z-order id, the time tag of the stamp directly
	 * above it.
	 */
	private final static String PARAM_BRUSH_VIEW_Z_ORDER_ID = "paramBrushViewZOrderID";

	/**
	 * Bundle key for the command list that serves as the change-detection baseline.
	 */
	private static final String PARAM_STATE_SAVING_COMMAND_LIST = "pramIsStateSavingCommandList";

	private Activity owner;

	private DecoLayoutHolder layoutHolder;

	private DecoModel decoModel;

	/**
	 * Width and height in pixels given to the inflated brush layout in lazyInit.
	 */
	private int photoViewWidth;

	private int photoViewHeight;

	/** 이전의 brushView 들 */
	private Stack<BrushView> prevBrushViewStack = new Stack<BrushView>();

	/**
	 * Layer that receives new strokes; null until the first addBrushView. Only this layer holds
	 * the touch and command-container listeners.
	 */
	private BrushView currentBrushView;

	private BrushUIController uiController;

	private OnStateChangedListener stateChangedListener;

	private TooltipController tooltipController;

	/**
	 * Tab passed to the style picker activity when the style button is clicked.
	 */
	public BrushTabType lastSelectedBrushTab = BrushTabType.SIMPLE;

	private boolean	inited = false;

	/**
	 * Receives touch positions from the current layer; may be null.
	 */
	private OnDecoMotionListener decoMotionListener;

	public BrushController(Activity owner, DecoLayoutHolder layoutHolder, DecoModel decoModel, 
			int photoViewWidth, int photoViewHeight, 
			OnStateChangedListener stateChangedListener,
			TooltipController tooltipController,
			OnDecoMotionListener decoMotionListener) {

		this.owner = owner;
		this.layoutHolder = layoutHolder;
		this.decoModel = decoModel;
		this.photoViewWidth = photoViewWidth;
		this.photoViewHeight = photoViewHeight;
		this.stateChangedListener = stateChangedListener;
		this.tooltipController = tooltipController;
		this.decoMotionListener = decoMotionListener;
	}

	/**
	 * Inflates the brush stub, the bottom UI and the UI controller on the first call only; later
	 * calls do nothing. Methods that dereference uiController, such as showBrushView or
	 * setStyleBtnImageResource, need this to have run first.
	 */
	public void lazyInit() {
		
		if (inited == false) {
			inited = true;


			ViewStub brushViewStub = (ViewStub) owner.findViewById(R.id.brush_view_stub);
			View brushViewLayout = brushViewStub.inflate();
			
			DecoUIChanger.inflateBottomUI(owner, DecoType.BRUSH);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(photoViewWidth, photoViewHeight);
			brushViewLayout.setLayoutParams(layoutParams);
			
			uiController = new BrushUIController(owner, uiChangeListener, tooltipController, decoModel.isBeautyMode());
		}
	}

	/**
	 * May stay null; the zoom callback checks for it before use.
	 */
	private ScreenScaleUtil	scaleUtil;

	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
		this.scaleUtil = scaleUtil;
	}

	/**
	 * Applies to every layer so touch handling stays consistent; the current layer may be null
	 * before the first showBrushView.
	 */
	public void setBrushViewEnabled(boolean enabled) {
		if (currentBrushView != null) {
			currentBrushView.setEnabled(enabled);
		}
		for (BrushView brushView : prevBrushViewStack) {
			brushView.setEnabled(enabled);
		}
	}

	public void setLastSelectedBrushTab(BrushTabType lastSelectedBrushTab) {
		this.lastSelectedBrushTab = lastSelectedBrushTab;
	}

	public void setStyleBtnImageResource(int brushTabDrawableID) {
		uiController.setStyleBtnImageResource(brushTabDrawableID);
	}

	/**
	 * Selecting an effect forces every layer into paint mode, then sets the effect on the current
	 * layer and the UI. Fill is enabled only for non-rolling effects, and the dashed line effect
	 * switches thickness to the dash scale.
	 */
	public void onSelectBrushEffect(BrushEffectInfo effectInfo) {

		setAllBrushViewType(BrushView.BrushType.PAINT);
		setOriginPaintBrushEffect(effectInfo);

		BrushEffectType effectType = effectInfo.type;

		uiController.setFillBtnStatus(!effectType.isRollingEffectType());

		uiController.setThicknessType(effectType == BrushEffectType.DASHED_LINE ? BrushThicknessType.DASH : BrushThicknessType.NORMAL);
	}

	/** 모든 브러시뷰의 비트맵을 release 한다.*/
	public void releaseBrushViewBitmap() {
		if (currentBrushView != null) {
			currentBrushView.releaseBitmap();
		}
		for (BrushView brushView : prevBrushViewStack) {
			brushView.releaseBitmap();
		}
	}

	/**
	 * Each layer's matrix is reset and the layer is invalidated so it redraws at the reset
	 * transform.
	 */
	public void resetBrushViewMatrix() {
		if (currentBrushView != null) {
			currentBrushView.resetMatrix();
			currentBrushView.invalidate();
		}
		for (BrushView brushView : prevBrushViewStack) {
			brushView.resetMatrix();
			brushView.invalidate();
		}
	}

	/**
	 * Requires a current layer.
	 */
	public void resetBrushView() {
		currentBrushView.reset();
	}

	/**
	 * Updates both the current layer and the UI controller, so both must exist.
	 */
	public void setOriginPaintBrushEffect(BrushEffectInfo effectInfo) {
		currentBrushView.setOriginPaintBrushEffect(effectInfo);
		uiController.setBrushEffect(effectInfo);
	}

	/**
	 * Changes only the current layer's working effect, leaving the origin effect and the UI
	 * untouched; called when the UI reports an effect change.
	 */
	private void setPaintBrushEffect(BrushEffectInfo effectInfo) {
		currentBrushView.setPaintBrushEffect(effectInfo);
	}

	public SafeBitmap getBrushViewSafeBitmap() {
		return currentBrushView.getSafeBitmap();
	}

	/**
	 * 브러시로 채색된 영역을 반환
	 */
	public Rect getBrushViewEffectiveDrawingRect() {
		return currentBrushView.getEffectiveDrawingRect();
	}

	/** undo 할 수 있는 이전 브러시뷰를 찾고, 비어있는 브러시뷰는 제거한다. */
	private BrushView getUndoBrushView() {

		BrushView undoBrushView = null;

		// Walks down from the newest stored layer. Layers with neither undo history nor drawn data
		// are released, detached from the layout and popped until a usable layer is on top.
		// Returns null when the stack is empty on entry.
		while (prevBrushViewStack.isEmpty() == false) {
			undoBrushView = prevBrushViewStack.peek();

			if (undoBrushView.isAvaliableUndo() || undoBrushView.hasBrushData()) {
				break;
			}

			undoBrushView.releaseBitmap();
			removeBrushView(undoBrushView);
			
			prevBrushViewStack.pop();
		}

		return undoBrushView;
	}

	/**
	 * Applies the same matrix to all layers at once so they stay aligned with the photo.
	 */
	public void zoomImmediatelyAll(Matrix m) {
		if (currentBrushView != null) {
			currentBrushView.zoomImmediately(m);
		}
		
		for (BrushView brushView : prevBrushViewStack) {
			brushView.zoomImmediately(m);
		}
	}

	/**
	 * Seek bar listeners exist only after lazyInit, hence the guard here and in onResume.
	 */
	public void onPause() {
		if (inited) {
			uiController.destorySeekBarListener();
		}
	}

	public void onResume() {
		if (inited) {
			uiController.initSeekBarListener();
		}
	}

	/**
	 * Requires lazyInit, and a current layer exists after the branch below, which the mode check
	 * relies on.
	 */
	public void showBrushView() {

		// 버튼 위치 다시 계산함.
		uiController.resetButtonsPosition();

		View toolLayout = owner.findViewById(R.id.brush_tool_layout_id);
		toolLayout.setVisibility(View.VISIBLE);
		toolLayout.bringToFront();

		// When a visible stamp with a bitmap lies above the topmost layer, drawing on the current
		// layer would appear under it. A current layer with content is therefore moved onto the
		// stack, cropped, and replaced by a new layer on top; an empty layer is just brought to
		// the front.
		if (isBrushViewZOrderOnTop() == false) {

			if (currentBrushView != null) {

				if (currentBrushView.isAvaliableUndo() || currentBrushView.hasBrushData()) {

					pushPrevBrushViewStack(currentBrushView);

					// drawingRect 에 따라서 safeBitmap 을 resize 한다.
					resizeSafeBitmapOfBrushView();

					addBrushView(); // brushView 를 add 한다.
				}
				else {
					currentBrushView.bringToFront();
				}
			}
			else {
				addBrushView();
			}
		}

		// Reopens the panel matching the current mode; in paint mode it returns to whichever
		// panel, detail or thickness, was visible before.
		if (currentBrushView.getBrushType() == BrushType.ERASER) {
			uiController.showEraserThicknessView(false);
		}
		else {
			if (uiController.getPrevDetailLayoutVisible()) {
				uiController.showPaintDetailView(false);
			}
			else {
				uiController.showPaintThicknessView(false);
			}
		}

		// detail 모드가 아닐 때만 brush view 를 enable 한다.
		setBrushViewEnabled(!isDetailMode());
	}

	public void setToolLayoutVisibility(boolean visible) {

		// Ignored unless brush is the active deco type and the UI exists. Layers accept touches
		// only when the tool is visible and detail mode is off.
		if (decoModel.getCurrentDecoType() == DecoType.BRUSH) {
			if (inited) {
				boolean setEnabled = (visible && !isDetailMode());
				setBrushViewEnabled(setEnabled);
				uiController.setToolLayoutVisibility(visible);
			}
		}
	}

	public void showAll() {
		if (currentBrushView != null) {
			currentBrushView.setVisibility(View.VISIBLE);
		}

		for (BrushView brushView : prevBrushViewStack) {
			brushView.setVisibility(View.VISIBLE);
		}
	}

	public void hideAll() {
		if (currentBrushView != null) {
			currentBrushView.setVisibility(View.GONE);
		}

		for (BrushView brushView : prevBrushViewStack) {
			brushView.setVisibility(View.GONE);
		}
	}

	private void pushPrevBrushViewStack(BrushView brushView) {
		// Clearing listeners and the front flag stops a stored layer from reacting to touches or
		// container callbacks itself. It gets eraser touches and command deletion only through
		// this controller.
		brushView.setOnBrushTouchListener(null);
		brushView.setOnCommandContainerListener(null);
		brushView.setFrontViewFlag(false);
		prevBrushViewStack.push(currentBrushView);
	}

	private void resizeSafeBitmapOfBrushView() {

		if (currentBrushView != null) {
			// The effective drawing rect bounds the painted area and is used as offsets into the
			// original bitmap, so cropping to it shrinks the memory a stored layer holds.
			Rect drawingRect = currentBrushView.getEffectiveDrawingRect(true);

			final int DRAWING_THRESHOLD = 0; // 그려진게 이만큼 작다면 resize

			SafeBitmap safeBitmap = currentBrushView.getOriginalSafeBitmap();
			LOG.debug("resizeSafeBitmapOfBrushView:drawingRect = " + drawingRect + ", safeBitmap = " + safeBitmap);

			if (safeBitmap != null && drawingRect.width() > 0 && drawingRect.height() > 0) {

				// With the threshold at zero, cropping happens whenever the drawn area is narrower
				// or shorter than the bitmap.
				if (drawingRect.width() < safeBitmap.getWidth() + DRAWING_THRESHOLD || 
						drawingRect.height() < safeBitmap.getHeight() + DRAWING_THRESHOLD) {

					int width = drawingRect.width();
					int height = drawingRect.height();

					// Clamps the crop to the bitmap's right and bottom edges. For example, a
					// bitmap 1000 wide and a rect at left 900 with width 200 gives width 200 -
					// (1100 - 1000) = 100.
					if (drawingRect.left + drawingRect.width() > safeBitmap.getWidth()) {
						width -= (drawingRect.left + drawingRect.width()) - safeBitmap.getWidth();
					}
					if (drawingRect.top + drawingRect.height() > safeBitmap.getHeight()) {
						height -= (drawingRect.top + drawingRect.height()) - safeBitmap.getHeight();
					}

					LOG.debug("resizeSafeBitmapOfBrushView:width = " + drawingRect.width() + ", height = " + drawingRect.height() +
							", left = " + drawingRect.left + ", top = " + drawingRect.top);
					// The cropped bitmap keeps the source uri and is set together with the crop's
					// left and top offsets.
					SafeBitmap newSafeBitmap = CameraBitmapDecoder.createBitmap(safeBitmap, drawingRect.left, drawingRect.top, width, height, null, true, safeBitmap.uri);

					// 변경된 safeBitmap 설정
					currentBrushView.setSafeBitmap(newSafeBitmap, drawingRect.left, drawingRect.top);
				}
			}
		}
	}

	private void addBrushView() {
		addBrushView(-1);
	}

	/**
	 * A negative index appends the layer as the topmost child. Otherwise it is inserted at that
	 * child index, below the child that was there before. The layer is sized from the picture
	 * parent's layout params so it covers the photo area.
	 */
	private void addBrushView(int zOrderIndex) {

		// 이전 brushView 를 기억한다.
		BrushView pastBrushView = currentBrushView;
		
		currentBrushView = new BrushView(owner);

		RelativeLayout parentLayout = (RelativeLayout)layoutHolder.getParentLayout();
		
		View drawingLayoutParent = parentLayout.findViewById(R.id.picture_image_parent);
		LayoutParams drawingLayoutParentLayoutParams = (LayoutParams)drawingLayoutParent.getLayoutParams();

		LayoutParams params = new LayoutParams(drawingLayoutParentLayoutParams.width, drawingLayoutParentLayoutParams.height);

		if (zOrderIndex < 0) {
			parentLayout.addView(currentBrushView, params);
		}
		else {
			parentLayout.addView(currentBrushView, zOrderIndex, params);
		}

		// Settings carry over from the layer being replaced. The origin paint effect is wrapped in
		// a new BrushEffectInfo, so the two layers do not share one effect object.
		if (pastBrushView != null) {
			currentBrushView.setBrushType(pastBrushView.getBrushType());
			currentBrushView.setBrushThickness(pastBrushView.getBrushThickness());
			currentBrushView.setPaintBrushFillEffect(pastBrushView.getPaintBrushFillEffect());

			if (pastBrushView.getBrushType() == BrushType.PAINT) {
				BrushEffectInfo paintBrushEffectInfo = new BrushEffectInfo(pastBrushView.getOriginPaintBrushEffectInfo());
				currentBrushView.setOriginPaintBrushEffect(paintBrushEffectInfo);
			}
		}
		else {
			// The very first layer starts in paint mode with the default white effect. This path
			// also updates the UI controller, which must already exist.
			currentBrushView.setBrushType(BrushType.PAINT);
			setOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_WHITE);
		}

		currentBrushView.setVisibility(View.VISIBLE);
		// Only the current layer gets these listeners; pushPrevBrushViewStack removes them again.
		currentBrushView.setOnBrushTouchListener(brushTouchListener);
		currentBrushView.setOnCommandContainerListener(commandContainerListener);
	}

	private void removeBrushView(BrushView brushViewToRemove) {

		// Frees the bitmap, then detaches the view. It does not touch prevBrushViewStack, so
		// callers pop the stack themselves.
		brushViewToRemove.releaseBitmap();
		
		RelativeLayout parentLayout = (RelativeLayout)layoutHolder.getParentLayout();
		parentLayout.removeView(brushViewToRemove);
	}

	/**
	 * Scans children from the topmost down. A visible stamp carrying a bitmap tag, seen first,
	 * means a stamp covers the brush layers (false). Reaching a brush view first means true. With
	 * neither present the result is false, which makes showBrushView add a layer.
	 */
	private boolean isBrushViewZOrderOnTop() {
		ViewGroup parentLayout = layoutHolder.getParentLayout();

		int childCount = parentLayout.getChildCount();

		int index = 0;
		for (index = childCount - 1; index >= 0; index--) {
			View childView = parentLayout.getChildAt(index);

			if (childView instanceof StampImageView &&
					childView.getVisibility() == View.VISIBLE) {
				SafeBitmap safeBitmap = (SafeBitmap)childView.getTag(R.id.safe_bitmap_tag);

				// safeBitmap 이 없는 스탬프는 건너뛴다.
				if (safeBitmap != null) {
					return false;
				}
			}
			else if (childView instanceof BrushView) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans top down, remembering the generated-time tag of the last stamp passed, so the result
	 * is the tag of the stamp directly above the given layer. Returns 0 when no stamp is above it
	 * or the layer is not a child. For example, children [photo, layerA, stamp t=5, stamp t=9]
	 * give layerA the id 5.
	 */
	private long getBrushViewZOrderId(BrushView brushViewToFind) {

		ViewGroup parentLayout = layoutHolder.getParentLayout();

		int childCount = parentLayout.getChildCount();

		int index = 0;
		long tempGeneratedTimeTag = 0L;

		for (index = childCount - 1; index >= 0; index--) {
			View childView = parentLayout.getChildAt(index);

			if (childView instanceof BrushView && childView == brushViewToFind) {
				return tempGeneratedTimeTag; // 현재 브러시 z order 아이디는 현재 최상단부터 찾은 id 값
			}
			else if (childView instanceof StampImageView) {
				tempGeneratedTimeTag = (Long)childView.getTag(R.id.stamp_generated_time_tag);
			}
		}

		return 0L;
	}

	/**
	 * Maps a saved id back to the current child index of the stamp with that tag. Inserting a
	 * layer at that index places it just below the stamp, restoring the saved order. Returns -1
	 * for id 0 or when no stamp matches, and callers then add the layer on top.
	 */
	private int getBrushViewZOrderIndex(long brushViewZOrderID) {

		if (brushViewZOrderID != 0L) {
			ViewGroup parentLayout = layoutHolder.getParentLayout();

			int childCount = parentLayout.getChildCount();

			int index = 0;

			for (index = 0; index < childCount; index++) {
				View childView = parentLayout.getChildAt(index);

				if (childView instanceof StampImageView) {
					long generatedTimeTag = (Long)childView.getTag(R.id.stamp_generated_time_tag);

					if (brushViewZOrderID == generatedTimeTag) {
						return index;
					}
				}
			}
		}

		return -1;
	}

	/** 모든 브러시뷰의 타입을 설정한다. */
	private void setAllBrushViewType(BrushType brushType) {

		// Requires a current layer. The mode is set on all layers because eraser touches are
		// forwarded to the stored ones.
		currentBrushView.setBrushType(brushType);

		for (BrushView brushView : prevBrushViewStack) {
			brushView.setBrushType(brushType);
		}
	}

	/** 아래 함수들은 부분 {@link StampImageView}, {@link Bitmap} 들을 합치기 위해 크게 작업한 모듈에 brush 그림이 합쳐지게 하는 모듈이다. */

	private Stack<BrushView> combineBrushStack = new Stack<>();

	/**
	 * Snapshots all layers, oldest first and current last, for one composite pass. Call this
	 * before drawCombineBitmap and endCombineBitmap.
	 */
	public void startCombineBitmap() {
		combineBrushStack.clear();
		combineBrushStack.addAll(prevBrushViewStack);

		if (currentBrushView != null) {
			combineBrushStack.add(currentBrushView);
		}
	}

	/**
	 * Draws the layers that drawCombineBitmap did not consume, in stack order, then empties the
	 * snapshot. Layers with z-order id 0 have no stamp above them, so they end up here, on top.
	 */
	public void endCombineBitmap(Canvas canvas, float ratio, float fixInnerTranslateX, float fixInnerTranslateY, int deviceOrientation, boolean isBackCamera) {
		for (BrushView brushView : combineBrushStack) {
			drawBrushBitmap(brushView, canvas, ratio, fixInnerTranslateX, fixInnerTranslateY, deviceOrientation, isBackCamera);
		}

		combineBrushStack.clear();
	}

	/**
	 * Draws and removes every snapshot layer whose z-order id equals the given stamp tag, that is,
	 * the layers lying directly beneath that stamp. Removing through the iterator keeps a layer
	 * from being drawn twice in one pass.
	 */
	public void drawCombineBitmap(long generatedTimeTag, Canvas canvas, float ratio, float fixInnerTranslateX, float fixInnerTranslateY, int deviceOrientation, boolean isBackCamera) {
		if (combineBrushStack.isEmpty() == false) {
			Iterator<BrushView> iter = combineBrushStack.iterator();
			while (iter.hasNext()) {
				BrushView brushView = iter.next();
				long timeTag = getBrushViewZOrderId(brushView);

				if (generatedTimeTag == timeTag) {
					drawBrushBitmap(brushView, canvas, ratio, fixInnerTranslateX, fixInnerTranslateY, deviceOrientation, isBackCamera);
					iter.remove();
				}
			}
		}
	}

	private void drawBrushBitmap(BrushView brushView, Canvas canvas, float ratio, float fixInnerTranslateX, float fixInnerTranslateY, int deviceOrientation, boolean isBackCamera) {

		// The layer's bitmap transform is adjusted by StampObject.calcMatrix with the output
		// ratio, inner translation, orientation and camera side before being set on the canvas.
		Matrix m = brushView.getBitmapTransMatrix();
		
		StampObject.calcMatrix(canvas, ratio, fixInnerTranslateX, fixInnerTranslateY, deviceOrientation, deviceOrientation, isBackCamera, m);

		// m 은 absolute 매트릭스라 canvas 는 restore 처리시 save 시점으로 되돌려진다. 따라서 save(), restore() 처리를 각 draw 함수 내에서 처리해 주어야한다.
		canvas.save();
		canvas.setMatrix(m);

		SafeBitmap safeBitmap = brushView.getSafeBitmap();
		if (safeBitmap != null) {
			Bitmap bitmap = safeBitmap.getBitmap();
			// Null or recycled bitmaps are skipped. Drawing uses anti-aliasing and bitmap
			// filtering because the matrix usually scales the bitmap.
			if (bitmap != null && bitmap.isRecycled() == false) {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);

				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
		canvas.restore();
	}


	/** 상태 저장 및 복원할때 사용하는 command Stack */
	private Stack<BrushCommand> savedCommandStack = new Stack<>();

	/**
	 * Returns false before lazyInit has created the UI controller.
	 */
	public boolean isDetailMode() {
		return (uiController == null) ? false : uiController.isDetailMode();
	}

	/** 꾸미기를 변경했는지 여부 */
	public boolean isDecoChanged() {

		// With no layer, nothing has been drawn.
		if (currentBrushView == null) {
			return false;
		}

		Stack<BrushCommand> nowCommandStack = currentBrushView.getNewCommandStack();

		// 현재 브러시뷰가 비어있으면 이전 브러시뷰의 command 를 사용한다.
		if (nowCommandStack.isEmpty() && prevBrushViewStack.isEmpty() == false) {
			nowCommandStack = prevBrushViewStack.peek().getNewCommandStack();
		}

		// Compares against the baseline from saveState. A changed command count, a changed command
		// type at any index, or a changed path count within a paint or eraser command counts as a
		// change. For example, three saved commands against four now returns true at once.
		int nowSize = nowCommandStack.size();
		if (nowSize != savedCommandStack.size()) {
			return true;
		}

		for (int i = 0; i < nowSize; i++) {
			BrushCommand command = nowCommandStack.get(i);
			BrushCommand savedCommand = savedCommandStack.get(i);
			if (checkDecoChanged(command, savedCommand)) {
				return true;
			}
		}
		return false;
	}

	/** @return true면 변경됨 */
	private boolean checkDecoChanged(BrushCommand command, BrushCommand savedCommand) {

		// Only path counts are compared, so two commands of the same type with equal path counts
		// but different strokes count as unchanged.
		if (command instanceof PaintAddCommand && savedCommand instanceof PaintAddCommand) {
			PaintAddCommand paintAddCommand = (PaintAddCommand)command;
			PaintAddCommand savedPaintAddCommand = (PaintAddCommand)savedCommand;

			if (paintAddCommand.pathList.size() != savedPaintAddCommand.pathList.size()) {
				return true;
			}
		}
		else if (command instanceof EraserAddCommand && savedCommand instanceof EraserAddCommand) {
			EraserAddCommand eraserAddCommand = (EraserAddCommand)command;
			EraserAddCommand savedEditAddStamp = (EraserAddCommand)savedCommand;

			if (eraserAddCommand.path.size() != savedEditAddStamp.path.size()) {
				return true;
			}
		}
		else { // 패스의 타입이 달라진 경우. 투명도 변경이나 두께 변경은 체크안함.
			return true;
		}

		return false;
	}

	public void saveState() {
		// Takes the current layer's command stack, or the newest stored layer's when the current
		// one has no commands, as the baseline for isDecoChanged.
		if (currentBrushView != null) {
			Stack<BrushCommand> nowCommandStack = currentBrushView.getNewCommandStack();

			// 현재 브러시뷰가 비어있으면 이전 브러시뷰의 command 를 사용한다.
			if (nowCommandStack.isEmpty() && prevBrushViewStack.isEmpty() == false) {
				nowCommandStack = prevBrushViewStack.peek().getNewCommandStack();
			}

			savedCommandStack = nowCommandStack;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back presses go unhandled before lazyInit.
		return (uiController == null) ? false : uiController.onBackPressed();
	}

	/**
	 * Frees the bitmaps of every layer and the UI controller's resources; the layer views
	 * themselves are not detached here.
	 */
	public void onDestory() {
		if (currentBrushView != null) {
			currentBrushView.releaseBitmap();
		}

		for (BrushView brushView : prevBrushViewStack) {
			brushView.releaseBitmap();
		}

		if (uiController != null) {
			uiController.onDestroy();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		// The inited flag is written first, so restore knows whether layer data follows.
		outState.putBoolean(PARAM_INITED, inited);
		
		if (inited) {

			int brushViewNum = 0;
			// Stored layers with content are numbered from 0 in stack order, and empty ones are
			// detached instead of saved. The current layer is saved last with the highest number;
			// for example, two usable stored layers give numbers 0 and 1, the current layer 2, and
			// a count of 3.
			for (BrushView brushView : prevBrushViewStack) {
				if (brushView.isAvaliableUndo() || brushView.hasBrushData()) {
					putBrushViewBundle(outState, brushView, brushViewNum, false);
					brushViewNum++;
				}
				else {
					removeBrushView(brushView);
				}
			}

			putBrushViewBundle(outState, currentBrushView, brushViewNum, true);
			brushViewNum++;
			outState.putInt(PARAM_BRUSH_VIEW_NUM, brushViewNum);
			outState.putSerializable(PARAM_BRUSH_TYPE, currentBrushView.getBrushType());

			uiController.onSaveInstanceState(outState);
			// The change-detection baseline is saved alongside, so isDecoChanged still works after
			// restore.
			currentBrushView.onSaveBrushCommandList(outState, savedCommandStack, PARAM_STATE_SAVING_COMMAND_LIST);
		}
	}

	/**
	 * Each layer's bundle also carries its z-order id, so restore can reinsert the layer below the
	 * same stamp.
	 */
	private void putBrushViewBundle(Bundle outState, BrushView brushView, int brushViewNum, boolean isStateSavingBrushView) {
		Bundle brushViewBundle = new Bundle();
		brushView.onSaveInstanceState(brushViewBundle);

		String brushviewIndex = PRARM_BRUSH_VIEW + brushViewNum;
		long zOrderId = getBrushViewZOrderId(brushView);
		LOG.debug("putBrushViewBundle:key = " + brushviewIndex + ", id = " + zOrderId);
		
		brushViewBundle.putLong(PARAM_BRUSH_VIEW_Z_ORDER_ID, zOrderId);
		outState.putBundle(brushviewIndex, brushViewBundle);
	}


	public void onRestoreInstanceState(Bundle savedInstanceState) {

		boolean isSavedinited = savedInstanceState.getBoolean(PARAM_INITED, false);
		if (isSavedinited) {
			// lazyInit runs first so the UI controller exists before layers are rebuilt.
			lazyInit();
			int brushViewNum = savedInstanceState.getInt(PARAM_BRUSH_VIEW_NUM, 0);

			// Layers are rebuilt in saved order, and each one added becomes the current layer.
			// Every one but the last is cropped and pushed, leaving the last saved layer current;
			// with a count of 3, layers 0 and 1 end up stored and layer 2 current. An id whose
			// stamp is not in the parent layout resolves to -1 and the layer goes on top.
			for (int i = 0; i < brushViewNum; i++) {
				String brushviewIndex = PRARM_BRUSH_VIEW + i;
				Bundle brushViewBundle = savedInstanceState.getBundle(brushviewIndex);
			
	            long id = brushViewBundle.getLong(PARAM_BRUSH_VIEW_Z_ORDER_ID, 0L);
	            int zOrderIndex = getBrushViewZOrderIndex(id);
	            
	            LOG.debug("onRestoreInstanceState:key = " + brushviewIndex + ", id = " + id + ", index = " + zOrderIndex);
	            if (zOrderIndex < 0) {
		        	addBrushView();
	            }
	            else {
		        	addBrushView(zOrderIndex);
	            }
				currentBrushView.onRestoreInstanceState(brushViewBundle, true);

				if (i < brushViewNum - 1) {
		            // drawingRect 에 따라서 safeBitmap 을 resize 한다.
		            resizeSafeBitmapOfBrushView();
		            pushPrevBrushViewStack(currentBrushView);
				}
			}
			
			// The saved mode is applied to every layer, then the UI controller state and the
			// change-detection baseline are restored.
			BrushType	brushType = (BrushType)savedInstanceState.getSerializable(PARAM_BRUSH_TYPE);
			setAllBrushViewType(brushType);

			uiController.onRestoreInstanceState(savedInstanceState, brushType);
			currentBrushView.onRestoreBrushCommandList(savedInstanceState, PARAM_STATE_SAVING_COMMAND_LIST, savedCommandStack, null, true);
		}
	}


	/** Listener */

	private BrushUIController.OnBrushUIChangeListener uiChangeListener = new BrushUIController.OnBrushUIChangeListener() {

		@Override
		public void setBrushViewEnabled(boolean enabled) {
			BrushController.this.setBrushViewEnabled(enabled);
		}

		@Override
		public void setBrushPaintMode() {
			setAllBrushViewType(BrushView.BrushType.PAINT);
		}

		@Override
		public void setBrushEraserMode() {
			setAllBrushViewType(BrushView.BrushType.ERASER);
		}

		@Override
		public void undoBrushView() {

			// A layer with drawn data counts as undoable even without undo history.
			boolean avaliableUndo = currentBrushView.isAvaliableUndo();

			if (avaliableUndo == false && currentBrushView.hasBrushData()) {
				avaliableUndo = true;
			}

			if (avaliableUndo) {

				BrushCommand.CommandType lastCommandType = currentBrushView.getLastCommandType();
				currentBrushView.undo();

				// Clear and eraser commands reach all layers, through clearBrushView and eraser
				// touch forwarding. Undoing one on the current layer therefore also undoes the
				// matching step on each stored layer.
				if (lastCommandType == BrushCommand.CommandType.CLEAR || lastCommandType == BrushCommand.CommandType.ERASER) {
					for (BrushView brushView : prevBrushViewStack) {
						brushView.undo(); // 이전 브러시뷰도 처리해야 함.
					}
				}
			}
			else {
				// With nothing left on the current layer, undo moves to the newest stored layer
				// that still has something. Once that layer is fully undone, it is released,
				// popped and detached.
				BrushView undoBrushView = getUndoBrushView();
				
				if (undoBrushView != null) {
					undoBrushView.invalidate();
					undoBrushView.undo();

					if (undoBrushView.isAvaliableUndo() == false && undoBrushView.hasBrushData() == false) {
						undoBrushView.releaseBitmap();

						prevBrushViewStack.pop();
						removeBrushView(undoBrushView);
					}
				}
			}
			
			stateChangedListener.onStateChanged();
		}

		@Override
		public void clearBrushView() {
			// Clearing every layer keeps the CLEAR step undoable across all of them in
			// undoBrushView.
			currentBrushView.clearAll();

			for (BrushView brushView : prevBrushViewStack) {
				brushView.clearAll();
			}
			stateChangedListener.onStateChanged();
		}

		@Override
		public void onStyleButtonClicked() {
			// Opens the brush style picker with the beauty flag, the last selected tab and the
			// computed list height.
			BrushTabActivity.startActivity(owner, ImageDecoActivity.REQ_CODE_SELECT_BRUSH, decoModel.isBeautyMode(), lastSelectedBrushTab, DecoListHelper.getComputedListHeight(owner));
		}

		@Override
		public void onChangedDetailLayoutVisibility(boolean isShowing) {
			stateChangedListener.onChangedDetailLayoutVisibility(isShowing);
		}

		@Override
		public void setBrushViewThickness(int thickness) {
			// Thickness is kept equal on all layers so eraser strokes forwarded to stored layers
			// use the same width.
			currentBrushView.setBrushThickness(thickness);
			
			for (BrushView brushView : prevBrushViewStack) {
				brushView.setBrushThickness(thickness);
			}
		}

		@Override
		public void setPaintBrushRollingImageRatio(float ratio) {
			// The rolling image ratio is applied only to the current layer.
			currentBrushView.setPaintBrushRollingImageRatio(ratio);
		}

		@Override
		public BrushEffectType getPaintBrushEffectType() {
			return currentBrushView.getPaintBrushEffectType();
		}

		@Override
		public BrushEffectInfo getPaintBrushEffectInfo() {
			return currentBrushView.getPaintBrushEffectInfo();
		}

		@Override
		public BrushEffectInfo getOriginPaintBrushEffectInfo() {
			return currentBrushView.getOriginPaintBrushEffectInfo();
		}

		@Override
		public void setPaintBrushFillEffect(boolean fill) {
			currentBrushView.setPaintBrushFillEffect(fill);
		}

		@Override
		public boolean getPaintBrushFillEffect() {
			return currentBrushView.getPaintBrushFillEffect();
		}

		@Override
		public boolean isAvaliableUndo() {
			// Undo is reported as available if the current layer or the newest stored layer has
			// history; deeper stored layers are not consulted. hasBrushData below works the same
			// way.
			boolean result = currentBrushView.isAvaliableUndo();

			if (prevBrushViewStack.isEmpty() == false) {

				BrushView prevBrushView = prevBrushViewStack.peek();
				result = result || prevBrushView.isAvaliableUndo();
			}

			return result;
		}

		@Override
		public boolean hasBrushData() {
			boolean result = currentBrushView.hasBrushData();

			if (prevBrushViewStack.isEmpty() == false) {

				BrushView prevBrushView = prevBrushViewStack.peek();
				result = result || prevBrushView.hasBrushData();
			}

			return result;
		}

		@Override
		public void onBrushEffectInfoChanged(BrushEffectInfo brushEffectInfo) {
			// Sets only the working effect; the origin effect is left as selected.
			setPaintBrushEffect(brushEffectInfo);
		}
	};

	private BrushView.OnBrushTouchListener brushTouchListener = new BrushView.OnBrushTouchListener() {

		@Override
		public void onTouch(MotionEvent event) {
			// The touch position is forwarded as a scroll point only when a motion listener was
			// given.
			if (decoMotionListener != null) {
				decoMotionListener.onDecoMotionScroll(new Point((int)event.getX(), (int)event.getY()));
			}
			uiController.moveThicknessLayout(event);
			
			// In eraser mode every stored layer processes the same event, so one stroke erases
			// through all layers.
			if (currentBrushView.getBrushType() == BrushView.BrushType.ERASER) {
				for (BrushView brushView : prevBrushViewStack) {
					brushView.processTouchEvent(event);
				}
			}
		}

		@Override
		public void endStroke() {
			// At stroke end the UI buttons are refreshed and the state listener is notified so
			// change detection can rerun.
			uiController.setMutableBtnStatus();
			stateChangedListener.onStateChanged();
		}

		@Override
		public void zoom(Matrix m, boolean isMaxScale) {
			
			// Zoom from the current layer goes to the screen scale helper and is copied to the
			// stored layers so they follow it.
			if (scaleUtil != null) {
				scaleUtil.setZoomMatrix(m, isMaxScale);
			}
			for (BrushView brushView : prevBrushViewStack) {
				brushView.zoomImmediately(m);
			}
		}
	};

	private OnCommandContainerListener commandContainerListener = new OnCommandContainerListener() {

		@Override
		public int getCount() {

			// Counts commands only in stored layers; the current layer's own container is not
			// included.
			int count = 0;

			for (BrushView brushView : prevBrushViewStack) {
				count += brushView.getCommandContainerSize();
			}

			return count;
		}

		@Override
		public void deleteFirstCommand() {

			// Deletes the oldest command. Stored layers are tried from the bottom of the stack
			// upward until one reports a deletion, and the current layer is used only when no
			// stored layers exist.
			if (prevBrushViewStack.isEmpty() == false) {
				for (BrushView brushView : prevBrushViewStack) {
					if (brushView.deleteFirstCommand()) {
						break;
					}
				}
			}
			else {
				currentBrushView.deleteFirstCommand();
			}
		}
	};
}
