/*
 * Manages the decorations laid over a photo: image and text stamps, plus a linked set of four
 * beauty-face stamps. Touch callbacks from the deco gesture listener are turned into focus, move,
 * scale, rotate and delete actions on StampObject instances. Each undoable change pushes an
 * UndoCommand onto a shared stack, and undo pops it and refocuses. The stamp list, the focused
 * stamp, the selected-stamp template used for the next add, and the undo stack are state that
 * nearly every method reads or changes. addStamp, addBeautyStamp and onRestoreInstanceState call
 * lazyInit first, because it creates the z-index controller and handler views that focus changes
 * rely on.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipType;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.widget.EdgeImageView;
import jp.quatenex.pick.android.camera.deco.controller.BrushController;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStampAddListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoAddCommand;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoBHSTCommand;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoClearAllCommand;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoCommand;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoDeleteCommand;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoTextCommand;
import jp.quatenex.pick.android.camera.deco.stamp.undo.UndoTransformCommand;
import jp.quatenex.pick.android.camera.deco.util.DecoMotionDispatcher;
import jp.quatenex.pick.android.camera.deco.widget.AvoidingDecoMotionLayout;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.camera.R;

/**
 * Serves as the touch target for deco gestures, the orientation listener and the undo-delete
 * callback, so all of these update one shared set of stamp state.
 */
