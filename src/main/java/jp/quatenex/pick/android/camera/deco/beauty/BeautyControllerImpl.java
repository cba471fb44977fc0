/*
 * Runs the beauty retouching mode. It covers slider-driven automatic filters, touch tools, manual
 * face-area placement, and a color tab that is handed to ColorEffectController. UI actions become
 * CosmeticFilter.Operation values inside Snapshot objects; these go onto an undo history and,
 * through reserveFilter, to filterHandler as BeautyFilterRunnable jobs that render into
 * resultSafeBitmap and post a Message back to handler. The auto history is kept across tabs and
 * saved state, while a touch history exists only while a tool is open, and currentHistoryList says
 * which one undo acts on. init must supply the bitmaps before any job runs, and applyFilter
 * replays the auto history onto the final bitmap.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nhn.android.common.image.filter.CosmeticFilter;
import com.nhn.android.common.image.filter.TouchParams;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.common.preference.BeautyTooltipPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.common.util.PhotoSaveEventListener;
import jp.quatenex.pick.android.camera.common.widget.CheckableLinearLayout;
import jp.quatenex.pick.android.camera.common.widget.LevelSeekBar;
import jp.quatenex.pick.android.camera.common.widget.PopupSeekBar;
import jp.quatenex.pick.android.camera.common.widget.TolerantOnPopupSeekBarChangeListener;
import jp.quatenex.pick.android.camera.common.widget.TouchInterceptableLayout;
import jp.quatenex.pick.android.camera.deco.controller.BrushController;
import jp.quatenex.pick.android.camera.deco.controller.DecoZoomBtnController;
import jp.quatenex.pick.android.camera.deco.controller.FilterController;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandler;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandlerImpl;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.DecoGestureListener;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.live.controller.EndAnimationListener;
import jp.quatenex.pick.android.common.util.ArraysUtil;
import jp.quatenex.pick.android.common.widget.AutoFitTextView;
import jp.quatenex.pick.android.common.widget.StatusChangeDialog;
import jp.quatenex.pick.camera.R;

public class BeautyControllerImpl implements BeautyController {

    /**
     * Logger shared by this controller and its inner classes; every debug message in this file
     * goes through it.
     */
    public static final LogObject LOG = new LogObject("beauty");

    /**
     * Bundle keys under which onSaveInstanceState stores the two histories, the touch strength
     * array, the open touch tool, the modified flag and the face-detection flags;
     * onRestoreInstanceState must read back the same keys.
     */
    private static final String BUNDLE_KEY_HISTORY_FOR_AUTO = "beauty_key_history_auto";

    private static final String BUNDLE_KEY_HISTORY_FOR_TOUCH = "beauty_key_history_touch";

    private static final String BUNDLE_KEY_TOUCH_STRENGTH_ARRAY = "beauty_key_touch_strength_array";

    private static final String BUNDLE_KEY_TOUCH_OPERATION_TYPE = "beauty_key_touch_operation_type";

    private static final String BUNDLE_KEY_IS_MODIFIED = "beauty_key_modified";

    private static final String BUNDLE_KEY_HAS_FACE_AREA_SETTING_STARTED = "beauty_key_face_setting_started";

    private static final String BUNDLE_KEY_IS_FACE_RECOGNITION_SUCCEED = "beauty_key_face_recognition_succeed";

    /**
     * Command codes carried by BeautyFilterRunnable to the filter worker and echoed back as
     * Message.what, so handleProcessResult can react to each. The worker's switch and the
     * handler's switch keep one case per code and must stay in step.
     */
    private static final int COMMAND_INITIALIZE_AND_FACE_DETECTION = 1;

    private static final int COMMAND_PROCESS_AUTO_OPERATION = 2;

    private static final int COMMAND_PROCESS_TOUCH_OPERATION = 3;

    private static final int COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE = 4;

    private static final int COMMAND_END_TOUCH_OPERATION_WITH_SAVE = 5;

    private static final int COMMAND_EXIT = 6;

    /**
     * URIs that tag the SafeBitmap objects: the base image loaded from a saved file, and the
     * working copy that every filter job renders into.
     */
    private static final String BASE_BITMAP_URI = "BeautyController.base";

    private static final String RESULT_BITMAP_URI = "BeautyController.result";

    /**
     * Centre position of a balance seek bar whose range is 0..100; progress minus this value is
     * the signed left/right shift, so 50 means even and 30 means 20 toward the left.
     */
    private static final int AUTO_TYPE_BALANCE_MID = 50;

    /**
     * Area codes passed to sendNStat for the undo bar in auto mode, the undo bar in touch mode,
     * the face-detection outcome and the reset confirmation dialog.
     */
    private static final String AREA_CODE_MAIN_UNDO = "bty_und";

    private static final String AREA_CODE_TOUCH_UNDO = "bty_tsu";

    private static final String AREA_CODE_FACE_RECOGNITION_RESULT = "bty_frr";

    private static final String AREA_CODE_UNDO_RESET = "bty_rst";
	
	/**
	 * Number of consecutive plain undo taps before the undo-all button appears; showUndoAllButton
	 * counts down from this value.
	 */
	private static final int UNDO_ALL_SHOW_COUNT_START = 5;

    private final Activity owner;

    private final ColorEffectController colorEffectController;
    
    private final FilterHandler filterHandler;

	private final StampController stampController;

	private final FrameController frameController;
	
	private final BrushController brushController;

	private final OnStateChangedListener onStateChangedListener;

	private final DecoModel decoModel;

	private final DecoListener decoListener;

    private final BeautyTooltipController tooltipController;

    private final FaceAreaStampManager faceStampManager;

    private final CosmeticFilterHelper cosmeticFilter;

    /**
     * Countdown for the undo-all button, which is visible only while this value is 0.
     */
    private int undoAllShowCountLeft = UNDO_ALL_SHOW_COUNT_START;

    /**
     * Tab last passed to onActivated. The bottom menu bar helpers read its decoType, so it must be
     * non-null before they run.
     */
    private BeautyType selectedBeautyType;

    /**
     * True after automatic detection returns 0 or after the user confirms a manual face area. It
     * drives the success and fail layouts and decides whether onFlip resyncs the sliders.
     */
    private boolean isFaceRecognitionSucceed;

    /**
     * True while the shared bottom bar serves face-area setting; it routes the back key and picks
     * the event area code in sendNStat.
     */
    private boolean isFaceAreaBottomMenuBarShown;

    /**
     * Set once detection succeeds or manual face-area setting opens. While it is false, activating
     * a face-dependent tab opens the manual setting by itself.
     */
    private boolean hasFaceAreaSettingStarted;

    /**
     * Guards init so the bitmaps and the initial filter job are set up once; releaseBitmaps clears
     * it so a later init starts again.
     */
    private boolean inited;

    /**
     * Unsaved-change flag. Auto-operation jobs, committed touch operations and a fresh history in
     * init set it; saveState clears it; isDecoChanged reports it together with the color
     * controller's flag.
     */
    private boolean isModified;

    /**
     * Cumulative auto operation for the present state. Each slider change copies it and alters one
     * filter type, so the newest auto snapshot alone holds every auto setting on its base image.
     */
    private CosmeticFilter.Operation currentOperation;

    /**
     * Number of the base image that the auto operation applies to. 0 stands for the original
     * bitmap; higher numbers are bitmaps saved under Snapshot.getBaseFileName by a committed touch
     * operation.
     */
    private int currentBaseFileNum;

    /**
     * Reusable matrix passed to getCurrentImageViewMatrix, so touch handling does not allocate a
     * new one per event.
     */
    private Matrix currentImageViewMatrix = new Matrix();

    /**
     * Photo received in init and held with an extra reference taken by increase. It is the base
     * image when the base number is 0 and the source of the original-view overlay.
     */
    private SafeBitmap originalSafeBitmap;

    /**
     * Editable copy of the photo. Processing jobs render into it and then hand it to the color
     * controller.
     */
    private SafeBitmap resultSafeBitmap;

    private ScreenScaleUtil scaleUtil;

    private DecoGestureListener gestureListener;

    private TouchInterceptableLayout gestureListenerView;

    private DecoZoomBtnController zoomBtnController;

    private ImageView photoView;

    private View overlayLayout;

    private View decoMenuLayout;

    private Dialog progressDialog;

    private View undoRedoProgressLayout;

    private View undoRedoLayout;

    private View progressLayout;

    private View undoAllButton;

    private View undoButton;

    private View redoButton;

    private View gnbLayout;

    private View bottomMenubarLayout;

    private View bottomMenubarTouchSeekBarLayout;

    private View touchStrengthLayout;

    private View bottomMenuBarCancelButton;

    private View bottomMenuBarOkButton;

    private View[] tabViews;

    private ImageView originalImageView;

    private View originalToggleBtn;

    private View decoOverlayBtnLayout;
    
    private ImageView setFaceAreaButton;

    private Animation originalToggleBtnContentAnimation;

    private View faceSlimmingDetailOverlay;

    private View faceSlimmingDetailOverlayClose;

    private CheckableLinearLayout faceSlimmingDetailSmall;

    private CheckableLinearLayout faceSlimmingDetailBig;

    /**
     * How many touch params the worker has already applied in the current touch operation, so
     * processFilter can hand CosmeticFilter only the new ones. Only BeautyFilterRunnable reads and
     * writes it.
     */
    private int processedTouchParamsLength;

    /**
     * Undo history of touch strokes. It exists only between initUndoForTouchType and
     * endTouchOperationUI, or after a saved touch state is restored.
     */
    private TouchParamsList historyListForTouchType;

    /**
     * Undo history of auto snapshots. The first init creates it or the bundle restores it, and
     * applyFilter replays it.
     */
    private Snapshot.SnapshotList historyListForAutoType;

    /**
     * History that the undo, redo and undo-all buttons act on: the touch history during a touch
     * operation, the auto history otherwise.
     */
    private HistoryList<?> currentHistoryList;

    /**
     * False until the first touch job of the current operation is queued. That first job carries
     * arg 1 so the worker rebases on the current result, and a cancel while this is still false
     * needs no worker job.
     */
    private boolean hasTouchOperationStarted;

    private TouchOperationView touchOperationView;

    /**
     * Touch tool in use, or null outside touch mode; isInTouchOperation tests only this field.
     */
    private TouchOperationUIType currentTouchOperationUIType;

    /**
     * Strength remembered per radius level for the current tool, indexed by radius bar progress
     * 0..4; for example, moving back to level 2 restores the strength last set at level 2.
     */
    private int[] currentTouchStrengthArray;

    /**
     * Radius in pixels for each radius level, converted from the tool's dip values in
     * startTouchOperation.
     */
    private int[] currentTouchRadiusArray;

    /**
     * True while the shared bottom bar serves a touch tool; onBackPressed checks it first.
     */
    private boolean isTouchOperationBottomMenuBarShown;

    private LevelSeekBar touchRadiusSeekBar;

    private SeekBar touchStrengthSeekBar;

    private View touchMoveButton;

    private AutoFitTextView touchMenuBarNameText;

    private ImageView touchMenuBarNameTextIcon;

    private View touchMenuBarNameTextLayout;
    
    private TouchBeautyPreviewMinimap previewMinimap;

    /**
     * Running count used by the blink rule. Each committed touch operation adds the number of auto
     * sliders above zero, plus one.
     */
    private int totalFilterAppliedCount;

    /**
     * Level and balance bars for each auto filter type, filled by initAutoType and iterated by
     * updateSeekBars and getCurrentFilterAppliedCount.
     */
    private final HashMap<AutoOperationUIType, AutoOperationTypeHolder> autoOperationTypeHolders = new HashMap<AutoOperationUIType, AutoOperationTypeHolder>();

    public BeautyControllerImpl(Activity owner, FilterHandler filterHandler,
            FilterController filterController, StampController stampController,
            FrameController frameController, BrushController brushController, OnStateChangedListener onStateChangedListener,
			DecoModel decoModel, DecoListener decoListener) {
    	// Views must be inflated from their stubs before initViews looks them up, and
    	// FaceAreaStampManager needs stampController, so these steps run in this order.
    	LOG.debug("Controller Init");
    	
        this.owner = owner;
        
        inflateViews();
        
        // When filterHandler runs its exit listener, the filter's native state is released and
        // COMMAND_EXIT is posted, so releaseBitmaps runs on the handler's thread.
        filterHandler.setExitListener(new Runnable() {
			
			@Override
			public void run() {
				LOG.debug("Filter Thread exit1 " + originalSafeBitmap + ", " + resultSafeBitmap);
				cosmeticFilter.release();
		
				Message.obtain(handler, COMMAND_EXIT, 1, 0, null).sendToTarget();
			}
		});
        
        this.filterHandler = filterHandler;
        this.stampController = stampController;
        this.frameController = frameController;
        this.brushController = brushController;
        this.onStateChangedListener = onStateChangedListener;
        this.decoModel = decoModel;
        this.decoListener = decoListener;
        colorEffectController = new ColorEffectController(owner, filterHandler, filterController);
        tooltipController = new BeautyTooltipController(owner, this);
        initViews();
        faceStampManager = new FaceAreaStampManager(owner, stampController);
        cosmeticFilter = new CosmeticFilterHelper();
        // Counts this photo toward the tooltip preference's image tally, once per controller
        // instance.
        BeautyTooltipPreferenceAsyncImpl.instance().increaseDecoImageCount();
    }

    private View findViewById(int id) {
        return owner.findViewById(id);
    }

    private void inflateViews() {
        ViewStub overlayLayoutStub = (ViewStub) owner.findViewById(R.id.beauty_overlay_layout_stub);
        overlayLayoutStub.inflate();

        View imageParentView = findViewById(R.id.picture_image_parent);
        ViewStub originalImgLayoutStub = (ViewStub) owner
                .findViewById(R.id.beauty_original_img_layout_stub);
        originalImgLayoutStub.inflate();
        // The original-image layout takes the photo parent's layout params, so the unretouched
        // overlay covers exactly the same area as the edited photo.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageParentView
                .getLayoutParams();
        View originalImageLayout = findViewById(R.id.beauty_original_img_layout_inflated_id);
        originalImageLayout.setLayoutParams(lp);

        ViewStub menubarStub = (ViewStub) owner.findViewById(R.id.beauty_bottom_menubar_stub);
        menubarStub.inflate();
    }

    private void initViews() {
    	gestureListenerView = (TouchInterceptableLayout) findViewById(R.id.deco_main_layout);
    	
        photoView = (ImageView) findViewById(R.id.picture_image);

        overlayLayout = findViewById(R.id.beauty_overlay_layout_inflated_id);
        
        decoMenuLayout = findViewById(R.id.deco_detail_menu_layout);

        touchOperationView = (TouchOperationView) findViewById(R.id.beauty_drawable_view);
        
        previewMinimap = (TouchBeautyPreviewMinimap) findViewById(R.id.beauty_preview_minimap);

        // One tab view per BeautyType, indexed by ordinal, so getBeautyTypeView is a direct array
        // lookup.
        tabViews = new View[BeautyType.values().length];

        for (BeautyType type : BeautyType.values()) {
        	// Each type's bottom UI is inflated first, so its tab view can be found by id just
        	// after.
        	DecoUIChanger.inflateBottomUI(owner, type.decoType);

            View v = findViewById(type.viewId);
            v.setVisibility(View.GONE);
            tabViews[type.ordinal()] = v;

            // Only tabs that contain a face-detection fail layout have this button; for the others
            // the lookup yields null and no listener is set.
            View setFaceAreaButtonInFailLayout = v
                    .findViewById(R.id.beauty_face_detection_set_face_area_fail_button);
            if (setFaceAreaButtonInFailLayout != null) {
                setFaceAreaButtonInFailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	sendNStat("facefailsetbutton");
                        startFaceAreaSetting();
                    }
                });
            }
        }

        originalImageView = (ImageView) findViewById(R.id.beauty_original_image_view);
        originalToggleBtn = findViewById(R.id.beauty_original_toggle_btn);
        // Shows the unretouched photo while the button is held and fades it out on release or
        // cancel. Returning false leaves the event to the button's own handling.
        originalToggleBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing stops any blink that blinkOriginalToggleButtonIfNecessary started.
					blinkOriginalToggleButtonIfNecessary(false);
                    tooltipController.showTooltipForOriginalPhotoView();
                    showOriginalView(true, 200);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					showOriginalView(false, 200);
					break;
				}
				return false;
			}
		});
        // One-shot blink animation; blinkOriginalToggleButtonIfNecessary sets this to null after
        // its first use.
        originalToggleBtnContentAnimation = AnimationUtils.loadAnimation(owner,
                R.anim.beauty_blink_btn);
        decoOverlayBtnLayout = findViewById(R.id.deco_overlay_btn_layout);

        initBottomMenubarLayout();
        initUndoRedoProgressView();
        initAutoOperationView();
        initTouchOperationView();
        initFaceSlimmingDetailView();
    }

    private void initUndoRedoProgressView() {
        undoRedoProgressLayout = findViewById(R.id.beauty_undo_redo_progress_layout);
        progressLayout = findViewById(R.id.beauty_progress);
        progressLayout.setVisibility(View.INVISIBLE);
        undoRedoLayout = findViewById(R.id.beauty_undo_redo_btn_layout);
        undoAllButton = findViewById(R.id.beauty_undo_all);
        undoButton = findViewById(R.id.beauty_undo);
        redoButton = findViewById(R.id.beauty_redo);

        undoAllButton.setVisibility(View.GONE);
        // The reset only happens on the dialog's positive button, and either choice is reported
        // under the reset area code.
        undoAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendNStatForUndo("resetbutton");
                CustomAlertDialog.show(owner, R.string.beauty_popup_message_undo_all,
                        R.string.beauty_popup_button_undo_all, R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    sendNStat(AREA_CODE_UNDO_RESET, "resetokbutton");
                                    moveHistoryPositionToFirst();
                                } else {
                                	sendNStat(AREA_CODE_UNDO_RESET, "resetnobutton");
                                }
                            }
                        }, null);
            }
        });
        // Each plain undo counts down the undo-all counter, so five undos in a row reveal the
        // undo-all button.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendNStatForUndo("undobutton");
                moveHistoryPosition(-1);
                showUndoAllButton(true, false);
            }
        });
        // A long press reveals the undo-all button at once and consumes the click.
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	sendNStatForUndo("undolongpress");
                showUndoAllButton(true, true);
                return true;
            }
        });
        // Redo resets the undo-all counter and hides the button.
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendNStatForUndo("redobutton");
                moveHistoryPosition(1);
                showUndoAllButton(false, true);
            }
        });
    }

    private void initAutoOperationView() {
        // Creates a holder and slider listeners for every auto type.
        for (AutoOperationUIType uiType : AutoOperationUIType.values()) {
            initAutoType(uiType);
        }
        
        setFaceAreaButton = (ImageView) findViewById(R.id.beauty_set_face_area_button);
        setFaceAreaButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendNStat("facesetbutton");
		        startFaceAreaSetting();
			}
		});
    }

    private void initTouchMenuBarName() {
        touchMenuBarNameText = (AutoFitTextView) findViewById(R.id.beauty_touch_menubar_name);
        touchMenuBarNameTextIcon = (ImageView) findViewById(R.id.beauty_touch_menubar_name_icon);
        touchMenuBarNameTextLayout = findViewById(R.id.beauty_touch_menubar_name_layout);

        // Width left for the tool name between the two menu bar buttons: screen width minus two
        // button widths, two paddings, two text paddings, the text-to-icon gap and the icon width.
        // For example, 1080 − 2×150 − 2×10 − 2×8 − 6 − 40 = 698 px.
        int maxWidth = owner.getResources().getDisplayMetrics().widthPixels
                - owner.getResources().getDimensionPixelSize(R.dimen.beauty_bottom_menubar_button_width)
                * 2
                - owner.getResources().getDimensionPixelSize(
                        R.dimen.beauty_bottom_menubar_padding)
                * 2
                - owner.getResources().getDimensionPixelSize(
                        R.dimen.beauty_bottom_menubar_text_padding)
                * 2
                - owner.getResources()
                        .getDimensionPixelSize(R.dimen.beauty_bottom_menubar_text_icon_space)
                - touchMenuBarNameTextIcon.getDrawable().getIntrinsicWidth();
        touchMenuBarNameText.setMaxWidth(maxWidth);
    }

    private void initTouchOperationView() {
        bottomMenubarTouchSeekBarLayout = findViewById(R.id.beauty_bottom_menubar_touch_seekbar_layout);

        initTouchType(TouchOperationUIType.TOUCH_SLIMMING, R.id.beauty_touch_slimming);
        initTouchType(TouchOperationUIType.TOUCH_VOLUMIZE, R.id.beauty_touch_magnify);
        initTouchType(TouchOperationUIType.TOUCH_NOSE_MINIFY, R.id.beauty_touch_shrink);
        initTouchType(TouchOperationUIType.TOUCH_ENLARGE_EYE, R.id.beauty_touch_magnify_eyes);
        initTouchType(TouchOperationUIType.TOUCH_BLEMISH, R.id.beauty_touch_smoothing);
        initTouchType(TouchOperationUIType.TOUCH_DARK_CIRCLE, R.id.beauty_touch_dark_circle);

        initTouchMenuBarName();

        touchRadiusSeekBar = (LevelSeekBar) findViewById(R.id.beauty_touch_radius_seekbar);
        // Five radius levels, 0..4, each an index into currentTouchRadiusArray and
        // currentTouchStrengthArray, so every tool's arrays need at least five entries.
        touchRadiusSeekBar.setMax(4);

        touchStrengthLayout = findViewById(R.id.beauty_touch_strength_layout);

        touchStrengthSeekBar = (SeekBar) findViewById(R.id.beauty_touch_strength_seekbar);
        // Strength runs 0..100 and is divided by this max when drawn, so 60 becomes 0.6.
        touchStrengthSeekBar.setMax(100);

        touchMoveButton = findViewById(R.id.beauty_touch_move_btn);
        touchMoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendNStat("movebutton");
                // Toggles pan mode. The button's selected state is what the touch listener checks
                // before painting.
                setTouchMoveMode(!v.isSelected());
            }
        });
        touchMoveButton.setVisibility(View.GONE);
    }

    private void initFaceSlimmingDetailView() {
        faceSlimmingDetailOverlay = findViewById(R.id.beauty_face_slimming_detail_overlay);
        faceSlimmingDetailOverlay.setVisibility(View.GONE);
        faceSlimmingDetailOverlay.setClickable(true);

        faceSlimmingDetailOverlayClose = findViewById(R.id.beauty_face_slimming_detail_overlay_close_btn);
        faceSlimmingDetailOverlayClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendNStat("checkbutton");
                hideFaceSlimmingDetail(true);
            }
        });

        faceSlimmingDetailSmall = (CheckableLinearLayout) findViewById(R.id.beauty_face_slimming_detail_small);
        // The small row only displays the chosen parts; the user edits them in the big overlay and
        // they are copied back.
        faceSlimmingDetailSmall.setCheckableFromUser(false);
        // The default parts FACE and CHIN are set only on a fresh start, so a restored selection
        // is not overwritten.
        if (!faceSlimmingDetailSmall.isRestoreInstanceStateCalled()) {
            faceSlimmingDetailSmall.setChecked(FaceSlimmingDetail.FACE.ordinal(), true);
            faceSlimmingDetailSmall.setChecked(FaceSlimmingDetail.CHIN.ordinal(), true);
        }
        faceSlimmingDetailSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendNStat("facialpartsbutton");
                // Opening the overlay first copies the current choice into it, so editing starts
                // from what is applied.
                if (faceSlimmingDetailOverlay.getVisibility() != View.VISIBLE) {
                    faceSlimmingDetailBig.copyFrom(faceSlimmingDetailSmall);
                    showFaceSlimmingDetailOverlay(true, true);
                } else {
                    showFaceSlimmingDetailOverlay(false, true);
                }
            }
        });

        faceSlimmingDetailBig = (CheckableLinearLayout) findViewById(R.id.beauty_face_slimming_detail_big);
        // Children of the big layout are tagged by enum ordinal, so their order must follow
        // FaceSlimmingDetail's declaration order.
        for (FaceSlimmingDetail fsd : FaceSlimmingDetail.values()) {
            View child = faceSlimmingDetailBig.getChildAt(fsd.ordinal());
            child.setTag(fsd);
        }

        faceSlimmingDetailBig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FaceSlimmingDetail fsd = (FaceSlimmingDetail) buttonView.getTag();
                LOG.debug("face slimming " + isChecked + " " + fsd);
                
                // NSTAT - 얼굴 부위 자세히 세팅 뷰에서 클릭한 얼굴 부위
                if (faceSlimmingDetailOverlay.getVisibility() == View.VISIBLE) {
                	sendNStat(fsd.nStatItemCode);
                }
                // The close button is selected only while the overlay's choice differs from the
                // applied one; hideFaceSlimmingDetail uses this as its changed flag.
                faceSlimmingDetailOverlayClose.setSelected(!faceSlimmingDetailBig
                        .isSame(faceSlimmingDetailSmall));
            }
        });
    }

    /**
     * Closes the face-part overlay and, if the choice changed, copies it into the small row. It
     * returns false without closing when no part is checked, which the slider listener uses to
     * cancel a drag. With reserveFilter true and face slimming already applied, the FACE_SMALL
     * operation is rebuilt with the new parts and recorded as an undo step.
     */
    private boolean hideFaceSlimmingDetail(boolean reserveFilter) {
        LOG.debug("face slimming detail changed " + faceSlimmingDetailOverlayClose.isSelected()
                + ", count=" + faceSlimmingDetailBig.getCheckedCount());

        if (faceSlimmingDetailOverlayClose.isSelected()) {
            if (faceSlimmingDetailBig.getCheckedCount() == 0) {
                CustomAlertDialog.show(owner, R.string.beauty_choose_areas_to_slim,
                        R.string.button_confirm, null, null);
                return false;
            }
            showFaceSlimmingDetailOverlay(false, true);
            faceSlimmingDetailSmall.copyFrom(faceSlimmingDetailBig);

            if (reserveFilter
			        && autoOperationTypeHolders.get(AutoOperationUIType.FACE_SMALL).isApplied()) {
                Snapshot snapshot = applyAutoOperationLevelAndBalance(AutoOperationUIType.FACE_SMALL);
                addUndoForAutoType(snapshot);
            }
        } else {
            showFaceSlimmingDetailOverlay(false, true);
        }
        
        return true;
    }

    private void initBottomMenubarLayout() {
        gnbLayout = findViewById(R.id.menubar_layout);
        bottomMenubarLayout = findViewById(R.id.beauty_bottom_menubar_inflated_id);
        bottomMenubarLayout.setVisibility(View.GONE);
        bottomMenuBarCancelButton = findViewById(R.id.beauty_bottom_menubar_cancel_btn);
        bottomMenuBarOkButton = findViewById(R.id.beauty_bottom_menubar_ok_btn);
    }
    
    /**
     * Turns one auto type's slider positions into left and right levels, merges them into a copy
     * of currentOperation, makes the copy current and queues the job. The returned snapshot is not
     * yet in the history; callers add it. Example: level 30 with the balance bar at 40 gives
     * balance −10, so left 40 and right 30.
     */
    private Snapshot applyAutoOperationLevelAndBalance(AutoOperationUIType uiType) {
        AutoOperationTypeHolder holder = autoOperationTypeHolders.get(uiType);
        int lLevel = holder.levelSeekBar.getProgress();
        int rLevel = holder.levelSeekBar.getProgress();

        int balance = 0;
        if (holder.balanceSeekBar != null) {
            balance = holder.balanceSeekBar.getProgress() - AUTO_TYPE_BALANCE_MID;
            // A negative balance raises the left level by its size and a positive one raises the
            // right level; the other side keeps the base level. For example, the bar at 70 with
            // level 30 gives left 30 and right 50.
            if (balance < 0) {
                lLevel -= balance;
            } else {
                rLevel += balance;
            }

            // With the photo flipped, the left and right levels swap.
            if (decoModel.isFlipped()) {
                int tempLevel = lLevel;
                lLevel = rLevel;
                rLevel = tempLevel;
            }
        }

        LOG.debug("applyAutoOperationLevelAndBalance type=" + uiType + " level="
                + holder.levelSeekBar.getProgress() + ", balance=" + balance + ", l=" + lLevel
                + ", r=" + rLevel);

        // Copying currentOperation keeps every other type's levels, so each snapshot holds the
        // whole auto state.
        CosmeticFilter.Operation operation = new CosmeticFilter.Operation(currentOperation).set(
                uiType.filterType, lLevel, rLevel);
        Snapshot snapshot = new Snapshot(currentBaseFileNum, operation, null);

        // Face slimming also drives each face part: checked parts get the same left and right
        // levels and unchecked parts get 0. The chosen parts are stored on the snapshot so undo
        // can restore the checkboxes.
        if (uiType == AutoOperationUIType.FACE_SMALL) {
            for (FaceSlimmingDetail fsd : FaceSlimmingDetail.values()) {
                if (faceSlimmingDetailSmall.isChecked(fsd.ordinal())) {
                    operation.set(fsd.type, lLevel, rLevel);
                } else {
                    operation.set(fsd.type, 0, 0);
                }
            }
            snapshot.setFaceSlimmingDetail(faceSlimmingDetailSmall.getCheckedArray());
        }

        currentOperation = operation;
        reserveFilter(snapshot);
        return snapshot;
    }

    /**
     * Builds the bitmap-to-screen transform of the photo into the given matrix, resetting it
     * first. The chain is the view's image matrix, then rotation about the view centre, then the
     * rotation fit scale (mirrored when flipped), then the screen zoom. Because preConcat is used,
     * a point passes through these in the reverse of the call order.
     */
    private Matrix getCurrentImageViewMatrix(Matrix matrix) {
        float centerX = photoView.getWidth() / 2.0f;
        float centerY = photoView.getHeight() / 2.0f;

        float scaleByRotation = decoModel.getScaleByRotation(decoModel.getRotatedDegrees());

        matrix.reset();
        matrix.preConcat(scaleUtil.getCurrentScaleMatrix());
        matrix.preScale(decoModel.isFlipped() ? -scaleByRotation : scaleByRotation, scaleByRotation,
                centerX, centerY);
        matrix.preRotate(decoModel.getRotatedDegrees(), centerX, centerY);
        matrix.preConcat(photoView.getImageMatrix());

        return matrix;
    }

    private void showOriginalView(boolean visible, int fadeDuration) {
        if (visible) {
            originalImageView.setImageBitmap(originalSafeBitmap.getBitmap());
            // Uses the edited photo's current transform, so the original lies exactly over it at
            // the same zoom, rotation and flip.
            originalImageView.setImageMatrix(getCurrentImageViewMatrix(currentImageViewMatrix));
            AlphaAnimationHelper.show(originalImageView, true, true, fadeDuration);

            sendNStat("originalbutton");
        } else {
            AlphaAnimationHelper.show(originalImageView, false, true, fadeDuration);
        }
    }

    /**
     * Counts auto types whose level bar is above zero; an off-centre balance alone does not count.
     */
    private int getCurrentFilterAppliedCount() {
        int appliedCount = 0;
        for (AutoOperationTypeHolder holder : autoOperationTypeHolders.values()) {
            SeekBar levelSeekBar = holder.levelSeekBar;
            if (levelSeekBar != null && levelSeekBar.getProgress() > 0) {
                appliedCount++;
            }
        }

        return appliedCount;
    }

    /**
     * With blink true, starts the one-shot blink once totalFilterAppliedCount plus the sliders
     * above zero reach 5 (for example, 2 committed plus 3 active). It then drops the animation so
     * the blink never repeats. With blink false, it stops any running blink.
     */
    private void blinkOriginalToggleButtonIfNecessary(boolean blink) {
    	LOG.debug("appliedCount blink " + blink + ", " + originalToggleBtnContentAnimation + " " + totalFilterAppliedCount);
        if (blink) {
            if (originalToggleBtnContentAnimation != null) {
                int appliedCount = getCurrentFilterAppliedCount();
                if (totalFilterAppliedCount + appliedCount >= 5) {
                    originalToggleBtn.clearAnimation();
                    originalToggleBtn.startAnimation(originalToggleBtnContentAnimation);
                    originalToggleBtnContentAnimation = null;
                }
            }
        } else {
            originalToggleBtn.clearAnimation();
            originalToggleBtn.setAnimation(null);
        }
    }

    private void initAutoType(AutoOperationUIType uiType) {
        PopupSeekBar levelSeekBar = (PopupSeekBar) findViewById(uiType.levelSeekBarViewId);
        PopupSeekBar balanceSeekBar = null;
        // A balance bar exists only when the type declares a positive view id.
        if (uiType.balanceSeekBarViewId > 0) {
            balanceSeekBar = (PopupSeekBar) findViewById(uiType.balanceSeekBarViewId);
        }

        autoOperationTypeHolders.put(uiType, new AutoOperationTypeHolder(levelSeekBar, balanceSeekBar));

        // The tag lets the shared listeners find the type from the seek bar alone.
        levelSeekBar.setTag(uiType);
        levelSeekBar.setMax(uiType.filterType.max);

        TolerantOnPopupSeekBarChangeListener levelListener = new AutoTypeSeekBarChangeListener(uiType.levelNStatItemCode) {
            @Override
            public void onUpdateView(View v, SeekBar seekBar) {
                AutoOperationUIType uiType = (AutoOperationUIType) seekBar.getTag();

                TextView tv = (TextView) v;
                String filterName = v.getResources().getString(uiType.stringId);
                // The popup shows the level as a percentage of the type's max; 30 out of 60 shows
                // 50%.
                int percent = seekBar.getProgress() * 100 / seekBar.getMax();
                tv.setText(filterName + " " + percent + "%");
            }
        };
        levelSeekBar.setOnSeekBarChangeListener(levelListener);

        if (balanceSeekBar != null) {
            balanceSeekBar.setTag(uiType);
            balanceSeekBar.setMax(100);
            // Starts centred, which isApplied treats as no balance.
            balanceSeekBar.setProgress(50);
            TolerantOnPopupSeekBarChangeListener balanceListener = new AutoTypeSeekBarChangeListener(uiType.balanceNStatItemCode) {
                @Override
                public void onUpdateView(View v, SeekBar seekBar) {
                    TextView tv = (TextView) v;
                    String text;
                    int progress = seekBar.getProgress();
                    // Balance popup text: 50 shows 0%, 35 shows the left label with 15%, and 80
                    // shows the right label with 30%.
                    if (progress == AUTO_TYPE_BALANCE_MID) {
                        text = "0%";
                    } else {
                        int textResId = progress < AUTO_TYPE_BALANCE_MID ? R.string.beauty_balance_left : R.string.beauty_balance_right;
                        text = v.getResources().getString(textResId) + " "
                                + Math.abs(AUTO_TYPE_BALANCE_MID - progress) + "%";
                    }

                    tv.setText(text);
                }
            };
            balanceListener.setSnapping(50, 5);
            balanceSeekBar.setOnSeekBarChangeListener(balanceListener);
        }
    }

    /**
     * Inverse of applyAutoOperationLevelAndBalance. It sets each level bar to the lower of the two
     * side levels and the balance bar to 50 plus right minus left. Example: left 40 and right 30
     * give level 30 and balance 40, the same positions that produced them.
     */
    private void updateSeekBars(CosmeticFilter.Operation operation) {
        for (AutoOperationUIType uiType : autoOperationTypeHolders.keySet()) {
            AutoOperationTypeHolder holder = autoOperationTypeHolders.get(uiType);
            SeekBar levelSeekBar = holder.levelSeekBar;
            if (levelSeekBar != null) {
                int lLevel = operation.getLLevels(uiType.filterType);
                int rLevel = operation.getRLevels(uiType.filterType);

                // Face slimming's levels may be held only in the part types, so the highest part
                // level on each side becomes the slider value.
                if (uiType == AutoOperationUIType.FACE_SMALL) {
                    for (FaceSlimmingDetail fsd : FaceSlimmingDetail.values()) {
                        int lLevel2 = operation.getLLevels(fsd.type);
                        int rLevel2 = operation.getRLevels(fsd.type);
                        if (lLevel2 > lLevel) {
                            lLevel = lLevel2;
                        }
                        if (rLevel2 > rLevel) {
                            rLevel = rLevel2;
                        }
                    }
                }

                // Same swap as when a flipped operation was built, so the bars show screen sides.
                if (decoModel.isFlipped()) {
                    int tempLevel = lLevel;
                    lLevel = rLevel;
                    rLevel = tempLevel;
                }

                int level = Math.min(lLevel, rLevel);
                levelSeekBar.setProgress(level);

                SeekBar balanceSeekBar = holder.balanceSeekBar;
                if (balanceSeekBar != null) {
                    int balance = (rLevel - lLevel) + AUTO_TYPE_BALANCE_MID;
                    balanceSeekBar.setProgress(balance);
                }
            }
        }
    }

    private void initTouchType(TouchOperationUIType uiType, int resId) {
        View button = findViewById(resId);
        // The tag lets the single touchOperationClickListener tell the tool buttons apart.
        button.setTag(uiType);
        button.setOnClickListener(touchOperationClickListener);
    }

    /**
     * All touch tool buttons share this listener; each press opens a fresh touch operation with
     * the tool's default radius and strength.
     */
    private final View.OnClickListener touchOperationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TouchOperationUIType type = (TouchOperationUIType) v.getTag();
            LOG.debug("Touch " + type);

            // NSTAT - 빠른 편집->피부/얼굴 터치 필터 선택 클릭 카운트
            sendNStat(type.nStatItemCode);

            startTouchOperation(type, true);
        }
    };

    /**
     * When the user changes the radius, the strength stored for the new level is loaded into the
     * strength bar and the circle is redrawn; programmatic changes are ignored.
     */
    private SeekBar.OnSeekBarChangeListener touchRadiusSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	// NSTAT - 빠른 편집->피부/얼굴 드래그로 터치 범위 세팅 수행 횟수
            sendNStat("areaslider");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int currentRadius, boolean fromUser) {
            LOG.debug("currentRadius=" + currentRadius + " fromUser=" + fromUser);
            if (fromUser) {
                int strength = currentTouchStrengthArray[currentRadius];
                touchStrengthSeekBar.setProgress(strength);
                setTouchCircleRadiusAndStrength(currentRadius, strength);
            }
        }
    };

    /**
     * The strength is written into currentTouchStrengthArray, under the current radius level, only
     * when a drag ends, while the circle preview follows every user change.
     */
    private SeekBar.OnSeekBarChangeListener touchStrengthSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int currentRadius = touchRadiusSeekBar.getProgress();
            currentTouchStrengthArray[currentRadius] = seekBar.getProgress();

            // NSTAT - 빠른 편집->피부/얼굴 드래그로 터치 강도 세팅 수행 횟수
            sendNStat("strengthslider");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            LOG.debug("currentStrength=" + progress + " fromUser=" + fromUser);
            if (fromUser) {
                setTouchCircleRadiusAndStrength(touchRadiusSeekBar.getProgress(), progress);
            }
        }

        @Override
        public View onCreateView(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.common_seekbar_popup, null);
        }

        @Override
        public void onUpdateView(View v, SeekBar seekBar) {
            TextView tv = (TextView) v;
            String filterName = v.getResources().getString(R.string.beauty_touch_strength);
            int percent = seekBar.getProgress() * 100 / seekBar.getMax();
            tv.setText(filterName + " " + percent + "%");
        }
    };

    /**
     * OK commits the touch edits and cancel asks before discarding them. Both are ignored while
     * the progress dialog is showing, so a second press cannot queue another end job.
     */
    private View.OnClickListener bottomMenuBarButtonsListenerForTouchOperation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isProgressDialogShowing()) {
                if (v.getId() == R.id.beauty_bottom_menubar_ok_btn) {
                	sendNStat("okbutton");
                    endTouchOperation(true);
                } else {
                	sendNStat("cancelbutton");
                    endTouchOperationWithPopup();
                }
            }
        }
    };

    /**
     * The same two bottom-bar buttons, used while a manual face area is being placed.
     */
    private View.OnClickListener bottomMenuBarButtonsListenerForFaceAreaSetting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.beauty_bottom_menubar_ok_btn) {
            	sendNStat("setokbutton");
                endFaceAreaSetting(true);
            } else {
            	sendNStat("setcancelbutton");
                endFaceAreaSetting(false);
            }
        }
    };

    /**
     * Receives the result of each filter job: msg.arg1 is the job result and msg.obj its snapshot.
     * It is created during construction, so messages arrive on the Looper of the thread that built
     * the views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int command = msg.what;
            Snapshot snapshot = (Snapshot) msg.obj;
            int result = msg.arg1;
            if (AppConfig.isDebug()) {
                LOG.debug("process callback command=" + command + " result=" + result + " "
                        + snapshot);
            }

            handleProcessResult(command, snapshot, result);

            if (AppConfig.isDebug()) {
                LOG.debug("process result handler command=" + command + " base="
                        + currentBaseFileNum);
            }
        }
    };

    /**
     * Gesture handling in touch mode. It collects TouchParams in bitmap coordinates according to
     * the tool's apply type and queues them as one undo step. Nothing is painted while move mode
     * is selected or after a second finger lands.
     */
    private DecoGestureListener.SimpleTouchListener touchBeautyOperationListener = new DecoGestureListener.SimpleTouchListener() {

    	// Params of the stroke in progress; cleared on each down and after they are queued.
    	private List<TouchParams> touchList = new LinkedList<TouchParams>();
    	private boolean multiDown = false;
    	private boolean hasMoved;
    	
    	// Screen-to-bitmap length ratio of the current transform, refreshed before each
    	// conversion.
    	private float matrixScale;
    	private float[] tempXY = new float[2];
    	private Matrix tempMatrix = new Matrix();
    	private float[] tempVector = new float[2*2];
    	
    	// Maps a vector pair through the matrix, with translation ignored, and returns the
    	// distance between the mapped ends.
    	private float getConvertedVectorLength(Matrix matrix, float[] v) {
    		matrix.mapVectors(v);
    		float dx = v[2] - v[0];
    		float dy = v[3] - v[1];
    		return FloatMath.sqrt(dx*dx + dy*dy);
    	}
    	
    	// Inverts the view transform into tempMatrix and measures a one-pixel screen vector in
    	// bitmap pixels; with the photo shown at 2× zoom, matrixScale is 0.5.
    	private void updateCurrentMatrixStatus() {
    		getCurrentImageViewMatrix(currentImageViewMatrix).invert(tempMatrix);
    		tempVector[0] = 0;
    		tempVector[1] = 0;
    		tempVector[2] = 1;
    		tempVector[3] = 0;
    		matrixScale = getConvertedVectorLength(tempMatrix, tempVector);
    	}

		// Converts a screen point into a TouchParams in bitmap coordinates, with the level's pixel
		// radius scaled by matrixScale; for example, 40 px at 0.5 gives 20.
		private TouchParams getCurrentTouchParams(float x, float y) {
			updateCurrentMatrixStatus();
			
			tempXY[0] = x;
			tempXY[1] = y;
			tempMatrix.mapPoints(tempXY);
			
			int radiusLevel = touchRadiusSeekBar.getProgress();
			int currentTouchRadius = (int) (currentTouchRadiusArray[radiusLevel] * matrixScale);
			int currentTouchStrength = touchStrengthSeekBar.getProgress();
			return new TouchParams((int)tempXY[0], (int)tempXY[1],
					currentTouchRadius, currentTouchStrength);
		}
		
		// For path tools, samples the drawn path every touchRadius along its length and tags each
		// point with the touch history's current position. For example, length 100 with a step of
		// 20 gives points at 0, 20, 40, 60 and 80.
		private void addMovePathToTouchParamList() {
			updateCurrentMatrixStatus();

	        int radiusLevel = touchRadiusSeekBar.getProgress();
	        float touchRadius = currentTouchRadiusArray[radiusLevel] * matrixScale;
	        int currentTouchStrength = touchStrengthSeekBar.getProgress();

			float totalDistance = touchOperationView.getPathLength();
	        for (float curDistance = 0; curDistance < totalDistance; curDistance += touchRadius) {
	        	touchOperationView.getPathPosition(curDistance, tempXY);
	        	tempMatrix.mapPoints(tempXY);
	        	
    			TouchParams tp = new TouchParams((int)tempXY[0], (int)tempXY[1],
    					(int)touchRadius, currentTouchStrength,
    					historyListForTouchType.getCurrentPosition());
    	        touchList.add(tp);
	        }
		}

        @Override
        public void onDown(float x, float y) {
            LOG.debug("touchEvent onDown " + x + ", " + y + ", move="
                    + touchMoveButton.isSelected());

            // Each down begins a new stroke.
            touchList.clear();
            multiDown = false;
            hasMoved = false;
            if (!touchMoveButton.isSelected()) {
                touchOperationView.setForceVisibility(View.VISIBLE);
                touchOperationView.handleDown(x, y);
                
                previewMinimap.setMatrix(getCurrentImageViewMatrix(currentImageViewMatrix));
                previewMinimap.setSourceImageView(photoView);
                previewMinimap.setFingerPosition(x, y);
                previewMinimap.show(x, y, currentTouchOperationUIType.previewMinimapDelay);

                // DOWN_UP and DOWN_FIRST_MOVE tools record the press point here; it is queued
                // later, on up or on the first move.
                if (currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_UP
                        || currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_FIRST_MOVE) {
                	TouchParams tp = getCurrentTouchParams(x, y);
                    LOG.debug("onDown touch=" + x + ", " + y + ", " + tp);
                    touchList.add(tp);
                }
            }
        }

        @Override
        public boolean onMove(float x, float y) {
            LOG.debug("touchEvent onMove " + x + ", " + y + ", move=" + hasMoved + ", "
                    + touchMoveButton.isSelected());
            // Moves paint only outside move mode and before any second finger; the return value
            // reports whether this listener took the move.
            boolean result = !touchMoveButton.isSelected() && !multiDown;
            if (result) {
                touchOperationView.handleMove(x, y);
                previewMinimap.setFingerPosition(x, y);
                previewMinimap.show(x, y, -1);

                // DOWN_FIRST_MOVE tools queue the press point and the first move point as a pair,
                // once per stroke.
                if (!hasMoved && currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_FIRST_MOVE) {
                	TouchParams tp = getCurrentTouchParams(x, y);
                    touchList.add(tp);
                    reserveTouchFilter(touchList);
                }
                hasMoved = true;
            }

            return result;
        }

        @Override
        public void onUp(float x, float y, boolean multiTouch) {
            LOG.debug("touchEvent onUp " + x + ", " + y + ", multi=" + multiTouch + ", move="
                    + touchMoveButton.isSelected());

            touchOperationView.handleUp(x, y);

            // A multi-touch release or move mode applies nothing, and any params gathered so far
            // are dropped at the next down.
            if (!multiTouch && !touchMoveButton.isSelected()) {
                // DOWN_UP and UP tools finish with the release point, while MOVE_PATH tools
                // convert the whole drawn path.
                if (currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.DOWN_UP
                        || currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.UP) {
                	TouchParams tp = getCurrentTouchParams(x, y);
                    LOG.debug("onUp touch=" + x + ", " + y + ", " + tp);
                    touchList.add(tp);
                    reserveTouchFilter(touchList);
                }
                else if (currentTouchOperationUIType.applyType == TouchOperationUIType.ApplyType.MOVE_PATH) {
                	addMovePathToTouchParamList();
                	reserveTouchFilter(touchList);
                }
            }
        }

        @Override
        public void onMoveAfterStampUpdate(float x, float y) {
        }

        @Override
        public void onMultiDown() {
            // A second finger ends the drawn stroke at once and hides the minimap; onMove then
            // stops painting.
            multiDown = true;
            touchOperationView.handleUp(0, 0);
            previewMinimap.hideImmediately();
        }

        @Override
        public void onMultiUp() {
            // NSTAT - 빠른 편집->피부/얼굴 두손가락 줌 수행 횟수
            sendNStat("pinch");
        }
    };

    /**
     * During manual face-area setting, touches do not paint. They only keep the minimap on the
     * finger and show the focused stamp in it.
     */
    private DecoGestureListener.SimpleTouchListener faceSettingListener = new DecoGestureListener.SimpleTouchListener() {
        @Override
        public void onDown(float x, float y) {
        	previewMinimap.setMatrix(getCurrentImageViewMatrix(currentImageViewMatrix));
        	previewMinimap.setSourceImageView(photoView);
        	previewMinimap.setFingerPosition(x, y);
        }

        @Override
        public boolean onMove(float x, float y) {
        	previewMinimap.setFingerPosition(x, y);
            return false;
        }

        @Override
        public void onUp(float x, float y, boolean multiTouch) {
        	previewMinimap.hide();
        }
        
        @Override
        public void onMultiDown() {
        	previewMinimap.hideImmediately();
        }

        @Override
        public void onMoveAfterStampUpdate(float x, float y) {
        	previewMinimap.setStampObject(stampController.getFocusStamp());
        	// Keeps the detail menu above the stamp that was just moved.
        	decoMenuLayout.bringToFront();
        }
        
        @Override
        public void onMultiUp() {
        	if (stampController.getFocusStamp() == null) {
        		// NSTAT - 빠른 편집->피부/얼굴 두손가락 줌 수행 횟수
        		sendNStat("pinch");
        	}
        }
    };

    /**
     * Idle listener for the beauty tabs: it takes no moves and only reports pinches.
     */
    private DecoGestureListener.SimpleTouchListener defaultListener = new DecoGestureListener.SimpleTouchListener() {
        @Override
        public void onDown(float x, float y) { }

        @Override
        public boolean onMove(float x, float y) {
            return false;
        }

        @Override
        public void onUp(float x, float y, boolean multiTouch) { }

        @Override
        public void onMoveAfterStampUpdate(float x, float y) { }
        
        @Override
        public void onMultiDown() { }
        
        @Override
        public void onMultiUp() {
        	// NSTAT - 빠른 편집->피부/얼굴 두손가락 줌 수행 횟수
        	sendNStat("pinch");
        }
    };

    /**
     * Enters touch mode for a tool. With reset, the radius, the strength array and the touch
     * history start from the tool's defaults. Without reset (resuming after a restore), the bars
     * keep their positions and the restored history stays. Gestures go to
     * touchBeautyOperationListener, and stamps stop intercepting touches.
     */
    private void startTouchOperation(TouchOperationUIType type, boolean reset) {
        currentTouchOperationUIType = type;

        showTouchOperationBottomMenubar(true, true);
        gestureListenerView.setStampIntercept(false);
        gestureListener.setSimpleTouchListener(touchBeautyOperationListener);
        previewMinimap.setTouchOperationView(touchOperationView);
        touchOperationView.setTouchOperationUIType(owner, currentTouchOperationUIType);
        touchOperationView.setVisibility(View.VISIBLE);
        touchMoveButton.setVisibility(View.VISIBLE);
        touchMoveButton.setSelected(false);
        
        touchMenuBarNameTextLayout.setVisibility(View.VISIBLE);
        touchMenuBarNameText.setText(type.tooltipType.titleId);
        touchMenuBarNameTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// NSTAT - 빠른 편집->피부/얼굴, 텍스트 펼치기
            	sendNStat("helpbutton");
                tooltipController.showSmartPopup(currentTouchOperationUIType.tooltipType,
                        touchMenuBarNameTextIcon);
            }
        });
        
        decoOverlayBtnLayout.setVisibility(View.GONE);

        touchStrengthLayout.setVisibility(
                currentTouchOperationUIType.useStrength ? View.VISIBLE : View.GONE);

        // Tool radii are given in dip and become pixels here; 20 dip at density 2.0 gives 40 px.
        int[] radiusPxArray = new int[currentTouchOperationUIType.radiusDipArray.length];
        float density = owner.getResources().getDisplayMetrics().density;
        for (int i = 0; i < radiusPxArray.length; i++) {
            radiusPxArray[i] = (int) (currentTouchOperationUIType.radiusDipArray[i] * density);
        }
        currentTouchRadiusArray = radiusPxArray;

        int radiusLevel, strengthLevel;

        if (reset) {
            radiusLevel = currentTouchOperationUIType.defaultRadiusLevel;
            touchRadiusSeekBar.setProgress(radiusLevel);

            // A copy, so per-level strength edits do not change the tool's defaults.
            currentTouchStrengthArray = ArraysUtil.copyOf(
                    currentTouchOperationUIType.defaultStrengthArray,
                    currentTouchOperationUIType.defaultStrengthArray.length);
            strengthLevel = currentTouchStrengthArray[radiusLevel];
            touchStrengthSeekBar.setProgress(strengthLevel);

            initUndoForTouchType();
            tooltipController.checkSmartPopup(currentTouchOperationUIType.tooltipType,
                    touchMenuBarNameTextIcon);
        } else {
            radiusLevel = touchRadiusSeekBar.getProgress();
            strengthLevel = touchStrengthSeekBar.getProgress();
        }
        setTouchCircleRadiusAndStrength(radiusLevel, strengthLevel);
        touchRadiusSeekBar.setOnSeekBarChangeListener(touchRadiusSeekBarChangeListener);
        touchStrengthSeekBar.setOnSeekBarChangeListener(touchStrengthSeekBarChangeListener);

        // Frames, stamps and brush items are hidden and made untouchable, so only the photo is
        // edited.
        showOtherObjects(false, false);
        // Portrait photos are zoomed to 0.9, which becomes the minimum scale until
        // resetDefaultScale restores 1.0.
        if (originalSafeBitmap.getHeight() > originalSafeBitmap.getWidth()) {
            setDefaultScale(0.9f);
        }
    }
    
    /**
     * The circle preview takes the level's pixel radius and the strength as a 0..1 fraction of the
     * bar max.
     */
    private void setTouchCircleRadiusAndStrength(int radiusLevel, int strength) {
        int radius = currentTouchRadiusArray[radiusLevel];
		touchOperationView.setCircleRadiusAndStrength(radius, strength / (float)(touchStrengthSeekBar.getMax()));
    }

    /**
     * Saving queues a job that writes the result as the next base file (currentBaseFileNum + 1),
     * and handleProcessResult then records it in the auto history. Discarding needs a worker job
     * only if a touch job already ran, to restore the image from before the touch edits; otherwise
     * the UI just closes. A progress dialog covers both jobs.
     */
    private void endTouchOperation(boolean save) {
        if (save) {
            showProgressDialog();
            reserveFilter(COMMAND_END_TOUCH_OPERATION_WITH_SAVE, new Snapshot(
                    currentBaseFileNum + 1, null, null), 0);
        } else {
            if (hasTouchOperationStarted) {
                showProgressDialog();
                reserveFilter(COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE, null, 0);
            } else {
                endTouchOperationUI();
            }
        }
    }

    /**
     * In move mode, touches pan and zoom instead of painting: undo and the original button are
     * hidden, the zoom buttons are shown, and the photo may be moved past its bounds.
     */
    private void setTouchMoveMode(boolean enable) {
        touchMoveButton.setSelected(enable);
        showUndoRedoProgressLayout(!enable);
        scaleUtil.getScreenScaleCalculator().setPreventMoveOutside(!enable);

        if (enable) {
            originalToggleBtn.setVisibility(View.GONE);
            zoomBtnController.showZoomBtn();
            tooltipController.showTooltip(BeautyTooltipType.BEAUTY_PHOTO_TRANSLATABLE);
            zoomBtnController.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// NSTAT - 빠른 편집 하단 줌 버튼 클릭 카운트
                	sendNStat(v.getId() == R.id.deco_zoom_in_btn ? "zoominbutton"
                			: "zoomoutbutton");
                }
            });            
        } else {
            originalToggleBtn.setVisibility(View.VISIBLE);
            zoomBtnController.hideZoomBtn();
            zoomBtnController.setOnClickListener(null);
        }
    }
    
    /**
     * Leaves touch mode. It drops the touch history, points undo back at the auto history, and
     * restores listeners, other objects and the 1.0 scale. currentTouchOperationUIType is cleared
     * last, after setTouchMoveMode, and from then on isInTouchOperation is false.
     */
    private void endTouchOperationUI() {
        historyListForTouchType = null;
        currentHistoryList = historyListForAutoType;
        showUndoAllButton(false, true);
        updateUndoRedoButtons();
        showTouchOperationBottomMenubar(false, true);
        gestureListenerView.setStampIntercept(true);
        gestureListener.setSimpleTouchListener(defaultListener);
        previewMinimap.setTouchOperationView(null);
        touchOperationView.setVisibility(View.GONE);
        showOtherObjects(true, true);
        resetDefaultScale();
        touchMoveButton.setVisibility(View.GONE);
        setTouchMoveMode(false);
        
        touchMenuBarNameTextLayout.setVisibility(View.GONE);
        touchMenuBarNameTextLayout.setOnClickListener(null);
        decoOverlayBtnLayout.setVisibility(View.VISIBLE);

        touchRadiusSeekBar.setOnSeekBarChangeListener(null);
        touchStrengthSeekBar.setOnSeekBarChangeListener(null);

        currentTouchOperationUIType = null;
        currentTouchRadiusArray = null;
    }

    /**
     * Asks before discarding only when the touch history has moved past its empty first entry.
     */
    private void endTouchOperationWithPopup() {
        if (historyListForTouchType.getCurrentPosition() > 0) {
            CustomAlertDialog.show(owner, R.string.beauty_popup_message_discard_touch,
                    R.string.beauty_popup_button_discard, R.string.alert_canceling_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                endTouchOperation(false);
                            }
                        }
                    }, null);
        } else {
            endTouchOperation(false);
        }
    }

    private boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * The bottom bar is shared with face-area setting. Its buttons get the touch listener while it
     * is shown and no listener when hidden, and the shown flag lets onBackPressed route the back
     * key.
     */
    private void showTouchOperationBottomMenubar(boolean show, boolean withAnimation) {
        bottomMenubarTouchSeekBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomMenuBarCancelButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForTouchOperation
                : null);
        bottomMenuBarOkButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForTouchOperation
                : null);

        if (show) {
            showBottomMenuBar(withAnimation);
        } else {
            hideBottomMenuBar(withAnimation);
        }
        isTouchOperationBottomMenuBarShown = show;
    }

    /**
     * Face-area variant: the touch seek bars are hidden while the bar is shown, and OK is enabled
     * only then.
     */
    private void showFaceAreaBottomMenuBar(boolean show, boolean withAnimation) {
        bottomMenubarTouchSeekBarLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        bottomMenuBarOkButton.setEnabled(show);
        bottomMenuBarCancelButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForFaceAreaSetting
                : null);
        bottomMenuBarOkButton.setOnClickListener(show ? bottomMenuBarButtonsListenerForFaceAreaSetting
                : null);

        if (show) {
            showBottomMenuBar(withAnimation);
        } else {
            hideBottomMenuBar(withAnimation);
        }
        isFaceAreaBottomMenuBarShown = show;
    }

    /**
     * Swaps the main menu bar (gnbLayout) for the bottom bar and disables the active deco type's
     * view. The slide-in runs only if the bar was not already visible, so switching modes does not
     * replay it.
     */
    private void showBottomMenuBar(boolean withAnimation) {
        selectedBeautyType.decoType.deactivateUIWithHorizontalityAni(owner, withAnimation, false);
        DecoUIChanger.setGnbBtnEnabled(gnbLayout, false);
        if (withAnimation) {
            AnimationHelper.switchHorizontalityAnimation(gnbLayout, false, false, null);
        }
        gnbLayout.setVisibility(View.INVISIBLE);
        if (withAnimation && bottomMenubarLayout.getVisibility() != View.VISIBLE) {
            AnimationHelper.switchHorizontalityAnimation(bottomMenubarLayout, true, false, null);
        }
        bottomMenubarLayout.setVisibility(View.VISIBLE);
        bottomMenubarLayout.bringToFront();
        findViewById(selectedBeautyType.decoType.viewId).setEnabled(false);
    }

    /**
     * Reverse of showBottomMenuBar; the slide-out runs only while the bar is visible.
     */
    private void hideBottomMenuBar(boolean withAnimation) {
        findViewById(selectedBeautyType.decoType.viewId).setEnabled(true);
        selectedBeautyType.decoType.activateUIWithHorizontalityAni(owner, withAnimation, true);
        DecoUIChanger.setGnbBtnEnabled(gnbLayout, true);
        if (withAnimation) {
            AnimationHelper.switchHorizontalityAnimation(gnbLayout, true, true, null);
        }
        gnbLayout.setVisibility(View.VISIBLE);

        if (withAnimation && bottomMenubarLayout.getVisibility() == View.VISIBLE) {
            AnimationHelper.switchHorizontalityAnimation(bottomMenubarLayout, false, true, null);
        }
        bottomMenubarLayout.setVisibility(View.GONE);
    }

    /**
     * Picks the command from the mode: touch processing while a tool is open, auto processing
     * otherwise.
     */
    private void reserveFilter(Snapshot snapshot) {
        int command = isInTouchOperation() ? COMMAND_PROCESS_TOUCH_OPERATION
                : COMMAND_PROCESS_AUTO_OPERATION;
        reserveFilter(command, snapshot, 0);
    }

    /**
     * Shows the small spinner for processing jobs and marks the edit as modified for auto jobs and
     * committed touch operations. Touch strokes alone do not count as a change until they are
     * saved.
     */
    private void reserveFilter(int command, Snapshot snapshot, int arg) {
        LOG.debug("process reserve " + command + " " + snapshot + " " + arg);
        if (command == COMMAND_PROCESS_AUTO_OPERATION || command == COMMAND_PROCESS_TOUCH_OPERATION) {
            showFilterProgress(true);
        }
        if (command == COMMAND_PROCESS_AUTO_OPERATION
                || command == COMMAND_END_TOUCH_OPERATION_WITH_SAVE) {
            isModified = true;
        }

        filterHandler.reserveFilter(new BeautyFilterRunnable(command, snapshot, arg));
    }

    /**
     * Queues a touch job. A list adds a new undo step built from it and is then emptied. A null
     * list re-runs the current touch history, for example after resuming, and does nothing if the
     * history holds only its empty first entry. The first job of an operation carries arg 1.
     */
    private void reserveTouchFilter(List<TouchParams> touchList) {
    	Snapshot snapshot;
    	if (touchList == null) {
	        if (historyListForTouchType.size() <= 1) {
	            return;
	        }
	
	        CosmeticFilter.Operation operation = getOperationFromTouchHistory(historyListForTouchType);
	        snapshot = new Snapshot(currentBaseFileNum, operation, null);
	        updateUndoRedoButtons();
    	}
    	else {
    		snapshot = addUndoForTouchType(touchList);
    		touchList.clear();
    	}

        if (!hasTouchOperationStarted) {
            hasTouchOperationStarted = true;
            reserveFilter(COMMAND_PROCESS_TOUCH_OPERATION, snapshot, 1);
        } else {
            reserveFilter(COMMAND_PROCESS_TOUCH_OPERATION, snapshot, 0);
        }
    }

    /**
     * Replays the auto history onto a target bitmap, then lets the color controller draw. Auto
     * operations are cumulative, so a snapshot without a combine operation is skipped when the
     * next one shares its base. Touch commits always run, using their touch operation. Example:
     * [base 0 empty, base 0 whiten, base 0 whiten+face, base 1 touch] runs only the third and
     * fourth snapshots.
     */
    @Override
    public void applyFilter(Canvas canvas, Bitmap bitmap, int orientation) {
        List<Snapshot> snapshotListForCombine = historyListForAutoType.getCurrentList();
        int historySize = snapshotListForCombine.size();
        LOG.debug("applyFilter historySize =" + historySize);
        // With one snapshot or none, only the color controller acts on the bitmap.
        if (historySize > 1) {
	        LOG.debug(String.format("applyFilter size=%sx%s->%sx%s",
	        		originalSafeBitmap.getWidth(), originalSafeBitmap.getHeight(),
	        		bitmap.getWidth(), bitmap.getHeight()));
	
	        // Ratio from the preview-sized bitmap the history was built on to the target;
	        // 1000×1500 to 2000×3000 gives 2.0 on both axes.
	        float scaleX = (float)bitmap.getWidth()/originalSafeBitmap.getWidth();
	        float scaleY = (float)bitmap.getHeight()/originalSafeBitmap.getHeight();
	        cosmeticFilter.startBatchProcess(bitmap, scaleX, scaleY);
	
	        for (int i = 0; i < historySize; i++) {
	            Snapshot curSnapshot = snapshotListForCombine.get(i);
	            if (curSnapshot.operationForCombine == null && i < historySize - 1) {
	                Snapshot nextSnapshot = snapshotListForCombine.get(i + 1);
	                if (curSnapshot.baseFileNum == nextSnapshot.baseFileNum) {
	                    continue;
	                }
	            }
    
	            LOG.debug("applyFilter process " + i + ", snapshot=" + curSnapshot);
	    
	            CosmeticFilter.Operation operation =
	                    curSnapshot.operationForCombine != null ? curSnapshot.operationForCombine
	                            : curSnapshot.operation;
	            cosmeticFilter.process(operation, bitmap, true);
	        }
	
	        cosmeticFilter.endBatchProcess();
        }

        colorEffectController.applyFilter(canvas, bitmap);
    }

    /**
     * A result of 0 from startFaceDetection means a face was found. Its region places the
     * face-area stamps and counts as face setting having started, so onActivated does not open the
     * manual setting.
     */
    private void handleFaceDetectionProcessResult(int result) {
        if (result == 0) {
            isFaceRecognitionSucceed = true;
            CosmeticFilter.FaceRegion faceRegion = new CosmeticFilter.FaceRegion();
            cosmeticFilter.getFaceRegion(faceRegion);
            faceStampManager.setFaceArea(faceRegion);
            hasFaceAreaSettingStarted = true;
            setFaceAreaButton.setImageResource(R.drawable.beauty_selector_set_face_area_success);
            sendNStat(AREA_CODE_FACE_RECOGNITION_RESULT, "facesuccess");
        } else {
            isFaceRecognitionSucceed = false;
            LOG.debug("getFaceRegion result fail");
            sendNStat(AREA_CODE_FACE_RECOGNITION_RESULT, "facefailed");
        }
    }

    private void handleProcessResult(int command, Snapshot snapshot, int result) {
        // Called first for every command; it only brings the undo bar back once filterHandler's
        // queue is empty.
        showFilterProgress(false);

        switch (command) {
            // After the first job, the snapshot's base and sliders are adopted, the start
            // animation ends and undo is shown. If a touch operation was restored, its strokes are
            // re-applied and the dialog that onActivated opened is closed.
            case COMMAND_INITIALIZE_AND_FACE_DETECTION:
                handleFaceDetectionProcessResult(result);
                currentBaseFileNum = snapshot.baseFileNum;
                updateSeekBars(snapshot.operation);

                tooltipController.hideAll();
                showUndoRedoProgressLayout(true);
                decoListener.onProgressStatusChanged(false);

                if (isInTouchOperation()) {
                    reserveTouchFilter(null);
                    hideProgressDialog();
                }
                break;
            case COMMAND_PROCESS_AUTO_OPERATION:
                currentBaseFileNum = snapshot.baseFileNum;
                blinkOriginalToggleButtonIfNecessary(true);
                break;
            case COMMAND_PROCESS_TOUCH_OPERATION:
                // OK is enabled once the touch history holds at least one stroke.
                bottomMenuBarOkButton.setEnabled(historyListForTouchType.getCurrentPosition() > 0);
                previewMinimap.hide();
                break;
            case COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE:
                endTouchOperationUI();
                hideProgressDialog();
                break;
            // Commit: the saved file becomes the new base and the auto operation restarts empty on
            // it. The touch operation is stored as the snapshot's combine operation, so undo and
            // applyFilter can replay it.
            case COMMAND_END_TOUCH_OPERATION_WITH_SAVE:
                currentBaseFileNum = snapshot.baseFileNum;
                totalFilterAppliedCount += getCurrentFilterAppliedCount() + 1;
                currentOperation = new CosmeticFilter.Operation();
                CosmeticFilter.Operation operationForCombine = getOperationFromTouchHistory(historyListForTouchType);
                addUndoForAutoType(new Snapshot(currentBaseFileNum, currentOperation,
                        operationForCombine));
                LOG.debug("process save operationForCombine " + operationForCombine);

                updateSeekBars(currentOperation);
                endTouchOperationUI();

                blinkOriginalToggleButtonIfNecessary(true);
                onStateChangedListener.onStateChanged();
                hideProgressDialog();
                
                //터치 보정시 저장 에러 처리
                if (result == 9) {
                    // Result 9 is set by the worker when BitmapLoader.saveBitmap fails; a
                    // system-error dialog is then built and shown.
                    StatusChangeDialog errorDialog = new StatusChangeDialog.Builder(owner).setProgressBar(false).setIcon(R.drawable.camera_alert_icon_exclam).setMessage(PhotoSaveEventListener.SaveResultType.SYSTEM_ERROR.getTextResId()).setDelayMillsBeforeDismiss(1000).create();
                    errorDialog.show();
                    errorDialog.dismiss();
                }
                
                break;
            // Posted by the exit listener after the filter worker stops.
            case COMMAND_EXIT:
            	releaseBitmaps();
            	break;
        };
    }

    private View getBeautyTypeView(BeautyType type) {
        return tabViews[type.ordinal()];
    }

    private void setWarning(BeautyType type, boolean show) {
        // Only the face-dependent tabs, FACE and EYES, carry a warning badge.
        if (isRequiredFaceDetection(type)) {
            View btnLayout = findViewById(type.decoType.btnLayoutId);
            View warningView = btnLayout.findViewById(R.id.warning);
            warningView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean isRequiredFaceDetection(BeautyType type) {
        return type == BeautyType.FACE || type == BeautyType.EYES;
    }

    private static boolean isShowFaceSettingButton(BeautyType type) {
        return type == BeautyType.SKIN || type == BeautyType.FACE || type == BeautyType.EYES;
    }

    /**
     * Shows the chosen tab and its overlay and resets gesture routing. Face-dependent tabs show
     * the detection outcome and, if no face area was ever set, a warning plus the manual setting.
     * A remembered touch tool, present after a state restore, resumes its operation with a
     * progress dialog that the initialization result closes.
     */
    @Override
    public void onActivated(BeautyType beautyType) {
        LOG.debug("onActivated " + beautyType + " " + currentTouchOperationUIType);
        
        if (beautyType == BeautyType.COLOR) {
            colorEffectController.onActivated();
        }

        selectedBeautyType = beautyType;
        getBeautyTypeView(beautyType).setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);

        showUndoRedoProgressLayout(true);
        showSetFaceAreaButtonIfPossible(true);
        gestureListener.setSimpleTouchListener(defaultListener);

        if (isRequiredFaceDetection(beautyType)) {
            setFaceDetectionSuccessFailLayout(beautyType, isFaceRecognitionSucceed);
            if (!hasFaceAreaSettingStarted) {
                tooltipController.showWarningPopup(BeautyTooltipType.BEAUTY_POPUP_FACE_DECTECT_FAILED);
                startFaceAreaSetting();
            }
        }

        // Allows zooming out to a third while the tab is active; onDeactivated restores 1.0.
        scaleUtil.getScaleCalculator().setMinScaleForMultiScroll(0.33f);

        if (currentTouchOperationUIType != null) {
            startTouchOperation(currentTouchOperationUIType, false);
            showProgressDialog();
        }
    }

    @Override
    public void onDeactivated(BeautyType beautyType) {
    	LOG.debug("onDeactivated " + beautyType);
    	
        if (beautyType == BeautyType.COLOR) {
            colorEffectController.onDeactivated();
        }

        getBeautyTypeView(beautyType).setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
        showSetFaceAreaButtonIfPossible(false);

		// Closing the FACE tab also closes the parts overlay and clears its changed flag, so
		// unapplied part choices are dropped.
		switch (beautyType) {
		case FACE:
			faceSlimmingDetailOverlay.setVisibility(View.GONE);
			faceSlimmingDetailOverlayClose.setSelected(false);
			break;
		}

        blinkOriginalToggleButtonIfNecessary(false);
        setWarning(beautyType, false);
        scaleUtil.getScaleCalculator().setMinScaleForMultiScroll(1.0f);
        gestureListener.setSimpleTouchListener(null);
    }

    private void setFaceDetectionSuccessFailLayout(BeautyType type, boolean success) {
        View tabView = getBeautyTypeView(type);
        View successView = tabView.findViewById(R.id.beauty_face_detection_success_layout);
        View failView = tabView.findViewById(R.id.beauty_face_detection_fail_layout);
        // Only tabs that contain both layouts are updated.
        if (successView != null && failView != null) {
            if (success) {
            	successView.setVisibility(View.VISIBLE);
            	failView.setVisibility(View.GONE);
            } else {
            	successView.setVisibility(View.GONE);
            	failView.setVisibility(View.VISIBLE);
            }
            setWarning(type, !isFaceRecognitionSucceed);
        }
    }

    private void showSetFaceAreaButtonIfPossible(boolean show) {
        // The face-area button appears only for SKIN, FACE and EYES.
        if (show && isShowFaceSettingButton(selectedBeautyType)) {
            setFaceAreaButton.setVisibility(View.VISIBLE);
        } else {
        	setFaceAreaButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDecoChanged() {
        return isModified || colorEffectController.isDecoChanged();
    }

    @Override
    public void saveState() {
        // Called once the edit is saved, so isDecoChanged reports false until the next change.
        isModified = false;
        colorEffectController.saveState();
    }

    /**
     * Swaps the undo bar for the spinner. Hiding waits until filterHandler's queue is empty, so
     * the spinner stays while jobs are pending.
     */
    private void showFilterProgress(boolean show) {
        if (show) {
            undoRedoLayout.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            if (filterHandler.getQueueSize() == 0) {
                undoRedoLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showProgressDialog() {
        // One non-cancelable dialog is created on first use and reused after that.
        if (progressDialog == null) {
            progressDialog = new SimpleProgressDialog(owner);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sets up the bitmaps once per inited cycle and queues the initialization job with the current
     * auto snapshot. A fresh history also gets the default whitening and smoothing step, the start
     * animation and the modified flag; a restored history is used as it is. A null bitmap skips
     * all filter setup but still marks the controller as inited.
     */
    @Override
    public void init(SafeBitmap safeBitmap) {
        LOG.debug("init new=" + safeBitmap + ", old=" + originalSafeBitmap + " inited=" + inited);

        if (!inited) {
            if (originalSafeBitmap != null) {
                originalSafeBitmap.release();
            }
            BeautyTooltipType.resetClickCloseButton();

            if (safeBitmap != null) {
                originalSafeBitmap = safeBitmap;
                // Takes a reference that releaseBitmaps later gives back.
                originalSafeBitmap.increase();

                Bitmap bitmap = originalSafeBitmap.getBitmap();
                // A copy of the photo, so the screen shows it unretouched where the filter leaves it untouched.
                Bitmap resultBitmap = bitmap.copy(bitmap.getConfig(), true);
                resultSafeBitmap = new SafeBitmap(resultBitmap, RESULT_BITMAP_URI);

                if (historyListForAutoType == null) {
                    initUndoForAutoType();
                    decoListener.onProgressStatusChanged(true);
                    tooltipController.showProgress(BeautyTooltipType.BEAUTY_START_ANIMATION);
                    showUndoRedoProgressLayout(false);
                    isModified = true;
                }

                Snapshot snapshot = historyListForAutoType.getCurrentItem();
                currentBaseFileNum = snapshot.baseFileNum;
                currentOperation = snapshot.operation;
                reserveFilter(COMMAND_INITIALIZE_AND_FACE_DETECTION, snapshot, 0);
            }

            colorEffectController.setSourceBitmap(safeBitmap);
            inited = true;
        }
    }
    
    /**
     * Gives back both bitmap references and clears inited, so a later init builds everything
     * again.
     */
    private void releaseBitmaps() {
    	if (originalSafeBitmap != null) {
    		originalSafeBitmap.release();
    	}
    	if (resultSafeBitmap != null) {
    		resultSafeBitmap.release();
    	}
    	colorEffectController.setSourceBitmap(null);
    	LOG.debug("release " + originalSafeBitmap + " " + resultSafeBitmap);
    	
    	originalSafeBitmap = null;
    	resultSafeBitmap = null;
    	inited = false;
    }

    /**
     * One queued filter job, run by filterHandler. It always posts its command, result, arg and
     * snapshot back to handler, even when processing throws.
     */
    private class BeautyFilterRunnable implements FilterHandlerImpl.FilterRunnable {
        private final int command;
        private final Snapshot snapshot;
        private final int arg;

        public BeautyFilterRunnable(int command, Snapshot snapshot, int arg) {
            this.command = command;
            this.snapshot = snapshot;
            this.arg = arg;
        }

        /**
         * Loads the base only when the number changes, and −1 as the old number forces a load.
         * Base 0 is the original photo; other numbers are read from their saved file. For example,
         * 2→2 loads nothing and 2→0 switches back to the original.
         */
        private void changeBaseImageIfNecessary(int oldBaseFileNum, int newBaseFileNum) {
            if (oldBaseFileNum != newBaseFileNum) {
                if (newBaseFileNum > 0) {
                    String filePath = Snapshot.getBaseFileName(newBaseFileNum);
                    Bitmap srcBitmap = BitmapLoader.loadBitmap(filePath);
                    cosmeticFilter.setBaseImage(new SafeBitmap(srcBitmap, BASE_BITMAP_URI));
                } else {
                    cosmeticFilter.setBaseImage(originalSafeBitmap);
                }
                LOG.debug("process loadBitmap " + newBaseFileNum + " <- " + oldBaseFileNum);
            }
        }

        /**
         * Touch jobs carry every stroke up to the history position. If more params exist than were
         * applied, the operation is narrowed to the new tail and the touch cache is kept; an equal
         * or smaller count, as after undo, turns the cache off. Example: 3 applied and 5 present
         * passes params 3 and 4.
         */
        private void processFilter(CosmeticFilter.Operation operation, SafeBitmap resultSafeBitmap) {
            boolean useTouchCache = true;
            TouchParams[] tp = operation.getTouchParams();
            if (tp != null) {
                LOG.debug("process touch tp.length=" + tp.length + ", "
                        + processedTouchParamsLength);

                if (tp.length > processedTouchParamsLength) {
                    operation.touchSlim(ArraysUtil.copyOfRange(tp, processedTouchParamsLength,
                            tp.length));
                } else {
                    useTouchCache = false;
                }
                processedTouchParamsLength = tp.length;
            }
            
            processFilter(operation, resultSafeBitmap, useTouchCache);
        }
        
        private void processFilter(CosmeticFilter.Operation operation,
        		SafeBitmap resultSafeBitmap, boolean useTouchCache) {
        	LOG.debug("process " + operation + ", useCache=" + useTouchCache + ", " + resultSafeBitmap);
        	
            cosmeticFilter.process(operation, resultSafeBitmap.getBitmap(),
                    useTouchCache);

            // The color controller gets the updated result before the job reports back.
            colorEffectController.changeBitmapSync(resultSafeBitmap);
        }

        @Override
        public void run(SafeBitmap origSafeBitmap) {
            int result = 0;
            try {
                LOG.debug("process command=" + command + " snapshot=" + snapshot + ", cur="
                        + currentBaseFileNum + " arg=" + arg);
                
                long t1 = SystemClock.elapsedRealtime();

                switch (command) {
                    case COMMAND_INITIALIZE_AND_FACE_DETECTION:
                        // −1 forces the snapshot's base to be loaded before face detection runs on
                        // it.
                        changeBaseImageIfNecessary(-1, snapshot.baseFileNum);
                        result = cosmeticFilter.startFaceDetection(owner);
                        processFilter(snapshot.operation, resultSafeBitmap, true);
                        break;

                    case COMMAND_PROCESS_AUTO_OPERATION:
                        changeBaseImageIfNecessary(currentBaseFileNum, snapshot.baseFileNum);
                        processFilter(snapshot.operation, resultSafeBitmap, true);
                        break;

                    case COMMAND_PROCESS_TOUCH_OPERATION:
                        // The first touch job resets the applied count and rebases on the current
                        // result, so strokes act on top of the auto edits.
                        if (arg == 1) { // firstTouch
                            processedTouchParamsLength = 0;
                            cosmeticFilter.setBaseImage(resultSafeBitmap);
                        }
                        processFilter(snapshot.operation, resultSafeBitmap);
                        break;

                    case COMMAND_END_TOUCH_OPERATION_WITHOUT_SAVE:
                    	// Discarding re-renders with an empty operation and no cache, then drops
                    	// the touch cache and reloads the auto base.
                    	processFilter(new CosmeticFilter.Operation(), resultSafeBitmap, false);
                        cosmeticFilter.releaseTouchCache();
                        changeBaseImageIfNecessary(-1, currentBaseFileNum);
                        break;

                    case COMMAND_END_TOUCH_OPERATION_WITH_SAVE:
                        // Commit: the result becomes the base image and is written as the file for
                        // the snapshot's base number.
                        cosmeticFilter.releaseTouchCache();
                        cosmeticFilter.setBaseImage(resultSafeBitmap);
                        Bitmap bitmap = resultSafeBitmap.getBitmap();
                        String filePath = Snapshot.getBaseFileName(snapshot.baseFileNum);
                        LOG.debug("saveBitmap " + resultSafeBitmap + " filePath=" + filePath);
                        if (!BitmapLoader.saveBitmap(bitmap, filePath)) {
                        	//터치 보정시 저장 에러
                            result = 9;
                        }
                        break;
                        
                    case COMMAND_EXIT:
                    	cosmeticFilter.release();
                    	break;
                };
                
                long t2 = SystemClock.elapsedRealtime();
                LOG.debug("process end at " + (t2 -t1)
                		+ " resultSafeBitmap=" + resultSafeBitmap + ", origSafeBitmap=" + originalSafeBitmap);
            } finally {
                // Placed in finally so the handler always gets a reply and can clear its spinner
                // or dialog.
                Message.obtain(handler, command, result, arg, snapshot).sendToTarget();
            }
        }
    }

    /**
     * Starts the auto history with an empty step on the original image, followed by a default step
     * of whitening 30 and smoothing 40 on both sides. The empty step is the state that reset and
     * undo return to.
     */
    private void initUndoForAutoType() {
        historyListForAutoType = new Snapshot.SnapshotList(MemoryStrategy.strategy.getBeautyUndoSize());
        currentHistoryList = historyListForAutoType;
        
		addUndoForAutoType(new Snapshot(0, new CosmeticFilter.Operation(), null));
        addUndoForAutoType(new Snapshot(0, new CosmeticFilter.Operation().set(
                CosmeticFilter.AutoOperationType.SKIN_WHITENING, 30, 30).set(
                CosmeticFilter.AutoOperationType.SKIN_SMOOTHING, 40, 40), null));
    }

    /**
     * Every new auto step resets the undo-all counter and refreshes the undo and redo buttons.
     */
    private void addUndoForAutoType(Snapshot snapshot) {
        LOG.debug("addUndo " + snapshot);
        historyListForAutoType.add(snapshot);
        showUndoAllButton(false, true);
        updateUndoRedoButtons();
    }

    /**
     * Moves within the current history. In touch mode the operation is rebuilt from the strokes up
     * to the new position; in auto mode the snapshot's operation becomes current and the sliders
     * and face parts follow it. The result is then queued.
     */
    private void moveHistoryPosition(int diff) {
        currentHistoryList.move(diff);

        Snapshot snapshot;
        if (isInTouchOperation()) {
            snapshot = new Snapshot(currentBaseFileNum,
                    getOperationFromTouchHistory(historyListForTouchType), null);
        } else {
            snapshot = historyListForAutoType.getCurrentItem();
            currentOperation = snapshot.operation;
            updateSeekBars(currentOperation);

            if (snapshot.faceSlimmingDetail != null) {
                faceSlimmingDetailSmall.setCheckedArray(snapshot.faceSlimmingDetail);
            }
        }

        LOG.debug("move diff=" + diff + ", item=" + snapshot);
        reserveFilter(snapshot);
        updateUndoRedoButtons();
    }

    /**
     * Same as moveHistoryPosition, but jumps to the first entry and then hides the undo-all
     * button.
     */
    private void moveHistoryPositionToFirst() {
        currentHistoryList.moveToFirst();

        Snapshot snapshot;
        if (isInTouchOperation()) {
            snapshot = new Snapshot(currentBaseFileNum,
                    getOperationFromTouchHistory(historyListForTouchType), null);
        } else {
            snapshot = historyListForAutoType.getCurrentItem();
            currentOperation = snapshot.operation;
            updateSeekBars(currentOperation);

            if (snapshot.faceSlimmingDetail != null) {
                faceSlimmingDetailSmall.setCheckedArray(snapshot.faceSlimmingDetail);
            }
        }

        LOG.debug("move to first " + snapshot);
        reserveFilter(snapshot);
        updateUndoRedoButtons();
		showUndoAllButton(false, true);
    }
    
	/**
	 * With show and force, the button appears at once. With show alone, the counter drops by one
	 * and reaches 0 after five calls starting from 5. Without show, the counter resets to 5 and
	 * the button hides.
	 */
	private void showUndoAllButton(boolean show, boolean force) {
		if (show) {
			if (force) {
				undoAllShowCountLeft = 0;
			} else {
				if (undoAllShowCountLeft > 0) {
					undoAllShowCountLeft--;
				}
			}
		} else {
			undoAllShowCountLeft = UNDO_ALL_SHOW_COUNT_START;
		}
		undoAllButton.setVisibility(undoAllShowCountLeft == 0 ?
				View.VISIBLE : View.GONE);
	}

    /**
     * The color tab never shows the undo bar; in other tabs, undo-all follows its counter.
     */
    private void showUndoRedoProgressLayout(boolean show) {
    	if (show && selectedBeautyType != BeautyType.COLOR) {
    		undoRedoProgressLayout.setVisibility(View.VISIBLE);
    		undoAllButton.setVisibility(undoAllShowCountLeft == 0 ?
    				View.VISIBLE : View.GONE);
    	} else {
	        undoRedoProgressLayout.setVisibility(View.GONE);
			undoAllButton.setVisibility(View.GONE);
    	}
    }

    private void updateUndoRedoButtons() {
        LOG.debug("history prev=" + currentHistoryList.getPrevSize() + ", next="
                + currentHistoryList.getNextSize());
        undoButton.setEnabled(currentHistoryList.getPrevSize() > 0);
        redoButton.setEnabled(currentHistoryList.getNextSize() > 0);
    }

    /**
     * Builds a touch operation from all strokes up to the history position, using the open tool's
     * filter type, so a tool must be open.
     */
    private CosmeticFilter.Operation getOperationFromTouchHistory(TouchParamsList historyList) {
        List<TouchParams> touchParamsList = historyList.getCurrentList();
        TouchParams[] tp = touchParamsList.toArray(new TouchParams[touchParamsList.size()]);
        return new CosmeticFilter.Operation().touchSlim(tp, currentTouchOperationUIType.filterType);
    }

    /**
     * New touch history with an empty first entry as its base. OK stays disabled until a touch job
     * reports a stroke.
     */
    private Snapshot initUndoForTouchType() {
        historyListForTouchType = new TouchParamsList(MemoryStrategy.strategy.getBeautyUndoSize());
        currentHistoryList = historyListForTouchType;

        hasTouchOperationStarted = false;
        bottomMenuBarOkButton.setEnabled(false);
        return addUndoForTouchType(null);
    }

    /**
     * Adds a stroke, or null for the empty first entry, and returns a snapshot on the current base
     * that holds every stroke up to the new position.
     */
    private Snapshot addUndoForTouchType(List<TouchParams> touchParamsList) {
        historyListForTouchType.add(touchParamsList);
        CosmeticFilter.Operation operation = getOperationFromTouchHistory(historyListForTouchType);
        Snapshot snapshot = new Snapshot(currentBaseFileNum, operation, null);
        LOG.debug("addUndoForTouch " + snapshot);
        showUndoAllButton(false, true);
        updateUndoRedoButtons();
        return snapshot;
    }

    /**
     * Opens manual face placement. Other objects hide but stay touchable, the zoom resets, and the
     * face stamps appear over the photo using its transform and size. The bottom bar takes the
     * face-area listener, and gestures go to faceSettingListener.
     */
    private void startFaceAreaSetting() {
        LOG.debug("start face area " + isFaceRecognitionSucceed + ", hasStarted="
                + hasFaceAreaSettingStarted);

        hasFaceAreaSettingStarted = true;
        showOtherObjects(false, true);
        resetDefaultScale();
        gestureListenerView.activate();
        faceStampManager.show(getCurrentImageViewMatrix(currentImageViewMatrix), originalSafeBitmap.getWidth(), originalSafeBitmap.getHeight());
        showFaceAreaBottomMenuBar(true, true);
        showSetFaceAreaButtonIfPossible(false);
        showUndoRedoProgressLayout(false);
        originalToggleBtn.setVisibility(View.GONE);
        decoOverlayBtnLayout.setVisibility(View.GONE);
        gestureListener.setSimpleTouchListener(faceSettingListener);

        tooltipController.showTooltip(BeautyTooltipType.BEAUTY_FACE_MANUAL_SETTING);
    }

    /**
     * Saving marks the face as found, writes the stamp area into the filter and re-runs the
     * current auto operation on it. Either way, the stamps, bar, buttons and listeners are put
     * back.
     */
    private void endFaceAreaSetting(boolean save) {
        LOG.debug("end face area " + isFaceRecognitionSucceed + ", save=" + save);
        if (save) {
            isFaceRecognitionSucceed = true;

            faceStampManager.getFaceArea(cosmeticFilter);
            reserveFilter(new Snapshot(currentBaseFileNum, currentOperation, null));
            setFaceDetectionSuccessFailLayout(selectedBeautyType, isFaceRecognitionSucceed);
            setFaceAreaButton.setImageResource(R.drawable.beauty_selector_set_face_area_success);
        }
        gestureListenerView.deactivate();
        faceStampManager.hide(save);
        showFaceAreaBottomMenuBar(false, true);
        showSetFaceAreaButtonIfPossible(true);
        showOtherObjects(true, true);
        resetDefaultScale();
        showUndoRedoProgressLayout(true);
        originalToggleBtn.setVisibility(View.VISIBLE);
        tooltipController.hideAll();
        decoOverlayBtnLayout.setVisibility(View.VISIBLE);

        gestureListener.setSimpleTouchListener(defaultListener);
    }

    /**
     * Records the preserved minimum scale and zooms to it at once.
     */
    private void setDefaultScale(float scale) {
        scaleUtil.getScreenScaleCalculator().setPreservedMinScale(scale);
        scaleUtil.zoomImmediately(scale, true);
    }

    private void resetDefaultScale() {
        scaleUtil.getScreenScaleCalculator().setPreservedMinScale(1.0f);
        scaleUtil.reset();
    }

    /**
     * Frames, stamps and brush items are either hidden and excluded from combining, or shown and
     * included; touchable applies to stamps in both cases.
     */
    private void showOtherObjects(boolean show, boolean touchable) {
        if (show) {
			scaleUtil.ignoreFrameForCombine(false);
			frameController.setFrameVisibility(View.VISIBLE);
			stampController.showStampItem();
			brushController.showAll();
        } else {
			scaleUtil.ignoreFrameForCombine(true);
			frameController.setFrameVisibility(View.GONE);
			stampController.hideStampItem(false);
			brushController.hideAll();
        }
        stampController.setAllStampTouchable(touchable);
    }

    /**
     * Showing hides the nearby buttons at once. Hiding with animation brings them back when the
     * slide ends, and without animation brings them back at once.
     */
    private void showFaceSlimmingDetailOverlay(boolean visible, boolean animation) {
        faceSlimmingDetailOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (animation) {
            AnimationHelper.switchVerticalityAnimation(faceSlimmingDetailOverlay, visible,
                    new EndAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (!visible) {
                                setFaceSlimmingRelativeButtonsVisibility(true);
                            }
                        }
                    });

            if (visible) {
                setFaceSlimmingRelativeButtonsVisibility(false);
            }
        } else {
            setFaceSlimmingRelativeButtonsVisibility(!visible);
        }
    }

    private void setFaceSlimmingRelativeButtonsVisibility(boolean visible) {
        // Hiding also deselects the close button, which drops the changed state.
        if (!visible) {
            faceSlimmingDetailOverlayClose.setSelected(false);
        }

        setFaceAreaButton.setVisibility(visible? View.VISIBLE : View.GONE);

        showUndoRedoProgressLayout(visible);
        originalToggleBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Back closes, in order of priority: touch mode (with its discard prompt), face-area setting
     * without saving, then the parts overlay. It returns true when one of these was handled.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;

        if (isTouchOperationBottomMenuBarShown) {
            endTouchOperationWithPopup();
            result = true;
        } else if (isFaceAreaBottomMenuBarShown) {
            endFaceAreaSetting(false);
            result = true;
        } else if (faceSlimmingDetailOverlay.getVisibility() == View.VISIBLE) {
            showFaceSlimmingDetailOverlay(false, true);
            result = true;
        }

        return result;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
    	tooltipController.hideAll();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        cosmeticFilter.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_IS_FACE_RECOGNITION_SUCCEED, isFaceRecognitionSucceed);
        outState.putBoolean(BUNDLE_KEY_HAS_FACE_AREA_SETTING_STARTED, hasFaceAreaSettingStarted);
        outState.putParcelable(BUNDLE_KEY_HISTORY_FOR_AUTO, historyListForAutoType);

        // Touch state is stored only while a tool is open, so a restore can tell from the tool
        // name whether to resume one.
        if (currentTouchOperationUIType != null) {
            outState.putIntArray(BUNDLE_KEY_TOUCH_STRENGTH_ARRAY, currentTouchStrengthArray);
            outState.putString(BUNDLE_KEY_TOUCH_OPERATION_TYPE, currentTouchOperationUIType.name());
            outState.putParcelable(BUNDLE_KEY_HISTORY_FOR_TOUCH, historyListForTouchType);
        }
        outState.putBoolean(BUNDLE_KEY_IS_MODIFIED, isModified);
        colorEffectController.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        cosmeticFilter.onRestoreInstanceState(savedInstanceState);
        isFaceRecognitionSucceed = savedInstanceState
                .getBoolean(BUNDLE_KEY_IS_FACE_RECOGNITION_SUCCEED);
        hasFaceAreaSettingStarted = savedInstanceState
                .getBoolean(BUNDLE_KEY_HAS_FACE_AREA_SETTING_STARTED);
        historyListForAutoType = savedInstanceState.getParcelable(BUNDLE_KEY_HISTORY_FOR_AUTO);
        currentHistoryList = historyListForAutoType;

        String touchOperationName = savedInstanceState
                .getString(BUNDLE_KEY_TOUCH_OPERATION_TYPE);
        // A stored tool name means a touch operation was open; undo then acts on its history, and
        // onActivated restarts the tool.
        if (touchOperationName != null) {
            currentTouchOperationUIType = TouchOperationUIType.valueOf(touchOperationName);
            currentTouchStrengthArray = savedInstanceState
                    .getIntArray(BUNDLE_KEY_TOUCH_STRENGTH_ARRAY);
            historyListForTouchType = savedInstanceState
                    .getParcelable(BUNDLE_KEY_HISTORY_FOR_TOUCH);
            currentHistoryList = historyListForTouchType;
        }
        isModified = savedInstanceState.getBoolean(BUNDLE_KEY_IS_MODIFIED);
        colorEffectController.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setScaleUtil(ScreenScaleUtil scaleUtil) {
        this.scaleUtil = scaleUtil;
    }

    @Override
    public void setGestureListener(DecoGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    @Override
    public void setZoomButtonController(DecoZoomBtnController zoomBtnController) {
        this.zoomBtnController = zoomBtnController;
    }

    @Override
    public void showSaveProgress() {
        tooltipController.showProgress(BeautyTooltipType.BEAUTY_GNB_SAVE_PHOTO);
    }

    @Override
    public void dismissSaveProgress() {
        tooltipController.hideAll();
    }

    @Override
    public void bringToFrontOriginalImageLayout() {
        View originalImageLayout = owner.findViewById(R.id.beauty_original_img_layout_inflated_id);
        originalImageLayout.bringToFront();
    }

    @Override
    public void setOriginalImageToggleBtnVisibility(boolean visible) {
        originalToggleBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUndoRedoProgressLayoutVisibility(boolean visible) {
    	// Acts only when the current deco type is a beauty type.
    	if (decoModel.getCurrentDecoType().isBeautyType()) {
    		showUndoRedoProgressLayout(visible);
    	}
    }

    @Override
    public boolean isFaceDetectionProgressShowing() {
        return tooltipController.isFaceDetectionProgressShowing();
    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public void onFlip() {
        // After a flip the left and right levels swap sides, so the sliders are resynced from the
        // current operation; this happens only once a face was found.
        if (isFaceRecognitionSucceed) {
            updateSeekBars(currentOperation);
        }
    }
    
	/**
	 * Reports a UI event under an area code chosen by mode: bty_fst during face-area setting, the
	 * open touch tool's code, or otherwise the current deco type's code.
	 */
	private void sendNStat(String itemCode) {
		if (isFaceAreaBottomMenuBarShown) {
			sendNStat("bty_fst", itemCode);
		} else {
			if (isInTouchOperation()) {
				sendNStat(currentTouchOperationUIType.nStatAreaCode, itemCode);
			} else {
				sendNStat(decoModel.getCurrentDecoType().nStatAreaCode, itemCode);
			}
		}
	}
	
	private void sendNStatForUndo(String itemCode) {
		// Undo bar events use the touch or the main undo area code, depending on the mode.
		sendNStat(isInTouchOperation() ? AREA_CODE_TOUCH_UNDO : AREA_CODE_MAIN_UNDO, itemCode);
	}

	private void sendNStat(String areaCode, String itemCode) {
    	DecoNStatHelper.sendEvent(true, areaCode, itemCode);
	}

    private boolean isInTouchOperation() {
        return currentTouchOperationUIType != null;
    }

    /**
     * Level bar and optional balance bar of one auto type. isApplied is true when the level is
     * above 0 or the balance is off-centre.
     */
    private static class AutoOperationTypeHolder {
        private final SeekBar levelSeekBar;
        private final SeekBar balanceSeekBar;

        public AutoOperationTypeHolder(SeekBar levelSeekBar, SeekBar balanceSeekBar) {
            this.levelSeekBar = levelSeekBar;
            this.balanceSeekBar = balanceSeekBar;
        }

        public boolean isApplied() {
            return (levelSeekBar != null && levelSeekBar.getProgress() > 0)
                    || (balanceSeekBar != null && balanceSeekBar.getProgress() != AUTO_TYPE_BALANCE_MID);
        }
    }

    /**
     * Shared slider behaviour for auto types. Each user change re-renders at once, but only the
     * last snapshot of a drag enters the undo history when the drag ends, so a drag from 10 to 40
     * is one undo step.
     */
    private abstract class AutoTypeSeekBarChangeListener extends TolerantOnPopupSeekBarChangeListener {
        public AutoTypeSeekBarChangeListener(final String nStatItemCode) {
            super(new SeekBar.OnSeekBarChangeListener() {
                private Snapshot snapshot;

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                	snapshot = null;
                	
                    // Starting a drag first applies any pending part choice without queuing a
                    // separate step; if that choice has no part checked, the drag is cancelled.
                    if (faceSlimmingDetailOverlay.getVisibility() == View.VISIBLE) {
                        if (!hideFaceSlimmingDetail(false)) {
                        	((PopupSeekBar) seekBar).cancelTracking();
                        }
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        LOG.debug("onProgressChanged type=" + progress);
                        snapshot = applyAutoOperationLevelAndBalance((AutoOperationUIType) seekBar.getTag());
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                	if (snapshot != null) {
                		addUndoForAutoType(snapshot);
                	}

                	sendNStat(nStatItemCode);
                }
            });
        }

        @Override
        public View onCreateView(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.common_seekbar_popup, null);
        }
    }

    /**
     * Face parts under face slimming. Each part's ordinal indexes the children of both part
     * layouts, type is the filter type set for that part, and nStatItemCode is the item that gets
     * reported.
     */
    enum FaceSlimmingDetail {
        HEAD(CosmeticFilter.AutoOperationType.HEAD_SMALL, "headpart"),
        BONE(CosmeticFilter.AutoOperationType.BONE_SMALL, "cheekbonepart"),
        FACE(CosmeticFilter.AutoOperationType.FACE_SMALL, "cheekpart"),
        CHIN(CosmeticFilter.AutoOperationType.CHIN_SMALL, "chinpart");

        final CosmeticFilter.AutoOperationType type;
        final String nStatItemCode;

        FaceSlimmingDetail(CosmeticFilter.AutoOperationType type, final String nStatItemCode) {
            this.type = type;
            this.nStatItemCode = nStatItemCode;
        }
    }
}