public class StampController implements
		DecoGestureListener.DecoTouchListener,
		OrientationHelper.OnOrientationChangedListener,
		UndoDeleteCommand.OnUndoDeleteListener {

	/**
	 * Callback type that returns a new SafeBitmap built from a stamp bitmap and a
	 * DecoImageProperties value.
	 */
	public interface StampObjBHSTApplier {
		SafeBitmap onApplyBHST(SafeBitmap selectedBitmap, DecoImageProperties imageProperties);
	}
	/**
	 * Area codes passed to DecoNStatHelper.sendEvent; getStampNClickAreaCode and the clear-all
	 * dialog choose among them by live mode and deco type.
	 */
	public static final String AREA_CODE_SPC = "cmr_spc";
	public static final String AREA_CODE_LSP = "cmr_lsp";
	public static final String AREA_CODE_LSC = "cmr_lsc";
	public static final String AREA_CODE_TSC = "cmr_tsc";

	/**
	 * Vertical correction added in setDelBtnPosition; for example, a button at (300, 900) gives a
	 * delete-animation target of (300, 890).
	 */
	public static final int CALIBRATE_YPOS = -10;

	public static final LogObject LOG = new LogObject(StampController.class.getSimpleName());

	/**
	 * Reference width for screenSizeRatio; a 1080-pixel-wide display gives 1080 / 480 = 2.25.
	 */
	private static final float DEFAULT_SCREEN_WIDTH = 480.0f;

	/**
	 * Delay in milliseconds passed to View.postDelayed: a stamp deleted within 3 s of being added
	 * or restored triggers the long-press tooltip check.
	 */
	static final int INVALID_OPERATION_CHECK_INTERVAL = 3000;

	/**
	 * Static, so every instance shares the last value set by initScreenSizeRatio; it multiplies
	 * the scale of downloadable and date stamps and is handed to every StampObject.Builder.
	 */
	public static float screenSizeRatio;

	/**
	 * Bundle keys used by onSaveInstanceState and read back by onRestoreInstanceState; the two
	 * methods must keep using the same keys.
	 */
	private static final String PARAM_CURRENT_STAMP_LIST = "paramCurrentStampList";
	private static final String PARAM_SELECTED_STAMP_MAP = "paramSelectedStampMap";
	private static final String PARAM_PREV_STAMPINFO_LIST = "paramPrevStampInfoList";
	private static final String PARAM_PREV_X_DITANCE_FOR_ANI = "paramPrevXDistanceForAni";
	private static final String PARAM_PREV_Y_DITANCE_FOR_ANI = "paramPrevYDistanceForAni";
	private static final String PARAM_PREV_SCALE_FOR_ANI = "paramPrevScaleForAni";
	private static final String PARAM_PREV_DEGREES_FOR_ANI = "paramPrevDegreesForAni";
	private static final String PARAM_CURRENT_DECO_TYPE = "paramCurrentDecoType";

	/**
	 * Non-null exactly while beauty mode is on; isBeautyMode tests this field, and
	 * getCurrentStampList returns it instead of stampList.
	 */
	private List<StampObject> beautyStamps;

	private DecoListener decoListener;

	private OnStateChangedListener onStateChangedListener;

	/**
	 * When true, onRestoreInstanceState keeps the stamp chosen through an activity result instead
	 * of restoring the saved selection.
	 */
	private boolean stampSelectByActivityResult;

	private ViewGroup parentLayout;

	/**
	 * Layer type read in initViews so setStampMode can restore it after switching the parent to a
	 * software layer.
	 */
	private int defaultLayerType;

	private Activity owner;

	OnStampAddListener onStampAddListener;

	/**
	 * Index 0 is the newest stamp, because onAddStamp inserts at the front. Hit tests find the
	 * newest stamp first, and drawCombineBitmap walks backward so the newest is painted on top.
	 * Deleted stamps stay here hidden, so undo can show them again.
	 */
	ArrayList<StampObject> stampList = new ArrayList<StampObject>();
	/**
	 * Commands for add, delete, transform, clear-all, text and BHST edits; the undo button is
	 * enabled on the first push and disabled when the stack empties.
	 */
	Stack<UndoCommand> undoCommandStack = new Stack<UndoCommand>();

	private boolean stampMode;
	/**
	 * The single stamp showing focus and handlers; null means none. setFocusStamp is the only path
	 * that changes focus state and buttons together.
	 */
	StampObject focusedStamp;
	/**
	 * Template for the next addStamp: a stamp item plus type, zoom and degree. It is rebuilt from
	 * the focused stamp after drags and edits, so a tap adds a copy with the same settings.
	 */
	private StampSaveInstance selectedStamp;
	/**
	 * Snapshot taken at the start of an edit by savePrevStampInfo and handed to the undo command
	 * when the edit ends; it is then reset to null so the next edit takes a fresh snapshot.
	 */
	private StampSaveInstance prevStampInfo;

	/**
	 * Translation target for the delete animation, set through setDelBtnPosition.
	 */
	private Point deleteAnimCoord = new Point();
	private StampClearCounter stampClearCounter = new StampClearCounter();

	private boolean inited = false;
	private boolean isManualModeAnimating = false;
	/**
	 * True for INVALID_OPERATION_CHECK_INTERVAL after a stamp is added or a delete is undone;
	 * endToCheckInvalidOperation shows the long-press tooltip when a delete finishes inside that
	 * window.
	 */
	boolean invalidOperation = false;

	Runnable invalidOperationClear = new Runnable() {
		@Override
		public void run() {
			invalidOperation = false;
		}
	};

	/**
	 * Offsets the forward manual-mode animation applied to the focused stamp. The reverse
	 * animation and onRestoreInstanceState use them to undo the move, zoom and rotation; they are
	 * reset to identity after a reverse run.
	 */
	private float prevXDistanceForAni = 0;
	private float prevYDistanceForAni = 0;
	private float prevScaleForAni = 1.0f;
	private float prevDegreesForAni = 0;

	private boolean prevManualEditStamp = false;
	/**
	 * Focused stamp centre recorded at the start of the forward animation; isDecoChanged compares
	 * with it so centring for manual mode is not counted as a change.
	 */
	private PointF manualStampPrevCenter = new PointF();

	/**
	 * Targets computed by the getFocusedStamp*Animation builders and applied to the stamp when the
	 * animation set ends.
	 */
	private float toDegreesForAni = 0;
	private float toScaleForAni = 1.0f;
	private float toXDeltaForAni = 0;
	private float toYDeltaForAni = 0;

	/**
	 * Stamps whose delete animation is running. It stops a stamp from being animated twice, keeps
	 * it out of setFocusRemainStamp, and keeps the undo and detail buttons unclickable until it
	 * empties.
	 */
	Vector<StampObject> deleteReservedList = new Vector<StampObject>();

	private boolean isAllStampTouchable = true;

	/**
	 * Whether the delete button is currently shown pressed, so moveStamp changes the button only
	 * when the stamp centre crosses into or out of the bottom area.
	 */
	private boolean delBtnActivated;
	private StampTransformHandler transformHandler;
	/**
	 * Visible stamps recorded by saveState; isDecoChanged compares the current stamps against this
	 * list.
	 */
	private ArrayList<StampSaveInstance> prevStampInfoList = new ArrayList<StampSaveInstance>();

	private LayerZindexController layerZindexController;
	private ViewFindableById viewFindableById;
	private MarginController marginController;
	private ScreenScaleUtil scaleUtil;
	private DecoModel decoModel;
	private DecoLayoutHolder layoutHolder;
	private TooltipController tooltipController;
	private EdgeImageView photoView;
	private DecoMotionDispatcher decoMotionDispatcher;

    /**
     * Passed to the StampObject builder in addStamp. setFocusStamp clears it whenever a non-beauty
     * stamp takes focus, and selectStamp and onMultiScroll set it again.
     */
    private boolean applyScreenScaleToNewStamp;
	/**
	 * True only while a two-finger gesture that started across the focused stamp is scaling and
	 * rotating it rather than zooming the screen.
	 */
	private boolean isMultiTouchTransforming;
	/**
	 * Latest device orientation in degrees; it offsets stamp degrees when adding and is passed to
	 * drawStamp.
	 */
	private int orientation;
	/**
	 * Copy of the focused stamp's properties taken by getFocusedStampImageProperties;
	 * changeFocusedBitmap, reloadFocusedStamp and onSaveInstanceState restore or compare against
	 * it.
	 */
	private DecoImageProperties propertiesBeforeManualEdit;

	public StampController(Activity owner, ViewFindableById viewFindableById, DecoListener decoListener, OnStateChangedListener onStateChangedListener, MarginController marginController, DecoModel decoModel, DecoLayoutHolder layoutHolder, TooltipController tooltipController,
		EdgeImageView photoView, final DecoMotionDispatcher decoMotionDispatcher) {
		this.owner = owner;
		this.viewFindableById = viewFindableById;
		this.decoListener = decoListener;
		this.onStateChangedListener = onStateChangedListener;
		// The handler is built from the same parent layout that initViews stores, so handler views
		// and stamp views share one container.
		this.transformHandler = new StampTransformHandler(layoutHolder.getParentLayout());

		this.marginController = marginController;
		this.decoModel = decoModel;
		this.layoutHolder = layoutHolder;
		this.tooltipController = tooltipController;
		this.photoView = photoView;
		this.decoMotionDispatcher = decoMotionDispatcher;

		initViews();
		// Runs last so screenSizeRatio is set before any stamp is built; the owner's window
		// manager must already be available.
		initScreenSizeRatio();
	}

	private void initViews() {
		this.parentLayout = layoutHolder.getParentLayout();
		// View.getLayerType needs API 11, so on older versions defaultLayerType stays 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			defaultLayerType = parentLayout.getLayerType();
		}

	}

	/**
	 * Safe to call repeatedly: the inited flag makes the body run once. It inflates the stamp
	 * layouts, creates the z-index controller and handler views, and puts the stamp buttons in
	 * their empty-state look.
	 */
	public void lazyInit() {
		if (!inited) {
			inited = true;

			inflateViewStub();

			layerZindexController = new LayerZindexController(viewFindableById, this, transformHandler, decoModel.isLiveMode());
			transformHandler.initHandlerView(layoutHolder.getParentLayout());

			layoutHolder.setDetailBtnVisibility(View.GONE);
			layoutHolder.setStampUndoBtnEnabled(false);
            layoutHolder.setStampDeleteBtnEnabled(false);
            layoutHolder.setStampDeleteBtnLongClickListener();
            layoutHolder.setTextStampColorBtnEnabled(false);
            layoutHolder.setTextStampFontBtnEnabled(false);
		}
	}

	private void inflateViewStub() {
		// Live mode skips all of the inflation below.
		if (!decoModel.isLiveMode()) {
			ViewStub stampSupportViewStub = (ViewStub) owner.findViewById(R.id.deco_image_live_support_layout_stub);
			if (stampSupportViewStub != null) {
				stampSupportViewStub.inflate();
			}
			// An inflated ViewStub is replaced by a view with the inflated id, so finding that id
			// means inflation already happened and inflating again is skipped.
			if (null == owner.findViewById(R.id.deco_stamp_bottom_btn_layout_inflated_id)) {
				ViewStub stampBottomLayoutStub = (ViewStub) owner.findViewById(R.id.deco_stamp_bottom_btn_layout_stub);
				if (stampBottomLayoutStub != null) {
					stampBottomLayoutStub.inflate();
				}
			}
			// The floating layout is looked up first, so a second call reuses it and still
			// registers it with the motion dispatcher.
			AvoidingDecoMotionLayout floatingBottomBtnLayout = (AvoidingDecoMotionLayout) owner.findViewById(R.id.deco_floating_bottom_btn_layout_inflated_id);
            if (floatingBottomBtnLayout == null) {
                ViewStub floatingBottomBtnLayoutStub = (ViewStub) owner.findViewById(R.id.deco_floating_bottom_btn_layout_stub);
                if (floatingBottomBtnLayoutStub != null) {
                    floatingBottomBtnLayout = (AvoidingDecoMotionLayout) floatingBottomBtnLayoutStub.inflate();

                    View imageParentView = owner.findViewById(R.id.picture_image_parent);
                    // The new floating layout gets the same width and height as
                    // picture_image_parent's RelativeLayout params, so it matches the photo area.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageParentView.getLayoutParams();
                    RelativeLayout.LayoutParams floatingLp = new RelativeLayout.LayoutParams(lp.width, lp.height);
                    floatingBottomBtnLayout.setLayoutParams(floatingLp);

                    layoutHolder.setDetailBtnLayout();
                }
            }
            if (decoMotionDispatcher != null && floatingBottomBtnLayout != null) {
                decoMotionDispatcher.addListener(floatingBottomBtnLayout);
            }
		}
	}

	/**
	 * Picks the stamp nearest the press point, preferring stamps other than the focused one, so
	 * repeated long presses on overlapping stamps move focus between them. Both long-press tooltip
	 * flags are cleared because the user has now found the gesture.
	 */
	@Override
	public void onLongPress(Point prevCoord, Point currCoord) {
		tooltipController.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_NO_STAMP_MODE);
		tooltipController.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE);
		if (isAllStampTouchable) {
			this.decoListener.onDecoMotionScroll(currCoord);
			StampObject tmpStampObj = findNearestStamp(prevCoord);
			setFocusStamp(tmpStampObj);
            if (focusedStamp != null) {
                bringToFrontStampViews();
            }
			sendNClickEventByFocusedStamp("longpress");
		}
	}

	@Override
	public void onDown(Point currCoord) {
		// If no stamp has focus, only beauty mode picks one on touch down; in other modes focus
		// comes from taps, moves and long presses. A focused stamp that is pressed on one of its
		// handler areas turns on one-finger transform until onUp.
		if (isAllStampTouchable) {
			if (focusedStamp == null) {
				if (isBeautyMode()) {
					setFocusStamp(findStamp(currCoord));
				}
			}
			else {
				StampTransformHandler.OneFingerTransformType transformType = focusedStamp.isInOneFingerTransformArea(currCoord);
				if (transformType == StampTransformHandler.OneFingerTransformType.NONE) {
					if (isBeautyMode()) {
						setFocusStamp(findStamp(currCoord));
					}
				}
				else {
					transformHandler.activate(transformType);
                    bringToFrontStampViews();
				}
			}
		}
	}

	@Override
	public void onScaleEnd() {
		if (scaleUtil.isRunningScale()){
			scaleUtil.setRunningScale(false);
			if (scaleUtil.getScale() == 1){
				marginController.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Ends a one-finger handler transform, if active, and resets the stamp's one-way move origin.
	 * The bottom layout is raised only when no delete animation is pending.
	 */
	@Override
	public void onUp() {
		if (transformHandler.isActivate()) {
			transformHandler.deactivate(decoModel, focusedStamp, getStampNClickAreaCode());
		}
		if (focusedStamp != null) {
			focusedStamp.resetOneWayPrevTransCoord();
		}
		if (deleteReservedList.isEmpty()) {
			bringToFrontBottomLayout();
		}

		// Beauty mode checks after every gesture whether the set is upside down relative to the
		// mouth and flips it.
		if (isBeautyMode()) {
			rotateStamp180IfNecessary();
		}
	}

	@Override
	public void onMultiUp() {
		if (focusedStamp != null) {
			final float rotateAngle = focusedStamp.getPrevRotateAngle();
			// Rotate and pinch events are sent only when the gesture actually rotated the stamp;
			// beauty stamps never send them.
			if (0.0f != rotateAngle && !isBeautyMode()) {
				sendNClickEventByFocusedStamp("rotate");
				sendNClickEventByFocusedStamp("pinch");
			}
			isMultiTouchTransforming = false;
			focusedStamp.onRotateEnd();
		}
	}

	@Override
	public void onSingleTapUp(Point currCoord, boolean needToProcess) {
				
		// needToProcess false means the tap only checks the long-press tooltip. Otherwise a tap
		// outside the focused stamp drops focus, and a tap with nothing focused adds the selected
		// stamp at that point.
		if (!needToProcess) {
			checkLongPressSmartTooltip(currCoord);
		}
		else {
			if (focusedStamp != null) {
				final boolean isContains = focusedStamp.isContains(currCoord);
				if (!isContains) {
					setFocusStamp(null);
				}
			}
			else {
                addStamp(currCoord, true);
            }
		}
	}

	/**
	 * The tooltip is checked only when the tap lands on a stamp.
	 */
	private void checkLongPressSmartTooltip(Point currCoord) {
		StampObject tmpStampObj = findNearestStamp(currCoord);
		if (tmpStampObj != null) {
			tooltipController.checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_NO_STAMP_MODE, photoView);
		}
	}

	/**
	 * The snapshot for undo is taken on the first scroll of a gesture only. A handler transform
	 * gets the raw distances; a plain move negates them, since they are previous minus current,
	 * and truncates them to whole pixels.
	 */
	@Override
	public void onScroll(Point currCoord, float distanceX, float distanceY) {
		savePrevStampInfo(focusedStamp);

		if (transformHandler.isActivate()) {
			transformHandler.oneFingerTransform(this, focusedStamp, currCoord, distanceX, distanceY);
		}
		else {
			PointF moveDistance = new PointF((int) -distanceX, (int) -distanceY);
			moveStamp(focusedStamp, moveDistance, currCoord);
		}
	}

	/**
	 * Decides whether a drag belongs to the stamps. In text color change mode it is consumed only
	 * over the focused stamp, with no change of focus. Otherwise a drag on the focused stamp is
	 * consumed, and a drag on another stamp focuses it, unless brush mode is on. It returns false
	 * when stamps are not touchable.
	 */
	@Override
	public boolean onFirstMoveEvent(final Point startCoord) {
		boolean needToConsume = false;
		if (isAllStampTouchable) {
			if (layoutHolder.isTextColorChangeMode()) {
				if (focusedStamp != null && focusedStamp.isContains(startCoord)) {
					needToConsume = true;
				}
			}
			else if (focusedStamp != null && focusedStamp.isContains(startCoord)) {
                bringToFrontStampViews();
                needToConsume = true;
			}
			else {
                StampObject currentStamp = findStamp(startCoord);
                if (currentStamp != null && !layoutHolder.isBrushMode()) {
                    setFocusStamp(currentStamp);
                    bringToFrontStampViews();
                    needToConsume = true;
                }
            }
		}
		return needToConsume;
	}

	/**
	 * A two-finger gesture transforms the focused stamp only when the line through the two fingers
	 * crosses it; otherwise onMultiScroll zooms the screen instead.
	 */
	@Override
	public void onMultiDown(float[] points) {
		if (stampMode && isIntersectInStamp(points)) {
			isMultiTouchTransforming = true;
		}
	}

	@Override
	public void onMultiScroll(Point prevMidCoord, Point currMidCoord, float prevDist, float newDist, float[] points) {
        // Any two-finger scroll raises the bottom layout; outside stamp mode it does nothing more.
        bringToFrontBottomLayout();
		if (stampMode) {
            if (selectedStamp != null) {
                applyScreenScaleToNewStamp = true;
            }
			if (isMultiTouchTransforming) {
				savePrevStampInfo(focusedStamp);
				if (focusedStamp != null) {
					focusedStamp.scaleAndRotateForMultiTouch(prevDist, newDist, points);
				}
			}
			else {
                scaleUtil.onMultiScroll(prevMidCoord, currMidCoord, prevDist, newDist);
            }
		}
	}

	/**
	 * points holds x0, y0, x1, y1 of the two fingers and is read as one line. It is intersected
	 * with each diagonal of the focused stamp's rect, rotated by the stamp angle around its
	 * centre, and the result is true when a crossing point lies inside the stamp.
	 */
	private boolean isIntersectInStamp(float[] points){
		if (focusedStamp != null){
			RectF stampRect = focusedStamp.getFocusRect(true);

			Matrix stampMatrix = new Matrix();
			PointF stampCenter = focusedStamp.center;
			stampMatrix.postRotate(focusedStamp.absRotateAngle, stampCenter.x, stampCenter.y);

			float[] stampRectPoint = {stampRect.left, stampRect.top, stampRect.right, stampRect.bottom};
			stampMatrix.mapPoints(stampRectPoint);

			float[] stampLine1 = {stampRectPoint[0], stampRectPoint[1], stampRectPoint[2], stampRectPoint[3]};
			// The second diagonal runs from top-right to bottom-left; both diagonals are tried
			// because the finger line can cross the stamp near either one.
			float[] stampLine2 = {stampRectPoint[2], stampRectPoint[1], stampRectPoint[0], stampRectPoint[3]};

			float[] intersectPoint = getIntersectPoint(points, stampLine1);
			if (focusedStamp.isContains(new Point((int)intersectPoint[0], (int)intersectPoint[1]))){
				return true;
			}
			else{
				intersectPoint = getIntersectPoint(points, stampLine2);
				if (focusedStamp.isContains(new Point((int)intersectPoint[0], (int)intersectPoint[1]))){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each line is a pair of points turned into the form a·x + b·y = c and solved by Cramer's
	 * rule. Example: (0,0)-(2,2) gives a1=2, b1=-2, c1=0; (0,2)-(2,0) gives a2=-2, b2=-2, c2=-4;
	 * delta is -8, so x = 8 / 8 = 1 and y = 8 / 8 = 1, giving the crossing (1, 1).
	 */
	private float[] getIntersectPoint(float[] line1, float[] line2){
		float a1 = line1[3]-line1[1];
		float a2 = line2[3]-line2[1];
		float b1 = line1[0]-line1[2];
		float b2 = line2[0]-line2[2];
		float c1 = line1[0]*a1+line1[1]*b1;
		float c2 = line2[0]*a2+line2[1]*b2;

		float delta = a1*b2 - a2*b1;

		// Parallel or identical lines have no single crossing, so a point at Float.MAX_VALUE is
		// returned instead of dividing by zero.
		if (delta == 0){
			return new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
		}
		
		float x = (b2*c1-b1*c2)/delta;
		float y = (a1*c2-a2*c1)/delta;

		return new float[]{x, y};
	}

	@Override
	public void onMoveAfterLongDown(Point prevCoord, Point currCoord) {
		if (focusedStamp != null) {
			savePrevStampInfo(focusedStamp);
			// Distances are current minus previous here, the opposite sign to onScroll. The
			// handler transform gets them negated to match the onScroll convention, and moveStamp
			// gets them as they are.
			float distanceX = currCoord.x - prevCoord.x;
			float distanceY = currCoord.y - prevCoord.y;

			if (transformHandler.isActivate()) {
				transformHandler.oneFingerTransform(this, focusedStamp, currCoord, -distanceX, -distanceY);
			}
			else {
				moveStamp(focusedStamp, new PointF(distanceX, distanceY), currCoord);
			}
		}
	}

	/**
	 * The same zoom level is used for x and y, and hidden (deleted) stamps are skipped.
	 */
	public void zoom(float zoomLevelX, int rectCenterX, int rectCenterY) {
		for (StampObject stampObject : stampList) {
			if (stampObject.isVisible) {
				stampObject.zoom(zoomLevelX, zoomLevelX, rectCenterX, rectCenterY);
			}
		}
	}

	/**
	 * Every selection through this overload makes the next added stamp follow the current screen
	 * scale.
	 */
	public void selectStamp(Stamp stampItem, DecoType type, boolean stampSelectByActivityResult) {
        applyScreenScaleToNewStamp = true;
        selectStamp(stampItem, type, stampSelectByActivityResult, null);
	}

    public void selectStamp(Stamp stampItem, DecoType type, boolean stampSelectByActivityResult, TextInfo textInfo) {
        this.stampSelectByActivityResult = stampSelectByActivityResult;

        if (stampItem == null) {
            selectedStamp = null;
        }
        else {
            selectedStamp = new StampSaveInstance(stampItem);
            selectedStamp.type = type;
            // textInfo is copied, so later changes to the caller's object do not reach the
            // template.
            selectedStamp.textInfo = new TextInfo(textInfo);
            if (stampItem != null) {
                // Built-in stamps use their effective scale as is; downloadable and date stamps
                // are also multiplied by screenSizeRatio. Example: scale 1.5 on a 1080-wide screen
                // becomes 1.5 × 2.25 = 3.375.
                if (!stampItem.isDownloadableItem && !stampItem.isDateStamp()) {
                    selectedStamp.zoomLevelX = stampItem.getEffectiveScale();
                    selectedStamp.zoomLevelY = stampItem.getEffectiveScale();
                }
                else {
                    selectedStamp.zoomLevelX = stampItem.getEffectiveScale() * screenSizeRatio;
                    selectedStamp.zoomLevelY = stampItem.getEffectiveScale() * screenSizeRatio;
                }
            }
        }
	}

	public Stamp getSelectedStamp(DecoType type) {
		return selectedStamp != null ? selectedStamp.stampItem : null;
	}

	public void setScaleUtil(ScreenScaleUtil scaleUtil){
		this.scaleUtil = scaleUtil;
	}

	public void setDelBtnPosition(int width, int height) {
		deleteAnimCoord.set(width, height + CALIBRATE_YPOS);
	}

	/**
	 * Runs at the end of a transform. A stamp whose centre ends in the bottom area, outside text
	 * color change mode, is animated into the trash and focus moves on. After a plain drag, the
	 * moved stamp becomes the template for the next add.
	 */
	private void onMoveEnd() {
		if (layoutHolder.isBottomArea(focusedStamp.getScaledCenter()) && !layoutHolder.isTextColorChangeMode()) {
			sendNClickEventByFocusedStamp("movetrash");
			showDeleteAnimation(focusedStamp, true, false);
			setFocusRemainStamp();
		}
		else if (!transformHandler.isActivate()) {
            bringToFrontBottomLayout();
			selectedStamp = new StampSaveInstance(focusedStamp);
			sendNClickEventByFocusedStamp("drag");
		}
	}

	/**
	 * Skipped outside stamp mode and in text color change mode, so the color layouts stay on top
	 * there.
	 */
	public void bringToFrontBottomLayout() {
		if (stampMode && !layoutHolder.isTextColorChangeMode()) {
			layoutHolder.bringToFrontBottomLayout();
		}
	}

	/**
	 * Only the first call after the snapshot is cleared records anything, so many scroll events in
	 * one gesture keep the state from before the gesture began.
	 */
	private void savePrevStampInfo(StampObject stampObj) {
		if (focusedStamp != null && prevStampInfo == null) {
			prevStampInfo = new StampSaveInstance(stampObj);
		}
	}

	/**
	 * Needs a snapshot and a focused stamp. Beauty mode only sends an event; other modes push an
	 * UndoTransformCommand, clear the snapshot, finish rotation and run the move-end checks.
	 */
	@Override
	public void onTransformEnd() {
		if (prevStampInfo != null && focusedStamp != null) {
			if (isBeautyMode()) {
				bringToFrontBottomLayout();
				DecoNStatHelper.sendEvent(decoModel, "bty_fst", focusedStamp.nStatItemCode);
			}
			else {
				UndoCommand undoCommand = new UndoTransformCommand(prevStampInfo);
				pushCommandStack(undoCommand);
				prevStampInfo = null;

				isMultiTouchTransforming = false;
				focusedStamp.onRotateEnd();
				onMoveEnd();
				if (selectedStamp != null) {
					// Removes the same (360 - orientation) offset that addStamp adds while
					// building, from the template onMoveEnd may have just rebuilt from the stamp.
					selectedStamp.degree -= (360 - orientation);
				}
				onStateChangedListener.onStateChanged();
			}
		}
	}

	public boolean isManualModeAnimating() {
		return isManualModeAnimating;
	}

	public void setManualModeAnimatingStatus(boolean status) {
		isManualModeAnimating = status;
	}

	public void setOnStampAddListener(OnStampAddListener listener) {
		this.onStampAddListener = listener;
	}

	/**
	 * Does nothing when the point is in the bottom button area, no typed stamp is selected, or
	 * beauty mode is on.
	 */
	public void addStamp(Point currCoord, boolean needToShowAniamtion) {
		if (!layoutHolder.isBottomArea(currCoord) && selectedStamp != null && selectedStamp.type != null && !isBeautyMode()) {
			lazyInit();
			// The orientation offset is added only for the build and removed right after, so the
			// template keeps its stored degree. Example: at orientation 90 the stamp is built at
			// degree + 270.
			selectedStamp.degree += (360 - orientation);

			StampObject stampObj = new StampObject.Builder(selectedStamp, parentLayout, transformHandler.stampHandler, currCoord)
					.screenSizeRatio(screenSizeRatio)
                    .screenScaleMatrix(scaleUtil.getCurrentScaleMatrix())
					.build(false, needToShowAniamtion, applyScreenScaleToNewStamp);

			selectedStamp.degree -= (360 - orientation);
			// Starts the window in which a quick delete triggers the long-press tooltip.
			beginToCheckInvalidOperation();
			onAddStamp(stampObj);

			if (onStampAddListener != null) {
				onStampAddListener.onStampAdd(stampObj);
			}
			decoListener.onStampSelected(selectedStamp.type);
		}
	}

	/**
	 * Pushes the undo command before inserting at index 0, making the new stamp the newest.
	 * setFocusStamp clears applyScreenScaleToNewStamp, so the flag is saved and restored around
	 * it, and the next add from the same template keeps the screen-scale choice.
	 */
	private void onAddStamp(StampObject newStampObj) {
		UndoCommand undoCommand = new UndoAddCommand(newStampObj, stampList);
		pushCommandStack(undoCommand);
        boolean temp = applyScreenScaleToNewStamp;
		stampList.add(0, newStampObj);
		setFocusStamp(newStampObj);
        applyScreenScaleToNewStamp = temp;

		layoutHolder.setStampDeleteBtnEnabled(true);
        bringToFrontBottomLayout();
		onStateChangedListener.onStateChanged();

		// Only downloadable STAMP items send their item id with the paste event.
		if (newStampObj.type == DecoType.STAMP && newStampObj.stampItem.isDownloadableItem){
			sendNClickEventByFocusedStamp("pastesticker", newStampObj.stampItem.id);
		}
		else{
			sendNClickEventByFocusedStamp("pastesticker");
		}


	}

	/**
	 * Beauty-face stamps may only move inside the rotated preview area offset by the model
	 * margins. Example: margins (0, 80) and a 720×960 preview give the rect (0, 80, 720, 1040).
	 * Other stamps move freely.
	 */
	private void moveStamp(StampObject stampObj, PointF moveDistance, Point currCoord) {
		if (stampObj != null) {
			if (stampObj.type == DecoType.BEAUTY_FACE) {
				final Size previewSize = decoModel.getRotatedPreviewSize(decoModel.getRotatedDegrees());
				final int leftMargin = decoModel.getLeftMargin();
				final int topMargin = decoModel.getTopMargin();
				final Rect availableArea = new Rect(leftMargin, topMargin, leftMargin + previewSize.width, topMargin + previewSize.height);
				stampObj.moveForBeauty(moveDistance, availableArea);
			}
			else {
				stampObj.move(moveDistance, false);
			}
			decoListener.onDecoMotionScroll(currCoord);

			// The delete button state changes only on the edge: pressed when the stamp centre
			// enters the bottom area, released when it leaves.
			if (!delBtnActivated && layoutHolder.isBottomArea(stampObj.getScaledCenter()) && !layoutHolder.isTextColorChangeMode()) {
				layoutHolder.setStampDeleteBtnPressed(true);
				delBtnActivated = true;
			}
			else if (delBtnActivated && !layoutHolder.isBottomArea(stampObj.getScaledCenter())) {
				layoutHolder.setStampDeleteBtnPressed(false);
				delBtnActivated = false;
			}
		}
	}

	public void savePrevStateForChangeGNB(StampObject stampObj) {
		savePrevStateForChangeGNB(stampObj, false);
	}

	/**
	 * In manual edit mode the animation offsets are removed from the template. The degree loses
	 * (prevDegreesForAni - orientation), and zoom is divided by prevScaleForAni; for example, zoom
	 * 1.0 after a 0.5 fit becomes 2.0.
	 */
	private void savePrevStateForChangeGNB(StampObject stampObj, boolean isManualEditMode) {
		selectedStamp = new StampSaveInstance(stampObj);
		selectedStamp.type = decoModel.getCurrentDecoType();

		if (isManualEditMode) {
			selectedStamp.degree -= (prevDegreesForAni - orientation);
			selectedStamp.zoomLevelX = stampObj.getZoomLevel().x * (1.0f / prevScaleForAni);
			selectedStamp.zoomLevelY = stampObj.getZoomLevel().y * (1.0f / prevScaleForAni);
		}
	}

	/**
	 * Deletes at once with no animation and no undo entry. Every command that refers to the stamp
	 * is dropped first, walking from the top down so removals do not shift entries not yet
	 * visited, so undo can never revive a destroyed stamp.
	 */
	public void deleteFocusedStamp() {
		if (focusedStamp != null) {
			for (int i = undoCommandStack.size() - 1; i >= 0; i--) {
				UndoCommand command = undoCommandStack.get(i);
				if (focusedStamp == command.getStampObject()) {
					undoCommandStack.remove(command);
				}
			}
			if (undoCommandStack.isEmpty()) {
				layoutHolder.setStampUndoBtnEnabled(false);
			}

			focusedStamp.setFocus(false);
			focusedStamp.destroy();
			stampList.remove(focusedStamp);
			setFocusStamp(null);
			onStateChangedListener.onStateChanged();
            bringToFrontBottomLayout();
		}
	}

	/**
	 * Calls through with GNB switching on, so focusing a stamp of another deco type notifies
	 * decoListener.
	 */
	public void setFocusStamp(StampObject stampObj) {
		setFocusStamp(stampObj, true);
	}

	private void setFocusStamp(StampObject stampObj, boolean needToChangeGNB) {
		if (stampObj != this.focusedStamp) { // focusedStamp의 변화가 없을 경우 skip
			if (focusedStamp != null) {
				focusedStamp.setFocus(false);
				focusedStamp = null;
			}
			// Beauty mode only moves the focus flag and leaves the stamp buttons alone.
			if (isBeautyMode()) {
				if (stampObj != null) {
					focusedStamp = stampObj;
					focusedStamp.setFocus(true);
				}
			}
			else {
				// With no focus, the delete, detail, text-color, text-font and z-index controls
				// are all disabled.
				if (stampObj == null) {
					layoutHolder.setStampDeleteBtnEnabled(false);
					layoutHolder.setDetailBtnVisibility(View.GONE);
                    layoutHolder.setTextStampColorBtnEnabled(false);
                    layoutHolder.setTextStampFontBtnEnabled(false);
					layerZindexController.setEnabled(false);
				}
				else {
                    applyScreenScaleToNewStamp = false;
					if (needToChangeGNB && stampObj.type != decoModel.getCurrentDecoType()) {
						decoListener.onStampSelected(stampObj.type);
					}
					focusedStamp = stampObj;
					focusedStamp.setFocus(true);
					postSetFocusStamp(stampObj);
				}
			}
		}
	}

	/**
	 * The detail button shows only for non-text stamps when the layout allows it, and is hidden
	 * again for items with detail control off. Its highlight reflects whether the image properties
	 * changed. Text color and font buttons are enabled only for TEXT stamps.
	 */
	private void postSetFocusStamp(StampObject stampObj) {
		layoutHolder.setStampDeleteBtnEnabled(true);
		if (layoutHolder.ableToShowZIndexControllerAndDetailBtn()) {
			layoutHolder.setDetailBtnVisibility(stampObj.type != DecoType.TEXT ? View.VISIBLE : View.GONE);
			layoutHolder.setDetailBtnHighlight(focusedStamp.decoImageProperties.isPropertiesChanged());
			layerZindexController.setEnabled(true);
		}
		if (focusedStamp != null && !focusedStamp.stampItem.detailControlEnabled) {
			layoutHolder.setDetailBtnVisibility(View.GONE);
		}
		layoutHolder.setTextStampColorBtnEnabled(stampObj.type == DecoType.TEXT);
		layoutHolder.setTextStampFontBtnEnabled(stampObj.type == DecoType.TEXT);
	}

	/**
	 * Hit tests and scale changes read this list, so in beauty mode only the four beauty stamps
	 * are touchable and scaled.
	 */
	private List<StampObject> getCurrentStampList() {
		return isBeautyMode() ? beautyStamps : stampList;
	}
	/**
	 * The focused stamp wins when it contains the point; otherwise the first stamp in list order
	 * that contains it, which is the newest.
	 */
	public StampObject findStamp(Point coord) {
		if (focusedStamp != null && focusedStamp.isContains(coord)) {
			return focusedStamp;
		}

		for (StampObject stampObject : getCurrentStampList()) {
			if (stampObject.isContains(coord)) {
				return stampObject;
			}
		}
		return null;
	}

	/**
	 * Collects every stamp containing the point, then returns the one whose centre is closest,
	 * skipping the focused stamp. Example: with focused A and B both under the finger, B is
	 * returned. A is returned only when it is the sole hit. The result is null when no stamp
	 * contains the point.
	 */
	public StampObject findNearestStamp(Point coord) {
		List<StampObject> listInnerCoord = new ArrayList<StampObject>();
		ListIterator<StampObject> iter = getCurrentStampList().listIterator();

		while (iter.hasNext()) {
			StampObject stampObj = iter.next();
			if (stampObj.isContains(coord)) {
				listInnerCoord.add(stampObj);
			}
		}

		if (listInnerCoord.isEmpty()) {
			return null;
		}
		else {
			StampObject stampObj = null;

			double distance = Double.MAX_VALUE;
			PointF currCoord = new PointF(coord);
			boolean isInFocusedStamp = false;

			iter = listInnerCoord.listIterator();
			while (iter.hasNext()) {
				StampObject currStampObj = iter.next();
				if (focusedStamp == currStampObj) {
					isInFocusedStamp = true;
				}
				else {
					double nextDistance = distance(currCoord, currStampObj.center);
					if (nextDistance < distance) {
						distance = nextDistance;
						stampObj = currStampObj;
					}
				}
			}
			if (stampObj == null && isInFocusedStamp) {
				stampObj = focusedStamp;
			}
			return stampObj;
		}
	}

	private double distance(PointF fPointA, PointF fPointB) {
		double distance = Math.hypot(fPointB.x - fPointA.x, fPointB.y - fPointA.y);
		return distance;
	}

	/**
	 * Pending delete reservations are dropped first. The popped command is undone and the template
	 * and focus are restored from it. A command marked to continue also undoes the next command
	 * below it that refers to the same stamp; the search stops above index 0. If nothing ends up
	 * focused, the newest remaining stamp gets focus.
	 */
	public void undo() {
		clearDeleteReservation();

		if (undoCommandStack.empty() == false) {
			UndoCommand undoCommand = undoCommandStack.pop();
			if (undoCommand != null) {
				undoCommand.undo();
				selectedStamp = undoCommand.getSelectedStamp(selectedStamp);
				setFocusStamp(undoCommand.getStampObject());

				if (undoCommand.isUndoContinue() && !undoCommandStack.isEmpty()) {
					StampObject targetStamp = undoCommand.getStampObject();
					for (int i = undoCommandStack.size() - 1; i > 0; i--) {
						UndoCommand nextCommand = undoCommandStack.get(i);
						if (nextCommand.getStampObject() == targetStamp) {
							undoCommandStack.remove(nextCommand);
							nextCommand.undo();
							selectedStamp = nextCommand.getSelectedStamp(selectedStamp);
							break;
						}
					}
				}
				if (focusedStamp == null) {
					setFocusRemainStamp();
				}

				if (undoCommandStack.isEmpty()) {
					layoutHolder.setStampUndoBtnEnabled(false);
				}

				onStateChangedListener.onStateChanged();
                bringToFrontBottomLayout();
			}
		}
	}

	/**
	 * needReset false animates each visible stamp away and pushes one UndoClearAllCommand, so a
	 * single undo restores them all; hidden stamps are left out. needReset true destroys and
	 * removes every stamp, hidden ones too, and empties the undo stack.
	 */
	public void clearAllStamp(boolean needReset) {
		setFocusStamp(null);
		ArrayList<StampObject> clearStampList = new ArrayList<StampObject>();
		ListIterator<StampObject> iter = stampList.listIterator();

		while (iter.hasNext()) {
			StampObject stamp = iter.next();
			if (!needReset) {
				if (!stamp.isVisible) {
					continue;
				}
				showDeleteAnimation(stamp, false, true);
			}
			clearStampList.add(stamp);
		}

		if (!needReset) {
			UndoCommand undoCommand = new UndoClearAllCommand(this.stampList, clearStampList);
			pushCommandStack(undoCommand);
		}
		else {
			for (StampObject stampObject : clearStampList) {
				stampObject.destroy();
			}
			stampList.removeAll(clearStampList);
			undoCommandStack.clear();
			layoutHolder.setStampUndoBtnEnabled(false);
		}

		CameraImageCacheHelper.clearMemoryCache(false);
	}

	/**
	 * The delete animation runs first; the stamp is hidden and its undo entry pushed only when the
	 * animation ends.
	 */
	public void onClickStampDeleteBtn() {
		if (focusedStamp != null) {
			showDeleteAnimation(focusedStamp, false, false);
			setFocusRemainStamp();
		}
	}

	/**
	 * Focuses the newest visible stamp that is neither the current focus nor waiting on a delete
	 * animation, or clears focus if none is left.
	 */
	private void setFocusRemainStamp() {
		ListIterator<StampObject> iter = stampList.listIterator();

		while (iter.hasNext()) {
			StampObject stamp = iter.next();
			if (stamp.isVisible && stamp != focusedStamp && !deleteReservedList.contains(stamp)) {
				setFocusStamp(stamp);
				return;
			}
		}
		setFocusStamp(null);
	}

	/**
	 * Reposts the clear runnable on the photo view, so each new add restarts the full 3000 ms
	 * window.
	 */
	private void beginToCheckInvalidOperation() {
		if (photoView != null) {
			invalidOperation = true;

			photoView.removeCallbacks(invalidOperationClear);
			photoView.postDelayed(invalidOperationClear, INVALID_OPERATION_CHECK_INTERVAL);
		}
	}

	/**
	 * Reached when a delete finishes. If the window from the last add is still open, the
	 * long-press tooltip is checked, since the user may be deleting and re-adding to reposition.
	 * The pending clear is cancelled either way.
	 */
	private void endToCheckInvalidOperation() {
		if (photoView != null) {
			if (invalidOperation) {
				invalidOperation = false;

				if (AppConfig.isDebug()) {
					TooltipPreferenceBoImpl pref = TooltipPreferenceBoImpl.instance();
					LOG.debug("checkGenericSmartTooltip count : " + pref.getCheckedSmartTooltipCount(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE.tooltipId));
				}
				tooltipController.checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_LONG_PRESS_AT_STAMP_MODE, photoView);
			}
			photoView.removeCallbacks(invalidOperationClear);
		}
	}

	@Override
	public void onUndoDelete() {
		beginToCheckInvalidOperation();
	}

	/**
	 * A null stamp falls back to the focused one. The stamp is hidden, not removed from stampList,
	 * so UndoDeleteCommand can show it again. Clear-all deletions skip their own command because
	 * UndoClearAllCommand covers them, and state listeners are notified only when the last pending
	 * deletion finishes.
	 */
	private void onFinishDeleteAnimation(StampObject delAnimStamp, boolean isDragDelete, boolean isClearAll) {
		if (delAnimStamp == null) {
			delAnimStamp = focusedStamp;
			if (delAnimStamp == null) {
				return;
			}
		}
		endToCheckInvalidOperation();

		delAnimStamp.hide(true, false);
		CameraImageCacheHelper.clearMemoryCache(false);
		deleteReservedList.remove(delAnimStamp);

		if (!stampList.isEmpty() || isDragDelete) {
			if (!isClearAll) {
				UndoCommand undoCommand = new UndoDeleteCommand(delAnimStamp, isDragDelete, this);
				pushCommandStack(undoCommand);
			}
			if (deleteReservedList.isEmpty()) {
				onStateChangedListener.onStateChanged();
			}
            bringToFrontBottomLayout();
		}
	}

	/**
	 * The undo button is enabled only on the change from empty to non-empty; pushes onto a
	 * non-empty stack leave it as is.
	 */
	public void pushCommandStack(UndoCommand undoCommand) {
		boolean enableStampUndoBtn = false;
		if (undoCommandStack.isEmpty()) {
			enableStampUndoBtn = true;
		}
		undoCommandStack.push(undoCommand);

		if (enableStampUndoBtn) {
			layoutHolder.setStampUndoBtnEnabled(true);
		}
	}

	/**
	 * True also for an empty list.
	 */
	public boolean isAllStampHidden() {
		for (StampObject stample : stampList) {
			if (stample.isVisible) {
				return false;
			}
		}
		return true;
	}

	private void clearDeleteReservation() {
		deleteReservedList.clear();
	}



	private void setPrvAnimationValues(float x, float y, float scale, float degrees) {
		prevXDistanceForAni = x;
		prevYDistanceForAni = y;
		prevScaleForAni = scale;
		prevDegreesForAni = degrees;
	}

	/**
	 * Must be called before a manual edit, since it records propertiesBeforeManualEdit and the
	 * stamp's manual-edit flag for changeFocusedBitmap and reloadFocusedStamp. With no focus it
	 * records and returns empty properties.
	 */
	public DecoImageProperties getFocusedStampImageProperties() {
		if (focusedStamp == null) {
			propertiesBeforeManualEdit = new DecoImageProperties();
			return new DecoImageProperties();
		}
		else {
            propertiesBeforeManualEdit = new DecoImageProperties(focusedStamp.decoImageProperties);
			prevManualEditStamp = focusedStamp.isManualEditStamp;
			return new DecoImageProperties(focusedStamp.getImageProperties());
		}
	}

	/**
	 * Stores a copy, so the caller's object can keep changing without touching the stamp.
	 */
	public void setFocusedStampImageProperties(final DecoImageProperties properties) {
		if (focusedStamp != null) {
			focusedStamp.setImageProperties(new DecoImageProperties(properties));
		}
	}

	public void setFocusedStampTextInfo(final TextInfo textInfo) {
		if (focusedStamp != null) {
			focusedStamp.setTextInfo(new TextInfo(textInfo));
		}
	}

	public SafeBitmap getOriginalBitmapFromFocuesdStamp() {
		return focusedStamp == null ? null : focusedStamp.getOriginalStampBitmap();
	}

	public SafeBitmap getBitmapFromFocusedStamp() {
		return focusedStamp == null ? null : focusedStamp.getStampBitmap();
	}

	/**
	 * Replaces the bitmap and properties directly, without an undo entry.
	 */
	public void setFocusedStampBitmapForManualThread(SafeBitmap manualBitmap, DecoImageProperties properties) {
        if (focusedStamp != null) {
			focusedStamp.setStampBitmap(manualBitmap);
			focusedStamp.decoImageProperties = new DecoImageProperties(properties);
			onStateChangedListener.onStateChanged();
        }
	}

	public void setFocusedStampBitmapForTextThread(SafeBitmap textBitmap) {
		if (focusedStamp != null) {
            setFocusedStampBitmapForText(textBitmap, focusedStamp.getStampItemScale(), false);
        }
	}

    /**
     * Focus is turned off and back on around the bitmap swap so the focus frame is redrawn for the
     * new size. Afterwards the bottom layout and any inflated text-color layouts are raised above
     * the stamp views.
     */
    public void setFocusedStampBitmapForText(SafeBitmap textBitmap, float scale, boolean changeUri) {
        if (focusedStamp != null) {
			focusedStamp.setFocus(false);
            focusedStamp.setStampBitmap(textBitmap, scale, changeUri);
			focusedStamp.setFocus(true);
			layoutHolder.bringToFrontBottomLayout();
			View textBottomColorTopLayout = viewFindableById.findViewById(R.id.text_bottom_color_top_inflated_id);
			if (textBottomColorTopLayout != null)
				textBottomColorTopLayout.bringToFront();
			View textBottomPaletteColorLayout = viewFindableById.findViewById(R.id.text_bottom_palette_color_inflated_id);
			if (textBottomPaletteColorLayout != null)
				textBottomPaletteColorLayout.bringToFront();
			View textBottomHSVColorLayout = viewFindableById.findViewById(R.id.text_bottom_hsv_color_inflated_id);
			if (textBottomHSVColorLayout != null)
				textBottomHSVColorLayout.bringToFront();
        }
    }

	/**
	 * reloadOriginal true shows the unedited image, resets its properties and remembers the
	 * manual-edit flag. False restores the flag and the properties saved in
	 * propertiesBeforeManualEdit, so a cancelled manual edit leaves the stamp as it was.
	 */
	public void reloadFocusedStamp(boolean reloadOriginal) {
		if (focusedStamp != null) {
			focusedStamp.setStampBitmap(null);
			if (reloadOriginal) {
				prevManualEditStamp = focusedStamp.isManualEditStamp;
				focusedStamp.isManualEditStamp = false;
				focusedStamp.showOriginal();
				focusedStamp.decoImageProperties.resetProperties();
			}
			else {
				focusedStamp.isManualEditStamp = prevManualEditStamp;
				focusedStamp.show();
				focusedStamp.decoImageProperties = new DecoImageProperties(propertiesBeforeManualEdit);
				prevManualEditStamp = false;
			}
			onStateChangedListener.onStateChanged();
		}
	}

	/**
	 * Acts only when the focused stamp has a bitmap and the new properties differ from those taken
	 * before the edit; a null argument always counts as a change. The undo snapshot keeps the
	 * pre-edit properties.
	 */
	public void changeFocusedBitmap(DecoImageProperties properties) {
		if (focusedStamp != null) {
			SafeBitmap imageBitmap = getBitmapFromFocusedStamp();
			if (imageBitmap != null && (properties == null || !properties.equals(propertiesBeforeManualEdit))) {
				savePrevStampInfo(focusedStamp);
                prevStampInfo.imageProperties = new DecoImageProperties(propertiesBeforeManualEdit);

                // Changed properties save a copy of the bitmap as a manual my-stamp and point the
                // stamp at it. Unchanged ones return the stamp to its original image, and the undo
                // snapshot carries the earlier manual-edit flag.
                if (properties != null && properties.isPropertiesChanged()) {
					SafeBitmap savedBitmap = saveMyStamp(imageBitmap, HistoryType.MYSTAMP_MANUAL, focusedStamp.getStampItemScale(), "manual_stamp_");
					focusedStamp.imgUrl = savedBitmap.uri;
					focusedStamp.isManualEditStamp = true;
					focusedStamp.setStampBitmap(savedBitmap);
				}
				else {
					focusedStamp.imgUrl = focusedStamp.originalImgUrl;
					focusedStamp.isManualEditStamp = false;
					focusedStamp.show();
					prevStampInfo.isManualEditStamp = prevManualEditStamp;
					prevManualEditStamp = false;
				}
				focusedStamp.decoImageProperties = new DecoImageProperties(properties);
				onStateChangedListener.onStateChanged();

				// The template is rebuilt without animation offsets before the UndoBHSTCommand is
				// pushed, so the next added stamp matches the edited one.
				savePrevStateForChangeGNB(focusedStamp, true);
				UndoBHSTCommand undoCommand = new UndoBHSTCommand(prevStampInfo, layoutHolder);
				pushCommandStack(undoCommand);
				prevStampInfo = null;
			}
		}
	}

    public void changeFocusedBitmap(TextInfo textInfo) {
        if (focusedStamp != null) {
            changeFocusedBitmap(textInfo, null, focusedStamp.getStampItemScale());
        }
    }

	/**
	 * Acts when an image url is given or the stamp has a bitmap. Identical text info only updates
	 * the text type, with no undo entry. Otherwise the old text info goes into the snapshot, and
	 * the new bitmap is either saved from the current one (no url) or loaded from the url.
	 */
	public void changeFocusedBitmap(TextInfo textInfo, final String imgUrl, float stamItemScale) {
		if (focusedStamp != null) {
			final boolean isEmptyImgUrl = imgUrl == null || StringUtils.isBlank(imgUrl);
			SafeBitmap imageBitmap = getBitmapFromFocusedStamp();
			if (!isEmptyImgUrl || imageBitmap != null) {
                if (textInfo != null && textInfo.equals(focusedStamp.textInfo)) {
                    focusedStamp.setTextInfoType(textInfo.type);
                    return;
                }
                savePrevStampInfo(focusedStamp);
                prevStampInfo.textInfo = new TextInfo(focusedStamp.textInfo);

				setFocusedStampTextInfo(textInfo);
				if (isEmptyImgUrl && imageBitmap != null) {
                    SafeBitmap savedBitmap = saveMyStamp(imageBitmap, HistoryType.MYSTAMP_TEXT, stamItemScale, "myStamp_");
                    focusedStamp.setNewStampItem(savedBitmap.uri, stamItemScale, savedBitmap.getWidth(), savedBitmap.getHeight());
					focusedStamp.setTextStampBitmap(savedBitmap, true);
				}
				else {
                    loadMyTextStampBitmap(imgUrl, stamItemScale);
				}
				onStateChangedListener.onStateChanged();
				savePrevStateForChangeGNB(focusedStamp);
				UndoTextCommand undoCommand = new UndoTextCommand(prevStampInfo);
				pushCommandStack(undoCommand);
				prevStampInfo = null;
			}
		}
	}

    /**
     * The focused stamp is captured before loading starts, and the result is applied only if that
     * same stamp still has focus when the bitmap arrives.
     */
    private void loadMyTextStampBitmap(final String imgUrl, final float scale) {
        final StampObject targetStamp = focusedStamp;
        MyStampHelper.getBitmapAsync(owner,
                imgUrl,
                false,
                new MyStampHelper.OnMyStampBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                if (myStampBitmap != null && focusedStamp == targetStamp) {
                    setFocusedStampBitmapForText(myStampBitmap, scale, true);
                }
            }

            @Override
            public boolean isShowingProgress() {
                return true;
            }
        });
    }

    /**
     * The copy is named with the prefix and a second-resolution timestamp formatted with
     * Locale.ENGLISH, so the digits stay the same under any device locale. It is put in the memory
     * cache and then saved with the given history type and scale.
     */
    private SafeBitmap saveMyStamp(SafeBitmap imageBitmap, HistoryType historyType, float stamItemScale, String fileNamePrefix) {
        Date today = new Date();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
        SafeBitmap savedBitmap = imageBitmap.copy(fileNamePrefix + date.format(today));

        MyStampHelper.addSafeBitmapToMemoryCache(savedBitmap);
        MyStampHelper.save(savedBitmap, historyType, stamItemScale, false);
        return savedBitmap;
    }

	public TextInfo getTextInfoFromFocusedStamp() {
		return focusedStamp == null ? new TextInfo() : new TextInfo(focusedStamp.textInfo);
	}

	/**
	 * Mirrors the stamp horizontally by scaling x from +1 to -1 over 250 ms. The pivot fraction is
	 * the stamp centre divided by the parent size; for example, centre (270, 480) in a 1080×1920
	 * parent gives (0.25, 0.25). With no focused stamp the listener gets onAnimationError.
	 */
	public void showFocusedStampFlipAnimation(final AnimationEndListener listener) {
		if (focusedStamp == null) {
			if (listener != null) {
				listener.onAnimationError();
			}
		}
		else {
			PointF focusedStampCenterCoord = new PointF(focusedStamp.getScaledCenter());
			float pivotXValue = focusedStampCenterCoord.x / focusedStamp.getParentWidth();
			float pivotYValue = focusedStampCenterCoord.y / focusedStamp.getParentHeight();

			ScaleAnimation scaleAni = new ScaleAnimation(+1.0f, -1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, pivotXValue, Animation.RELATIVE_TO_SELF, pivotYValue);
			scaleAni.setDuration(250L);
			scaleAni.setAnimationListener(new Animation.AnimationListener() {
				// Makes sure the end handling runs at most once even if onAnimationEnd is
				// delivered again.
				boolean clearAnim = false;

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (focusedStamp != null) {
						focusedStamp.clearAnimation();
						if (!clearAnim) {
							clearAnim = true;
							onFocusedStampFlipAnimationEnd(listener);
						}
					}
				}
			});

			focusedStamp.setStampImageViewVisibility(false);
			focusedStamp.setFocus(false);

			focusedStamp.setAnimation(scaleAni);
		}
	}

	/**
	 * State changes are posted to the current looper so they run after the animation callback
	 * returns; the listener is told only if a stamp still has focus.
	 */
	private void onFocusedStampFlipAnimationEnd(final AnimationEndListener listener) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (focusedStamp != null) {
					focusedStamp.setStampImageViewVisibility(true);
					focusedStamp.setFocus(true);
					focusedStamp.drawFocusRect(true);
					transformHandler.stampHandler.setHandlerVisibility(false, focusedStamp.useLeftHandler(), focusedStamp.useBottomHandler(), focusedStamp.useDiagonalHandler());
					bringToFrontBottomLayout();
					if (listener != null) {
						listener.onAnimationEnd();
					}
				}
			}
		});
	}

	/**
	 * Rotates the focused stamp upright, scales it to fit the available size and moves its centre
	 * to the middle of the available area offset by margin. reverse undoes the last forward run
	 * using the stored prev values. The three builders must run before setPrvAnimationValues,
	 * because in reverse they read the old values that call then resets.
	 */
	public void showFocusedStampAnimation(int avaliableWidth, int avaliableHeight, Rect margin, final boolean reverse, final AnimationEndListener listener) {
		if (focusedStamp == null) {
			if (listener != null) {
				listener.onAnimationError();
			}
		}
		else {
			final PointF focusedStampCenterCoord = new PointF(focusedStamp.getScaledCenter());
			final float pivotXValue = focusedStampCenterCoord.x / focusedStamp.getParentWidth();
			final float pivotYValue = focusedStampCenterCoord.y / focusedStamp.getParentHeight();

			RotateAnimation rotAni = getFocusedStampRotateAnimation(pivotXValue, pivotYValue, reverse);
			ScaleAnimation scaleAni = getFocusedStampScaleAnimation(avaliableWidth, avaliableHeight, pivotXValue, pivotYValue, reverse);
			TranslateAnimation transAni = getFocusedStampTranslateAnimation(avaliableWidth, avaliableHeight, pivotXValue, pivotYValue, margin, focusedStampCenterCoord, reverse);

			if (!reverse) {
				setPrvAnimationValues(toXDeltaForAni, toYDeltaForAni, toScaleForAni, toDegreesForAni);
			}
			else {
				setPrvAnimationValues(0, 0, 1.0f, 0);
			}

			// true makes all three animations share one interpolator; ZORDER_BOTTOM draws the
			// animating view below others.
			final AnimationSet as = new AnimationSet(true);
			as.addAnimation(rotAni);
			as.addAnimation(scaleAni);
			as.addAnimation(transAni);
			as.setZAdjustment(Animation.ZORDER_BOTTOM);
			as.setDuration(250L);
			as.setAnimationListener(new Animation.AnimationListener() {
				boolean clearAnim = false;

				@Override
				public void onAnimationStart(Animation animation) {
					onFocusedStampAnimationStart(reverse);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (focusedStamp != null) {
						focusedStamp.clearAnimation();
						if (!clearAnim) {
							clearAnim = true;
							onFocusedStampAnimationEnd(toXDeltaForAni, toYDeltaForAni, toScaleForAni, toDegreesForAni, reverse, listener);
						}
					}
				}
			});

			focusedStamp.setStampImageViewVisibility(false);
			focusedStamp.setFocus(false);
			focusedStamp.setAnimation(as);
		}
	}

	/**
	 * Normalises the angle to [0, 360) and turns the shorter way. Example: -30 becomes 330, which
	 * is over 180, so the stamp rotates by +30. An angle of 90 rotates by -90. In reverse the
	 * target is minus the last forward rotation.
	 */
	private RotateAnimation getFocusedStampRotateAnimation(float pivotXValue, float pivotYValue, boolean reverse) {
		float fromDegrees = 0;
		float toDegrees = 0;

		float absRotateAngle = focusedStamp.absRotateAngle;
		absRotateAngle %= 360;
		if (absRotateAngle < 0) {
			absRotateAngle += 360;
		}

		boolean isOver180Degree = absRotateAngle > 180;
		if (reverse) {
			if (isOver180Degree){
				fromDegrees = (360-absRotateAngle) ;
			}
			else{
				fromDegrees = -absRotateAngle ;
			}
		}
		toDegrees = reverse ? -prevDegreesForAni : (isOver180Degree ? (360-absRotateAngle) : -absRotateAngle);
		toDegreesForAni = toDegrees;

		return new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, pivotXValue, Animation.RELATIVE_TO_SELF, pivotYValue);
	}

	/**
	 * Fits the screen-scaled stamp into the available size and never enlarges it. Example: 800×300
	 * into 400×600 gives ratios 0.5 and 1, so toScale is 0.5. In reverse the target is 1 /
	 * prevScaleForAni, here 2.
	 */
	private ScaleAnimation getFocusedStampScaleAnimation(int avaliableWidth, int avaliableHeight, float pivotXValue, float pivotYValue, boolean reverse) {
		float scale = scaleUtil.getScale();
		int stampWidth = (int) (focusedStamp.getEffectiveWidth() * scale);
		int stampHeight = (int) (focusedStamp.getEffectiveHeight() * scale);

		float widthScaleRatio = 1.0f;
		float heightScaleRatio = 1.0f;

		if (stampWidth > avaliableWidth) {
			widthScaleRatio = avaliableWidth / (float) stampWidth;
		}
		if (stampHeight > avaliableHeight) {
			heightScaleRatio = avaliableHeight / (float) stampHeight;
		}

		float fromScale = 1.0f;
		float toScale = 1.0f;

		if (reverse) {
			fromScale = Math.min(widthScaleRatio, heightScaleRatio);
		}
		toScale = reverse ? 1 / prevScaleForAni : Math.min(widthScaleRatio, heightScaleRatio);
		toScaleForAni = toScale;

		return new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, pivotXValue, Animation.RELATIVE_TO_SELF, pivotYValue);
	}

	/**
	 * The target is the middle of the available area plus the margin offset. Example: width 400
	 * and left margin 40 give targetX 240, so a centre at x 100 moves by +140. In reverse the
	 * stored deltas are negated.
	 */
	private TranslateAnimation getFocusedStampTranslateAnimation(int avaliableWidth, int avaliableHeight, float pivotXValue, float pivotYValue, Rect margin, PointF focusedStampCenterCoord, boolean reverse) {
		float fromXDelta = 0.0f;
		float toXDelta = 0.0f;
		float fromYDelta = 0.0f;
		float toYDelta = 0.0f;

		int targetX = avaliableWidth / 2 + margin.left;
		int targetY = avaliableHeight / 2 + margin.top;

		fromXDelta = reverse ? targetX - focusedStampCenterCoord.x : 0;
		fromYDelta = reverse ? targetY - focusedStampCenterCoord.y : 0;

		toXDelta = reverse ? -prevXDistanceForAni : targetX - focusedStampCenterCoord.x;
		toYDelta = reverse ? -prevYDistanceForAni : targetY - focusedStampCenterCoord.y;
		toXDeltaForAni = toXDelta;
		toYDeltaForAni = toYDelta;

		return new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
	}

	/**
	 * Only a forward run records the stamp centre, so isDecoChanged can ignore the centring move.
	 */
	private void onFocusedStampAnimationStart(boolean reverse) {
		transformHandler.stampHandler.setHandlerVisibility(false, focusedStamp.useLeftHandler(), focusedStamp.useBottomHandler(), focusedStamp.useDiagonalHandler());
		if (!reverse && focusedStamp != null) {
			manualStampPrevCenter.set(focusedStamp.center);
		}
	}

	/**
	 * Posted so the view changes run after the animation callback. The stored move, zoom and
	 * rotation are applied to the real stamp; handlers show after a reverse run and the focus rect
	 * after a forward one.
	 */
	private void onFocusedStampAnimationEnd(final float toXDelta, final float toYDelta, final float toScale, final float toDegrees, final boolean reverse, final AnimationEndListener listener) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (focusedStamp != null) {
					focusedStamp.setStampImageViewVisibility(true);
					focusedStamp.setFocus(true);
					focusedStamp.move(new PointF(toXDelta, toYDelta), false);
					focusedStamp.zoom(toScale);
					focusedStamp.rotate(toDegrees, true);
					focusedStamp.drawFocusRect(!reverse);

					transformHandler.stampHandler.setHandlerVisibility(reverse, focusedStamp.useLeftHandler(), focusedStamp.useBottomHandler(), focusedStamp.useDiagonalHandler());
					bringToFrontBottomLayout();
					transformHandler.stampHandler.bringToFront();
					if (listener != null) {
						listener.onAnimationEnd();
					}
				}
			}
		});
	}

	/**
	 * A stamp already waiting on a delete animation is ignored, so a second tap cannot queue a
	 * second delete. The undo button stays unclickable until every pending deletion ends. The
	 * stamp shrinks to zero while moving toward deleteAnimCoord over 400 ms.
	 */
	private void showDeleteAnimation(StampObject delAnimStamp, final boolean isDragDelete, final boolean isClearAll) {
		if (delAnimStamp != null && !deleteReservedList.contains(delAnimStamp)) {
			layoutHolder.setStampUndoBtnClickable(false);
			deleteReservedList.add(delAnimStamp);
			delAnimStamp.setFocus(false);

			ScaleAnimation scaleAni = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f);
			TranslateAnimation transAni = new TranslateAnimation(0, deleteAnimCoord.x, 0, deleteAnimCoord.y);

			AnimationSet as = new AnimationSet(true);
			as.addAnimation(scaleAni);
			as.addAnimation(transAni);

			as.setDuration(400L);
			as.setFillEnabled(true);
			as.setAnimationListener(new DelAnimationListener(delAnimStamp, isDragDelete, isClearAll));

			delAnimStamp.setAnimation(as);
		}
	}

	/**
	 * Holds the stamp and the flags for one delete animation, so several deletions running at once
	 * each finish with their own values.
	 */
	private class DelAnimationListener implements Animation.AnimationListener {
		private StampObject delAnimStamp;
		private boolean isDragDelete;
		private boolean isClearAll;

		public DelAnimationListener(StampObject delAnimStamp, boolean isDragDelete, boolean isClearAll) {
			this.delAnimStamp = delAnimStamp;
			this.isDragDelete = isDragDelete;
			this.isClearAll = isClearAll;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			layoutHolder.setDetailBtnClickable(false);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The finish is posted to the looper. The detail and undo buttons become clickable
			// again only after the last reserved deletion completes.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					onFinishDeleteAnimation(delAnimStamp, isDragDelete, isClearAll);
					layoutHolder.setStampDeleteBtnPressed(false);
					layoutHolder.setDetailBtnClickable(deleteReservedList.isEmpty());
                    layoutHolder.setStampUndoBtnClickable(deleteReservedList.isEmpty());
				}
			});
		}
	}

	/**
	 * Draws visible stamps from oldest to newest so later stamps land on top. Before each stamp
	 * the brush controller draws, keyed by that stamp's generatedTime. A null brush controller
	 * draws stamps only.
	 */
	public void drawCombineBitmap(BrushController brushCtl, Canvas canvas, float ratio, float xDelta, float yDelta, int exifRotateDegree, boolean preserveExif) {
		int stampListSize = stampList.size();
		if (brushCtl != null){
			brushCtl.startCombineBitmap();
		}

		for (int i = stampListSize - 1; i >= 0; i--) {
			StampObject stampObject = stampList.get(i);
			if (stampObject.isVisible) {
				if (brushCtl != null) {
					final long generatedTime = stampObject.generatedTime;
					brushCtl.drawCombineBitmap(generatedTime, canvas, ratio, xDelta, yDelta, exifRotateDegree, preserveExif);
				}
				stampObject.drawStamp(canvas, ratio, xDelta, yDelta, orientation, exifRotateDegree, preserveExif);
			}
		}

		if (brushCtl != null){
			brushCtl.endCombineBitmap(canvas, ratio, xDelta, yDelta, exifRotateDegree, preserveExif);
		}
	}

	public void onDestory() {
		hideStampItem(true);
	}

	/**
	 * Focus is cleared first so no handlers remain; nulled is passed to hide for each visible
	 * stamp.
	 */
	public void onPause(boolean nulled) {
		setFocusStamp(null);
		hideStampItem(nulled);
	}

	public void onResume() {
		showStampItem();
	}

	/**
	 * Marks each hidden stamp isPause, so showStampItem brings back only these and not stamps that
	 * were deleted.
	 */
	public void hideStampItem(boolean nulled) {
		for (StampObject stampItem : stampList) {
			if (stampItem.isVisible) {
				stampItem.hide(nulled, true);
				stampItem.isPause = true;
			}
		}
	}

	public void showStampItem() {
		for (StampObject stampItem : stampList) {
			if (stampItem.isPause) {
				stampItem.show();
				stampItem.isPause = false;
			}
		}
	}

	public void setAllStampTouchable(boolean value) {
		isAllStampTouchable = value;
	}

	public boolean isInFocusStamp(Point currPoint) {
		return focusedStamp == null ? false : focusedStamp.isContains(currPoint);
	}

	public StampObject getFocusStamp() {
		return focusedStamp;
	}

	/**
	 * Records visible stamps only, as the baseline for isDecoChanged.
	 */
	public void saveState() {
		prevStampInfoList.clear();

		for (StampObject stampObj : stampList) {
			if (stampObj.isVisible) {
				prevStampInfoList.add(new StampSaveInstance(stampObj));
            }
		}
	}

	/**
	 * A different count of visible stamps counts as a change; otherwise each current snapshot must
	 * be contained in the baseline. In manual mode the focused stamp's centre is swapped for the
	 * one taken before centring, so the temporary move does not count.
	 */
	public boolean isDecoChanged() {
		ArrayList<StampSaveInstance> currentStampInfoList = new ArrayList<StampSaveInstance>();
		for (StampObject stampObj : stampList) {
			if (stampObj.isVisible) {
				currentStampInfoList.add(new StampSaveInstance(stampObj));
			}
		}
		if (currentStampInfoList.size() != prevStampInfoList.size()) {
			return true;
		}

		for (StampSaveInstance stampInfo : currentStampInfoList) {
			if (layoutHolder.isManualMode() && stampInfo.stampObj == focusedStamp) {
				stampInfo.centerX = manualStampPrevCenter.x;
				stampInfo.centerY = manualStampPrevCenter.y;
			}
			if (!prevStampInfoList.contains(stampInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the default display's width; for example, 720 pixels gives a ratio of 1.5.
	 */
	private void initScreenSizeRatio() {
		Display display = owner.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		screenSizeRatio = width / DEFAULT_SCREEN_WIDTH;
	}

	public boolean isStampMode() {
		return stampMode;
	}

	/**
	 * Stamp mode draws the parent on a software layer; leaving it restores the layer type recorded
	 * in initViews. Both steps need API 11.
	 */
	public void setStampMode(boolean stampMode) {
		this.stampMode = stampMode;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if (stampMode){
				parentLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			else{
				parentLayout.setLayerType(defaultLayerType, null);
			}
		}
	}

	public void applyScale(Matrix scaleMatrix) {
		transformHandler.applyScale(scaleMatrix);
		for (StampObject stampItem : getCurrentStampList()) {
			stampItem.applyScale(scaleMatrix);
		}
	}

	public void resetScale() {
		transformHandler.resetScale();
		for (StampObject stampItem : getCurrentStampList()) {
			stampItem.resetScale();
		}
	}

	/**
	 * Visible stamps minus those with a pending delete animation; for example, 5 visible with 2
	 * animating gives 3.
	 */
	public int getDeletableCount() {
		int count = 0;
		for (StampObject item : stampList) {
			if (item.isVisible) {
				count++;
			}
		}
		return count - deleteReservedList.size();
	}

	/**
	 * In manual mode the focused stamp's properties are first put back to the pre-edit copy.
	 * Stamps are added at index 0, so the list is saved oldest first; paused stamps are kept too.
	 * The focused manual-edit stamp is flagged so restore can undo its animation offsets. The deco
	 * type is saved as its ordinal.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (layoutHolder.isManualMode() && focusedStamp != null) {
			focusedStamp.decoImageProperties = new DecoImageProperties(propertiesBeforeManualEdit);
		}
		ArrayList<StampSaveInstance> stampSaveInstanceList = new ArrayList<StampSaveInstance>();
		for (StampObject stampObj : stampList) {
			if (stampObj.isVisible || stampObj.isPause) {
				StampSaveInstance saveInstance = new StampSaveInstance(stampObj);
				saveInstance.isManualEditFocusedStamp = layoutHolder.isManualMode() && (focusedStamp == stampObj);
				stampSaveInstanceList.add(0, saveInstance);
			}
		}
		outState.putSerializable(PARAM_CURRENT_STAMP_LIST, stampSaveInstanceList);
		outState.putSerializable(PARAM_SELECTED_STAMP_MAP, selectedStamp);
		outState.putSerializable(PARAM_PREV_STAMPINFO_LIST, prevStampInfoList);
		outState.putFloat(PARAM_PREV_X_DITANCE_FOR_ANI, prevXDistanceForAni);
		outState.putFloat(PARAM_PREV_Y_DITANCE_FOR_ANI, prevYDistanceForAni);
		outState.putFloat(PARAM_PREV_SCALE_FOR_ANI, prevScaleForAni);
		outState.putFloat(PARAM_PREV_DEGREES_FOR_ANI, prevDegreesForAni);
		outState.putInt(PARAM_CURRENT_DECO_TYPE, decoModel.getCurrentDecoType().ordinal());
	}

	/**
	 * Each saved stamp is rebuilt and sent through onAddStamp, which inserts at index 0, so the
	 * newest ends up first again and lastStampObj is the newest. Each one also pushes an
	 * UndoAddCommand. A flagged manual-edit stamp has the saved move, zoom and rotation reversed.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		ArrayList<StampSaveInstance> list = (ArrayList<StampSaveInstance>) savedInstanceState.getSerializable(PARAM_CURRENT_STAMP_LIST);
		if (list != null) {
			StampObject lastStampObj = null;
			lazyInit();
			for (StampSaveInstance stampSaveInstance : list) {
				lastStampObj = new StampObject.Builder(stampSaveInstance, parentLayout, transformHandler.stampHandler, new Point((int) stampSaveInstance.centerX, (int) stampSaveInstance.centerY))
						.screenSizeRatio(screenSizeRatio)
						.screenScaleMatrix(scaleUtil.getCurrentScaleMatrix())
						.setGeneratedTime(stampSaveInstance.generatedTime)
						.build(true, false, false);
				if (stampSaveInstance.isManualEditFocusedStamp) {
					final float prvXDistanceForAni = savedInstanceState.getFloat(PARAM_PREV_X_DITANCE_FOR_ANI, 0);
					final float prvYDistanceForAni = savedInstanceState.getFloat(PARAM_PREV_Y_DITANCE_FOR_ANI, 0);
					final float prvScaleForAni = savedInstanceState.getFloat(PARAM_PREV_SCALE_FOR_ANI, 1.0f);
					final float prvDegreesForAni = savedInstanceState.getFloat(PARAM_PREV_DEGREES_FOR_ANI, 0);

					lastStampObj.move(new PointF(-prvXDistanceForAni, -prvYDistanceForAni), false);
					lastStampObj.zoom(1 / prvScaleForAni);
					lastStampObj.rotate(-prvDegreesForAni, true);
				}
				onAddStamp(lastStampObj);
			}

			final int currentDecoTypeOrdinal = savedInstanceState.getInt(PARAM_CURRENT_DECO_TYPE, 0);
			// The ordinal indexes DecoType.values(), so it must be within the enum's range; 0 is
			// the default when the key is missing.
			final DecoType current = DecoType.values()[currentDecoTypeOrdinal];
			// Only a TEXT session whose newest stamp is text gets it focused again, without GNB
			// switching; every other case ends with no focus.
			if (current == DecoType.TEXT && lastStampObj != null && lastStampObj.type == DecoType.TEXT) {
				setFocusStamp(lastStampObj, false);
			}
			else {
				setFocusStamp(null);
			}

			final ArrayList<StampSaveInstance> prevInfoList = (ArrayList<StampSaveInstance>) savedInstanceState.getSerializable(PARAM_PREV_STAMPINFO_LIST);
			if (prevInfoList != null) {
				prevStampInfoList = prevInfoList;
			}

			if (stampSelectByActivityResult == false) {
				selectedStamp = (StampSaveInstance) savedInstanceState.getSerializable(PARAM_SELECTED_STAMP_MAP);
			}
		}
	}

	public Activity getOwner() {
		return owner;
	}

	public DecoModel getDecoModel() {
		return this.decoModel;
	}

	public ScreenScaleUtil getScaleUtil() {
		return scaleUtil;
	}

	public StampTransformHandler getOneFingerStampTransfomer() {
		return transformHandler;
	}

	public boolean incrementAndGetClearAllState() {
		return stampClearCounter.incrementAndGetClearAllState(stampList, deleteReservedList);
	}

	public void resetDeleteCount() {
		stampClearCounter.resetDeleteCount();
	}

	/**
	 * The clicked view is disabled until the dialog is answered or dismissed, which blocks a
	 * second dialog. Confirming resets the delete count and clears with an undo entry. Cancel
	 * deletes only the focused stamp, and only when deleteWhenCancelBtnClicked is true.
	 */
	public void clearAllStamp(final View v, final boolean deleteWhenCancelBtnClicked) {
		v.setClickable(false);

		final String nStatArea = decoModel.isLiveMode() ? AREA_CODE_LSP : decoModel.getCurrentDecoType().nStatAreaCode;
		DecoNStatHelper.sendEvent(decoModel, nStatArea, "clearallbutton");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// TEXT sessions use the text area code; otherwise live mode and photo mode each
				// have their own.
				final String areaCode = decoModel.getCurrentDecoType() == DecoType.TEXT ? StampController.AREA_CODE_TSC : decoModel.isLiveMode() ? StampController.AREA_CODE_LSC : StampController.AREA_CODE_SPC;

				if (which == DialogInterface.BUTTON_POSITIVE) {
					resetDeleteCount();
					DecoNStatHelper.sendEvent(decoModel, areaCode, "clearall");
					clearAllStamp(false);
				}
				else {
					DecoNStatHelper.sendEvent(decoModel, areaCode, "cancel");
					if (deleteWhenCancelBtnClicked) {
						onClickStampDeleteBtn();
					}
				}
				v.setClickable(true);
			}
		};
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				v.setClickable(true);
			}
		};

		String clearAllMessage = owner.getString(R.string.clear_all);
		AlertDialogHelper.showAlertDialog(owner, clearAllMessage, R.string.alert_common_cancel, R.string.alert_clear_all_positive, listener, dismissListener);
	}

	@Override
	public void onOrientationChanged(int orientation) {
		this.orientation = orientation;
	}

    public DecoLayoutHolder getLayoutHolder() {
        return layoutHolder;
    }

	public void setZindexBtnsEnabled(boolean enabled) {
		if (focusedStamp != null) {
			layerZindexController.setEnabled(enabled);
		}
	}

	/**
	 * Raises the views from the z-index controller, then the handler above them; nothing moves in
	 * text color change mode.
	 */
	private void bringToFrontStampViews() {
        if (!layoutHolder.isTextColorChangeMode()) {
            List<View> stampViews = layerZindexController.getZindexAdjustableViewList();
            for (View stampView : stampViews) {
                stampView.bringToFront();
            }

            if (focusedStamp != null) {
                transformHandler.stampHandler.bringToFront();
            }
        }
	}

	public boolean hasFocusedStamp() {
		return focusedStamp != null;
	}

	/**
	 * Only for STAMP type: the focused stamp is raised to the top while the detail layout is open
	 * and returned to its layer when it closes.
	 */
	public void onChangedDetailLayoutVisibility(boolean detailLayoutVisible) {
		if (decoModel.getCurrentDecoType() == DecoType.STAMP && focusedStamp != null) {
			if (detailLayoutVisible) {
				layerZindexController.adjustZIndexTopTemporarily(focusedStamp);
			}
			else {
				layerZindexController.restoreZIndex(focusedStamp);
			}
		}
	}

	public boolean isBeautyMode() {
		return beautyStamps != null;
	}

	/**
	 * Maps only the centre through the matrix and keeps the width and height. Example: a 40×20
	 * rect centred at (100, 50) under a translate of (10, 0) becomes a 40×20 rect centred at (110,
	 * 50).
	 */
	private static RectF getCenterConvertedRect(RectF src, Matrix matrix) {
		float[] xy = {src.centerX(), src.centerY()};
		matrix.mapPoints(xy);

		return new RectF(
				xy[0] - src.width() / 2,
				xy[1] - src.height() / 2,
				xy[0] + src.width() / 2,
				xy[1] + src.height() / 2
		);
	}

	/**
	 * Zoom comes from the target rect size over the drawable's intrinsic size; for example, a
	 * 120-wide rect and a 60-wide drawable give zoomLevelX 2.0. Ticks and the dashed rect are
	 * turned off, and the given handlers are used.
	 */
	private StampObject buildStampObjectForBeauty(String nStatItemCode, DecoType stampType, RectF stampRect, Drawable stampDrawable, boolean withLeftHandler, boolean withBottomHandler, boolean withDiagonalHandler) {
		Stamp stampItem = new Stamp(stampDrawable.getIntrinsicWidth(), stampDrawable.getIntrinsicHeight());
		StampSaveInstance info = new StampSaveInstance(stampItem);
		info.type = stampType;
		info.centerX = stampRect.centerX();
		info.centerY = stampRect.centerY();
		info.zoomLevelX = stampRect.width() / (float) stampDrawable.getIntrinsicWidth();
		info.zoomLevelY = stampRect.height() / (float) stampDrawable.getIntrinsicHeight();

		StampObject stampObject = new StampObject.Builder(info, parentLayout, transformHandler.stampHandler, new Point((int) info.centerX, (int) info.centerY))
				.screenSizeRatio(screenSizeRatio)
				.screenScaleMatrix(scaleUtil.getCurrentScaleMatrix())
				.build(false, false, false);
		stampObject.setUseHandlers(withLeftHandler, withBottomHandler, withDiagonalHandler);
		stampObject.setUseTick(false, false);
		stampObject.setDrawable(stampDrawable);
		stampObject.setDrawDashRect(false);
		stampObject.nStatItemCode = nStatItemCode;
		return stampObject;
	}

	/**
	 * Does nothing if beauty mode is already on. The order eye1, eye2, mouth, chin is fixed,
	 * because rotateStamp180IfNecessary and getBeautyStampRectF read by index.
	 */
	public void addBeautyStamp(RectF eye1RectF,
							   RectF eye2RectF,
							   RectF mouthRectF,
							   RectF chinRectF,
							   Drawable eye1Drawable,
							   Drawable eye2Drawable,
							   Drawable mouthDrawable,
							   Drawable chinDrawable,
							   Matrix convertMatrix
	) {
		if (!isBeautyMode()) {
			lazyInit();

			// 1. create 4 stampObject
			StampObject eye1Stamp = buildStampObjectForBeauty("lefteyedrag", DecoType.BEAUTY_FACE, getCenterConvertedRect(eye1RectF, convertMatrix), eye1Drawable, false, false, true);
			// Only the chin stamp is built without the diagonal handler.
			StampObject eye2Stamp = buildStampObjectForBeauty("righteyedrag", DecoType.BEAUTY_FACE, getCenterConvertedRect(eye2RectF, convertMatrix), eye2Drawable, false, false, true);
			StampObject mouthStamp = buildStampObjectForBeauty("mouthdrag", DecoType.BEAUTY_FACE, getCenterConvertedRect(mouthRectF, convertMatrix), mouthDrawable, false, false, true);
			StampObject chinStamp = buildStampObjectForBeauty("chindrag", DecoType.BEAUTY_FACE, getCenterConvertedRect(chinRectF, convertMatrix), chinDrawable, false, false, false);

			beautyStamps = new ArrayList<StampObject>(4);
			beautyStamps.add(eye1Stamp);
			beautyStamps.add(eye2Stamp);
			beautyStamps.add(mouthStamp);
			beautyStamps.add(chinStamp);

			// 2. link each of stampObject
			StampObject.OnRotateListener onRotateListener = new StampObject.OnRotateListener() {
				// Rotating any beauty stamp sets the same absolute angle on the other three, so
				// the set always turns together.
				@Override
				public void onRotate(StampObject stampObject, float angle) {
					for (StampObject otherStampObject : beautyStamps) {
						if (otherStampObject != stampObject) {
							otherStampObject.rotateAbs(angle, false);
						}
					}
				}
			};
			// Angle of the line from eye2 to eye1 plus 180 degrees, the direction from eye1 to
			// eye2. Example: eye1 (100,100) and eye2 (200,100) give atan2(0, -100) = 180, plus
			// 180, which is 360, a level pair.
			final float eye1ToEye2Degree = (float) (Math.atan2(eye1Stamp.getCenterY() - eye2Stamp.getCenterY(), eye1Stamp.getCenterX() - eye2Stamp.getCenterX()));
			final float eye1ToEye2Degrees = (float) Math.toDegrees(eye1ToEye2Degree) + 180;
			for (final StampObject stampObject : beautyStamps) {
				stampObject.rotateAbs(eye1ToEye2Degrees, false);
				stampObject.setOnRotateListener(onRotateListener);
			}

			// 3. if mouth is the above eyes, rotate 180 degree.
			rotateStamp180IfNecessary();

			// 4. update focused stamp
			setFocusStamp(eye2Stamp, false);
		}
	}


	/**
	 * index follows the beautyStamps order 0 to 3; the result is null outside beauty mode.
	 */
	public RectF getBeautyStampRectF(Matrix convertMatrix, int index) {
		return !isBeautyMode() ? null : getCenterConvertedRect(beautyStamps.get(index).getRect(), convertMatrix);
	}

	/**
	 * Setting beautyStamps to null is what ends beauty mode, so hit tests go back to stampList.
	 */
	public void removeBeautyStamp() {
		if (isBeautyMode()) {
			setFocusStamp(null, false);
			selectStamp(null, null, false);
			for (StampObject stampObj : beautyStamps) {
				stampObj.destroy();
			}
			beautyStamps = null;
		}
	}

	/**
	 * Smallest angle between two directions. Example: 350 and 10 give |340|, which is over 180, so
	 * 20 is returned.
	 */
	private static float getDegreesDiff(float degrees1, float degrees2) {
		float degreesDiff = Math.abs(degrees1 - degrees2);
		if (degreesDiff > 180f) {
			degreesDiff = 360f - degreesDiff;
		}
		return degreesDiff;
	}

	/**
	 * Compares the direction from the eye midpoint to the mouth, plus 270, with eye1's angle.
	 * Example: eyes at (100,100) and (200,100) with the mouth at (150,0) give -90 + 270 = 180,
	 * which differs from angle 0 by more than 90, so eye1 is turned 180 degrees. A mouth at
	 * (150,200) gives 360, no flip. beautyStamps must hold at least three stamps.
	 */
	private void rotateStamp180IfNecessary() {
		final StampObject eye1Stamp = beautyStamps.get(0);
		final StampObject eye2Stamp = beautyStamps.get(1);
		final StampObject mouthStamp = beautyStamps.get(2);

		// eye1을 회전시킬 것이다.

		final float eye1X = eye1Stamp.getCenterX();
		final float eye1Y = eye1Stamp.getCenterY();

		final float eye2X = eye2Stamp.getCenterX();
		final float eye2Y = eye2Stamp.getCenterY();

		final float eyeCenterX = (eye1X + eye2X) / 2f;
		final float eyeCenterY = (eye1Y + eye2Y) / 2f;

		final float mouthX = mouthStamp.getCenterX();
		final float mouthY = mouthStamp.getCenterY();

		final float eyeToMouthDegree = (float) Math.atan2(mouthY - eyeCenterY, mouthX - eyeCenterX);
		final float eyeToMouthDegrees = (float) Math.toDegrees(eyeToMouthDegree) + 270f;

		final float eye1Degrees = eye1Stamp.getAngle();
		if (getDegreesDiff(eyeToMouthDegrees, eye1Degrees) > 90f) {
			// 180도 회전을 한다.
			eye1Stamp.rotateAbs(180f + eye1Degrees);
		}
	}

	/**
	 * The area code follows the focused stamp through getStampNClickAreaCode.
	 */
	private void sendNClickEventByFocusedStamp(String area){
		DecoNStatHelper.sendEvent(decoModel, getStampNClickAreaCode(), area);
	}

	private void sendNClickEventByFocusedStamp(String area, String itemCode){
		DecoNStatHelper.sendEvent(decoModel, getStampNClickAreaCode(), area, itemCode);
	}

	/**
	 * Live mode always uses the live code. Otherwise the focused stamp's type wins over the
	 * current deco type, so events match the stamp being edited.
	 */
	private String getStampNClickAreaCode(){
		return decoModel.isLiveMode()
				? AREA_CODE_LSP
				: focusedStamp != null && focusedStamp.type != null
					? focusedStamp.type.nStatAreaCode
					: decoModel.getCurrentDecoType().nStatAreaCode;

	}

}
