/*
 * Runs the camera's live stamp, frame and filter modes over the preview. It inflates the live
 * layouts lazily and builds frame, stamp, filter and manual-edit controllers that all share one
 * DecoModel, then switches between the modes with slide animations. The host must call init() with
 * the camera, the deco rectangle and the listeners before anything reaches initLazily(). That
 * happens on the first activate(), on onActivityResult(), or on a restore of a state that was
 * saved after initialization. Inner listener and layout-holder objects carry callbacks from the
 * controllers back to these views. Lifecycle calls are passed on to the controllers only after
 * initialization; a reserved stamp is added on resume, and the frame and stamp pause is delayed by
 * 600 ms.
 */
package jp.quatenex.pick.android.camera.live.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nhn.android.common.image.filter.LiveFilterLib;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.AnimatingAwareHelper;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.GalleryStarter;
import jp.quatenex.pick.android.camera.common.helper.newmark.StampShopNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoService;
import jp.quatenex.pick.android.camera.common.service.PreloadServiceHelper;
import jp.quatenex.pick.android.camera.common.tooltip.NullTooltipControllerImpl;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.widget.TouchInterceptableLayout;
import jp.quatenex.pick.android.camera.crop.model.BorderResult;
import jp.quatenex.pick.android.camera.deco.controller.DecoImageManualEditor;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.controller.MarginControllerEmptyImpl;
import jp.quatenex.pick.android.camera.deco.controller.SelectedThumbnailAware;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.DecoConst;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoModelImpl;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.DecoGestureListener;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.deco.stamp.draw.StampDrawActivity;
import jp.quatenex.pick.android.camera.deco.util.CombinePhotoUtil;
import jp.quatenex.pick.android.camera.live.helper.LiveDecoUIChanger;
import jp.quatenex.pick.android.camera.live.model.LiveMode;
import jp.quatenex.pick.android.camera.live.model.LiveModel;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;
import jp.quatenex.pick.android.camera.shooting.controller.OnGestureListenerForCamera;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * This class is for Camera's LiveMode.
 * 
 */
public class DecoControllerImpl implements DecoController {

    public static final LogObject LOG = new LogObject("njapp");

    /**
     * Length in milliseconds of every slide animation built here, both the stamp row slide in
     * closeLiveStamp() and the panel slides in startTranslateAnimation().
     */
    static final int ANI_DURATION = 200;

    /**
     * Bundle key that onSaveState() writes only for an initialized controller; onRestoreState()
     * reads it to decide whether to build the controllers again.
     */
    static final String PARAM_INITED = "inited";

    /**
     * Area code passed to sendEvent() by the stamp-panel buttons (delete, undo, photo, sticker).
     */
    public static final String AREA_CODE_LSP = "cmr_lsp";

    /**
     * Area code passed to sendEvent() by the live frame buttons, and also given to the
     * FrameController.
     */
    public static final String AREA_CODE_LIF = "cmr_lif";

    /**
     * Shared bean container; the constructor takes the download-error listener from it.
     */
    BeanContainer container = BeanContainerImpl.instance();

    private CameraLayoutComposer composer;

    private LiveFilterController filterController;

    private FrameController frameController;

    private StampController stampController;

    private LiveModel liveModel;

    private DecoImageManualEditor decoImageManualEditor;

    private Activity owner;

    /**
     * Set once by initLazily() after views and controllers exist; most public methods do nothing
     * while it is false, because the controller fields are still null then.
     */
    private boolean inited;

    private ViewFindableById viewFindableById;

    private StampShopNewMarkUpdater newMarkUpdater;

    /** view about deco mode */

    private LiveDecoUIChanger decoUIChanger;

    private CombinePhotoUtil combinePhotoUtil;

    private AlbumToCropChannel cropChannel;

    private ScreenScaleUtil scaleUtil;

    private ViewGroup decoParentLayout;

    private ViewGroup detailBtnLayout;

    private View timerSelectLayout;

    private View flashSelectLayout;

    private ImageButton liveBtn;

    /** Live Stamp */
    private View liveStampBtnWrapperLayout;

    private View liveStampBtnContainer;

    /**
     * Toggle that opens and closes the stamp row; selected means closed (see
     * isLiveStampOpenCloseBtnOpened()), and it is hidden while the manual detail layout is shown.
     */
    ImageButton liveStampOpenCloseBtn;

    private View liveStampRowLayout;

    private View textFontBtn;

    private View textColorBtn;

    private View stampUndoBtn;

    private View stampDelBtn;

    /** Live Frame */
    private View liveFrameLayout;

    private View frameResetBtn;

    private View frameManualBtn;

    private View frameCloseBtn;

    /**
     * Host callback used to switch into live stamp when a stamp is selected and to restore the
     * live button icon after a drag over the delete target.
     */
    private LiveStampActivatable liveStampActivatable;

    /**
     * Notified at the end of every deactivate() that reaches its switch, after currLiveMode has
     * been set to OFF.
     */
    private OnLiveModeDeactivatedListener liveModeDeactivatedListener;

    /** Live Filter */
    private View liveFilterLayout;

    /** other layout */
    private TouchInterceptableLayout gestureListenerView;

    private View otherLayout;

    private View galleryPreview;

    private View zoomControlView;

    private View zindexControlLayout;

    /**
     * While true, updateOrientation() skips forwarding the orientation; resumeChangeOrientation()
     * sends the latest stored value once it is cleared.
     */
    private boolean pauseChangeOrientation;

    private DecoGestureListener gestureListener;

    /** Deco area and parameters */
    private Rect decoRect = new Rect();

    /**
     * Model shared by every controller built in initController(); it holds the current DecoType,
     * the aspect ratio, the sizes, the stamp reservation flag and the last stamp tab.
     */
    private DecoModel decoModel = new DecoModelImpl();

    /**
     * Last orientation from onOrientationChanged(); it is kept even before initialization so that
     * initLazily() can apply it.
     */
    private int orientation;

    private ReadableCamera readableCamera;

    /** For Live Camera */
    private LiveMode currLiveMode = LiveMode.OFF;

    /**
     * Set by endDetail() when stamp mode must end but the manual edit menu is still open;
     * onChangedDetailLayoutVisibility(false) completes the end and clears it.
     */
    private boolean endLiveStampReserved = false;

    /**
     * Same as endLiveStampReserved, but for frame mode.
     */
    private boolean endLiveFrameReserved = false;

    /**
     * Tooltip controller with an empty implementation, handed to the stamp controller and the
     * manual editor.
     */
    private TooltipController tooltipController = new NullTooltipControllerImpl();

    private final LiveFilterLib.ReadyPutCallback readyPutCallback;

    private final NStatModeAware nStatModeAware;

    private final OnDownloadExceptionListenerImpl onDownloadExceptionListenerImpl;

    /**
     * Overlay gesture listener, stored even before initialization so that initLazily() can pass it
     * on to the gesture listener built later.
     */
    private OnGestureListenerForCamera overlayGestureListener;

    /**
     * One-shot flag from blockStampPaused(); the delayed pause task in onPause() consumes it and
     * skips pausing the stamp controller that one time.
     */
    private boolean blockStampPaused;

    /**
     * DecoControllerImpl constructor.
     * 
     * @param owner Activity
     * @param viewFindableById
     * @param newMarkUpdater
     * @param liveModel
     * @param composer
     * @param readyPutCallback is a callback defined in LiveFilterLib.
     * @param nStatModeAware
     */
    public DecoControllerImpl(Activity owner, ViewFindableById viewFindableById, StampShopNewMarkUpdater newMarkUpdater, LiveModel liveModel,
            CameraLayoutComposer composer, LiveFilterLib.ReadyPutCallback readyPutCallback, NStatModeAware nStatModeAware) {

        // Only stores collaborators; views and controllers are created later by initLazily(), so
        // the constructor does no layout work.
        this.owner = owner;
        this.viewFindableById = viewFindableById;
        this.newMarkUpdater = newMarkUpdater;
        this.liveModel = liveModel;
        this.composer = composer;
        this.readyPutCallback = readyPutCallback;
        this.nStatModeAware = nStatModeAware;

        // The download-error listener comes from the bean container; activateFrameMode() turns its
        // error toast on and deactivate() turns it off.
        onDownloadExceptionListenerImpl = container.getBean(OnDownloadExceptionListenerImpl.class);

        // Beauty mode is fixed from the statistics mode at construction time; the stamp tab and
        // the draw activity later read it from the model.
        this.decoModel.setBeautyMode(nStatModeAware.getNStatMode() == NStatHelper.NStatMode.BEAUTY);
    }

    /**
     * Initializes views and controllers on first use. sequence of view-relative-methods: this method -> onResume()
     */
    private void initLazily() {
        // Runs the whole setup only once. It must come after init(), because initController()
        // reads readableCamera and decoRect.
        if (!inited) {
            HandyProfiler profiler = new HandyProfiler(LOG);

            initViews();
            initController();

            // An orientation that arrived before initialization is only stored; it is applied here
            // once the frame and stamp controllers exist. Zero is skipped as the starting value.
            if (orientation != 0) {
                updateOrientation();
            }
            // The overlay listener may have been set before gestureListener existed, so it is
            // attached here.
            gestureListener.setOverlayGestureListener(overlayGestureListener);
            inited = true;

            // If onResume() ran before initialization it only cleared the paused flag, so the
            // controllers get their resume here; while paused they wait for the real onResume().
            if (!paused) {
                onResume();
            }

            if (AppConfig.isDebug()) {
                profiler.tockWithInfo("=== DecoControllerImpl.initLazily ===");
            }
        }
    }

    private void initController() {
        // The model is put into live mode before any controller is built with it.
        decoModel.setLiveMode(true);

        frameController = new FrameController(owner, viewFindableById, decoListener, onStateChangedListener, decoModel, new LiveSelectedThumbnailAware(),
                null, layoutHolder, false, AREA_CODE_LIF);
        // Frame and stamp controllers are built first because CombinePhotoUtil, the manual editor
        // and the gesture listener all take them as arguments.
        frameController.lazyInit();

        // Live mode has no margin editing, so the stamp controller and the model share an
        // implementation that does nothing.
        MarginController marginController = new MarginControllerEmptyImpl();

        stampController = new StampController(owner, viewFindableById, decoListener, onStateChangedListener, marginController, decoModel, layoutHolder,
                this.tooltipController, null, null);
        stampController.lazyInit();

        filterController = new LiveFilterController(owner, viewFindableById, liveModel, readyPutCallback, nStatModeAware);

        decoModel.setMarginController(marginController);
        decoModel.setCurrentDecoType(DecoType.NONE);

        combinePhotoUtil = new CombinePhotoUtil(filterController, frameController, stampController, null, null, null, decoModel);

        decoImageManualEditor = new DecoImageManualEditor(owner, frameController, stampController, decoModel, layoutHolder, onStateChangedListener,
                tooltipController);
        // setDetailBtnLayout() calls into decoImageManualEditor, so it must follow the editor's
        // construction.
        layoutHolder.setDetailBtnLayout();
        decoImageManualEditor.lazyInit();

        scaleUtil = new ScreenScaleUtil(owner, decoModel, combinePhotoUtil, decoListener);
        stampController.setScaleUtil(scaleUtil);

        gestureListener = new DecoGestureListener(stampController, stampController, layoutHolder, null, null);

        initCropChannel();
        // The stamp button row is made visible before the stamp, frame and filter listeners are
        // wired.
        viewFindableById.findViewById(R.id.live_stamp_bottom_btn_layout).setVisibility(View.VISIBLE);
        // Also assigns liveStampOpenCloseBtn, which endLiveDecoNow() and several layoutHolder
        // methods use, so it must run before them.
        initLiveStampBtnListener();
        initLiveFrameBtnListener();
        initLiveFilterBtnListener();

        decoUIChanger = new LiveDecoUIChanger(owner, null, stampController);

        // UI setting
        endLiveDecoNow();

        gestureListenerView.init(liveStampActivatable, stampController, gestureListener, layoutHolder);

        // The no-argument pass runs before the sizes are known; the second pass, after the preview
        // and deco sizes are set from decoRect, computes the values that depend on the model.
        AspectRatio.computeAll(owner);
        // Any camera ratio other than 1:1 is treated as 3:4.
        decoModel.setAspectRatio((readableCamera.getAspectRatioType() == AspectRatioType.ONE_TO_ONE) ? AspectRatio.ONE_TO_ONE : AspectRatio.THREE_TO_FOUR);
        decoModel.setPreviewSize(new jp.quatenex.pick.android.camera.deco.model.Size(decoRect.width(), decoRect.height()));
        decoModel.setDecoAreaSize(new jp.quatenex.pick.android.camera.deco.model.Size(decoRect.width(), decoRect.height()));

        AspectRatio.computeAll(owner, decoModel);
        frameController.onAspectRatioChanged();
    }

    private void sendEvent(String areaCode, String itemCode) {
        // Every event carries the statistics mode that is current at send time, not the one read
        // in the constructor.
        NStatHelper.sendEvent(this.nStatModeAware.getNStatMode(), areaCode, itemCode);
    }

    private void initLiveFrameBtnListener() {
        frameCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(AREA_CODE_LIF, "liveframeclosebutton");
                // Closing the frame panel goes through the same animated deactivate() path as a
                // mode switch, so the listener is notified.
                deactivate(true);
            }
        });

        frameResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(AREA_CODE_LIF, "originalbutton");
                frameController.reset();
            }
        });

        frameManualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(AREA_CODE_LIF, "detailbutton");
                // The manual button only toggles the detail edit layout;
                // onChangedDetailLayoutVisibility() then hides or restores the frame buttons.
                decoImageManualEditor.toggleDetailEditLayout();
            }
        });
    }

    private void initLiveFilterBtnListener() {
        liveFilterLayout.findViewById(R.id.live_filter_close_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The filter close button uses the filter mode's own area code instead of a
                // constant from this class.
                sendEvent(LiveMode.FILTER.nStatAreaCode, "livefilterclosebutton");
                deactivate(true);
            }
        });
    }

    /**
     * Callbacks from the frame, stamp and scale controllers. Several are empty because live mode
     * has no save progress, flip or motion handling.
     */
    private DecoListener decoListener = new DecoListener() {

        @Override
        public boolean updateThumbnail(SafeBitmap bitmap) {
            return frameController.updateThumbnail(bitmap);
        }

        @Override
        public boolean isStampMode() {
            return stampController.isStampMode();
        }

        @Override
        public void onStampSelected(DecoType type) {
            // Choosing a stamp from any source asks the host to switch into live stamp mode.
            if (liveStampActivatable != null) {
                liveStampActivatable.activateLiveStamp();
            }
        }

        @Override
        public void onProgressStatusChanged(boolean isSaving) {
        }

        @Override
        public void onReadyFrame() {
        }

        @Override
        public void onFlipEnd() {
        }

        @Override
        public void onFrameChanged(boolean showManualLayout, boolean isNotDecoAnimator) {
            // for not displaying manual button about Frame
            decoImageManualEditor.refreshData(DecoType.FRAME);
            // Button changes apply only while frame mode is current, so a frame change during
            // another mode leaves the buttons alone.
            if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
                // No frame selected: an open detail menu is closed with animation; otherwise the
                // reset and manual buttons are hidden, since there is nothing to edit.
                if (frameController.getSelectedFrame() == null) {
                    if (decoImageManualEditor.isManualEditMenuVisible()) {
                        decoImageManualEditor.closeDetailEditLayout(true);
                    } else {
                        frameManualBtn.setVisibility(View.GONE);
                        frameResetBtn.setVisibility(View.GONE);
                    }

                } else {
                    if (showManualLayout) {
                        decoImageManualEditor.showDetailEditLayout();
                    }
                    // The reset and manual buttons stay hidden while the detail menu covers them,
                    // and come back in the branch for a hidden menu.
                    if (!decoImageManualEditor.isManualEditMenuVisible()) {
                        frameManualBtn.setVisibility(View.VISIBLE);
                        frameResetBtn.setVisibility(View.VISIBLE);
                    }

                }
            }
        }

        @Override
        public void onTransformStarted(boolean isVertical, int rotateTo) {
        }

        @Override
        public void onTransformEnded() {
        }

        @Override
        public void onShowScaledCombineView(boolean show) {
            // The frame overlay is hidden while the scaled combined view is shown and visible
            // otherwise.
            frameController.setFrameVisibility(show ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onResetScale() {
            stampController.resetScale();
        }

        @Override
        public void onDecoMotionScroll(Point srcPoint) {
        }

        @Override
        public void onDecoMotionReset() {
        }

        @Override
        public Bitmap onApplyBHST(Bitmap curDecoBitmap, DecoImageProperties props) {
            return decoImageManualEditor.runBHSTImmediately(curDecoBitmap, props);
        }

        @Override
        public void onCurrentScaleMatrixChanged(Matrix currentScaleMatrix, float calculatedScale, boolean immediately, boolean stampScaleChanged) {
            // Scale changes from ScreenScaleUtil are applied to the stamps only; the frame is not
            // rescaled here.
            stampController.applyScale(currentScaleMatrix);
        }
    };

    /**
     * Reacts to the manual detail layout opening and closing, and finishes any mode end that was
     * reserved while it was open.
     */
    private OnStateChangedListener onStateChangedListener = new OnStateChangedListener() {
        @Override
        public void onStateChanged() {

        }

        @Override
        public void onChangedDetailLayoutVisibility(boolean isVisible) {
            // for disabling and hiding live stamp detail button while editing stamp
            if (isVisible) {
                liveModel.setDetailModeFlag(true);
                endLiveStampReserved = false;
                endLiveFrameReserved = false;
                liveStampOpenCloseBtn.setVisibility(View.GONE);
                frameManualBtn.setVisibility(View.GONE);
                frameResetBtn.setVisibility(View.GONE);
                frameCloseBtn.setVisibility(View.GONE);
            } else {
                liveModel.setDetailModeFlag(false);
                liveStampOpenCloseBtn.setVisibility(View.VISIBLE);
                // The frame flag is copied before the branch below clears it, so the frame buttons
                // are not shown again for a frame mode that is ending.
                boolean isEndLiveFrameReserved = endLiveFrameReserved;
                // Completes a deactivation that endDetail() postponed: the panel slides out and
                // the mode is turned off without a second animation.
                if (endLiveStampReserved) {
                    startLiveStampWithAnimation(false);
                    endLiveStampReserved = false;
                    deactivateStampMode(false);
                } else if (endLiveFrameReserved) {
                    startLiveFrameWithAnimation(false);
                    endLiveFrameReserved = false;
                    deactivateFrameMode(false);
                }
                frameCloseBtn.setVisibility(View.VISIBLE);
                // Frame buttons come back only when frame mode stays active with a selected frame,
                // and the manual button is highlighted when the frame's image properties were
                // changed.
                if (decoModel.getCurrentDecoType() == DecoType.FRAME && !isEndLiveFrameReserved && frameController.getSelectedFrame() != null) {
                    frameResetBtn.setVisibility(View.VISIBLE);
                    frameManualBtn.setVisibility(View.VISIBLE);
                    setFrameManualBtnHighlight(frameController.getCurrentImageProperties().isPropertiesChanged());
                }
            }

            // In stamp mode the z-order buttons are disabled while the detail layout is open, and
            // the stamp detail button shows whether the focused stamp's properties were changed.
            if (decoModel.getCurrentDecoType() == DecoType.STAMP) {
                stampController.setZindexBtnsEnabled(!isVisible);
                stampController.onChangedDetailLayoutVisibility(isVisible);
                decoImageManualEditor.setDetailBtnStatus(stampController.getFocusedStampImageProperties().isPropertiesChanged(), !isVisible);
            }
        }
    };

    /**
     * Layout queries and button state setters used by the stamp, frame and manual-edit
     * controllers. It caches the deco rectangle, the bottom control rectangle and the set of views
     * where stamps may not be placed.
     */
    private DecoLayoutHolder layoutHolder = new DecoLayoutHolder() {

        private Rect decoArea;

        private Rect bottomAreaRect = new Rect();

        // Views that block stamp placement. A true value means only the width of the view's first
        // child counts as its area, as used in contains().
        private Map<View, Boolean> stampNotAddableViewMap = new HashMap<View, Boolean>();

        @Override
        public void setTextStampFontBtnEnabled(boolean enabled) {
            textFontBtn.setEnabled(enabled);
            DecoUIChanger.enableDecoButtonText((Button) textFontBtn, enabled);
        }

        @Override
        public void setTextStampColorBtnEnabled(boolean enabled) {
            textColorBtn.setEnabled(enabled);
            DecoUIChanger.enableDecoButtonText((Button) textColorBtn, enabled);
        }

        @Override
        public void setStampUndoBtnEnabled(boolean enabled) {
            stampUndoBtn.setEnabled(enabled);
            DecoUIChanger.enableDecoButtonText((Button) stampUndoBtn, enabled);
        }

        @Override
        public void setStampUndoBtnClickable(boolean clickable) {
            stampUndoBtn.setClickable(clickable);
        }

        @Override
        public void setDetailBtnVisibility(int visibility) {
            // The editor is null until initController() builds it, so calls made before then are
            // ignored.
            if (decoImageManualEditor != null) {
                decoImageManualEditor.setDetailEditBtnVisibility(visibility);
            }
        }

        @Override
        public void setDetailBtnClickable(boolean clickable) {
            // In frame mode the frame's own manual button is changed; in other modes the manual
            // editor's detail button is changed.
            if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
                frameManualBtn.setClickable(clickable);
            } else if (decoImageManualEditor != null) {
                decoImageManualEditor.setDetailEditBtnClickable(clickable);
            }
        }

        @Override
        public void setDetailBtnHighlight(boolean isHighlight) {
            if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
                setFrameManualBtnHighlight(isHighlight);
            } else if (decoImageManualEditor != null) {
                decoImageManualEditor.setDetailBtnHighlight(isHighlight);
            }
        }

        @Override
        public void setStampDeleteBtnLongClickListener() {
            // nothing in stamp-live-mode
        }

        @Override
        public void setStampDeleteBtnEnabled(boolean enabled) {
            stampDelBtn.setEnabled(enabled);
            DecoUIChanger.enableDecoButtonText((Button) stampDelBtn, enabled);
        }

        @Override
        public void setStampDeleteBtnPressed(boolean pressed) {
            if (stampDelBtn.isShown()) {
                stampDelBtn.setPressed(pressed);
            } else if (pressed) {
                liveBtn.setImageResource(R.drawable.camera_take_btn_stamp_del);
            } else {
                liveStampActivatable.updateLiveButtonsByStatus();
            }
        }

        @Override
        public boolean isTextColorChangeMode() {
            return false;
        }

        @Override
        public boolean isBrushMode() {
            return false;
        }

        @Override
        public boolean isManualMode() {
            // The detail layout exists only after the manual editor inflates it, so a missing view
            // counts as not in manual mode.
            View liveStampManualLayout = viewFindableById.findViewById(R.id.detail_mode_layout_inflated_id);
            return (liveStampManualLayout != null && liveStampManualLayout.getVisibility() == View.VISIBLE);
        }

        @Override
        public boolean isBottomArea(Point point) {
            boolean isBottomArea = false;
            // The bottom control rectangle is cached after the first non-empty read; before layout
            // it stays empty and every point counts as outside the bottom area.
            if (bottomAreaRect.isEmpty()) {
                viewFindableById.findViewById(R.id.bottom_control_bg).getGlobalVisibleRect(bottomAreaRect);
            }
            // A point counts as bottom area when it lies below the top edge of the bottom control
            // background, e.g. a top of 1500 puts y = 1600 inside and y = 1400 outside.
            if (!bottomAreaRect.isEmpty() && bottomAreaRect.top < point.y) {
                isBottomArea = true;
            }
            return isBottomArea;
        }

        @Override
        public boolean ableToShowZIndexControllerAndDetailBtn() {
            // Always true outside live stamp mode; inside it, true only while the stamp row is
            // shown.
            return ((currLiveMode != LiveMode.STAMP) || (liveStampRowLayout.getVisibility() == View.VISIBLE));
        }

        @Override
        public ViewGroup getParentLayout() {
            return decoParentLayout;
        }

        @Override
        public Rect getDecoArea() {
            // Each branch below copies the cached rectangle before trimming its bottom, so the
            // cached deco area itself never shrinks.
            Rect decoArea = this.getDecoRect();
            Rect galleryRect = new Rect();

            // An open gallery preview takes priority; otherwise the open filter or frame panel
            // limits the area. E.g. a cached bottom of 1600 and a frame panel top of 1300 give a
            // deco area ending at 1300.
            if (galleryPreview.getVisibility() == View.VISIBLE) {
                decoArea = new Rect(decoArea);
                galleryPreview.getGlobalVisibleRect(galleryRect);
                decoArea.bottom = galleryRect.top;
            } else if (decoModel.getCurrentDecoType() == DecoType.FILTER) {
                decoArea = new Rect(decoArea);
                viewFindableById.findViewById(R.id.live_filter_layout).getGlobalVisibleRect(galleryRect);

                decoArea.bottom = galleryRect.top;
            } else if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
                decoArea = new Rect(decoArea);
                viewFindableById.findViewById(R.id.live_frame_layout).getGlobalVisibleRect(galleryRect);
                decoArea.bottom = galleryRect.top;
            }

            return decoArea;
        }

        // The area is the union of the center control and the top and bottom ratio bars. It is
        // cached only when non-empty, so calls made before layout compute it again each time.
        private Rect getDecoRect() {
            if (decoArea != null) {
                return decoArea;
            }

            Rect computedRect = new Rect();
            Rect ratioRect = new Rect();
            viewFindableById.findViewById(R.id.center_control_layout).getGlobalVisibleRect(computedRect);
            viewFindableById.findViewById(R.id.top_ratio_bg).getGlobalVisibleRect(ratioRect);
            computedRect.union(ratioRect);
            viewFindableById.findViewById(R.id.bottom_ratio_bg).getGlobalVisibleRect(ratioRect);
            computedRect.union(ratioRect);
            if (!computedRect.isEmpty()) {
                decoArea = computedRect;
            }

            return computedRect;
        }

        @Override
        public void bringToFrontBottomLayout() {
            otherLayout.bringToFront();
            otherLayout.invalidate();
        }

        @Override
        public boolean isStampAddableArea(Point point) {
            // A point is usable only inside the current deco area and outside every visible
            // blocking view.
            Rect area = this.getDecoArea();
            if (area.contains(point.x, point.y)) {
                // The fixed blocking views are added once, on first use, since they all exist
                // after initViews().
                if (stampNotAddableViewMap.isEmpty()) {
                    stampNotAddableViewMap.put(liveStampRowLayout, false);
                    stampNotAddableViewMap.put(liveStampOpenCloseBtn, false);
                    stampNotAddableViewMap.put(zindexControlLayout, false);
                    stampNotAddableViewMap.put(detailBtnLayout, false);
                }

                // The detail layout is inflated later, so it is added as soon as it is found.
                View detailLayout = viewFindableById.findViewById(R.id.detail_mode_layout_inflated_id);
                if (detailLayout != null && !stampNotAddableViewMap.containsKey(detailLayout)) {
                    stampNotAddableViewMap.put(detailLayout, false);
                }

                // Timer and flash views can be set at any time through their setters, so they are
                // put again on each call with the first-child width rule.
                if (timerSelectLayout != null) {
                    stampNotAddableViewMap.put(timerSelectLayout, true);
                }
                if (flashSelectLayout != null) {
                    stampNotAddableViewMap.put(flashSelectLayout, true);
                }

                for (View v : stampNotAddableViewMap.keySet()) {
                    if (contains(v, point, stampNotAddableViewMap.get(v))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean isIgnoreLongClickArea(Point point) {
            // Long clicks are ignored over the visible part of the timer or flash selection view.
            return (timerSelectLayout != null && contains(timerSelectLayout, point, true)) || (flashSelectLayout != null && contains(flashSelectLayout, point, true));
        }

        // Only visible views can contain the point. With considerWidth the view must be a
        // ViewGroup, and its right edge is cut to its first child's width: a rect from 0 to 720
        // with a 200-wide child becomes 0 to 200.
        private boolean contains(View v, Point point, boolean considerWidth) {
            boolean contain = false;
            if (v.getVisibility() == View.VISIBLE) {
                Rect rect = new Rect();
                v.getGlobalVisibleRect(rect);
                if (considerWidth) {
                    int width = ((ViewGroup) v).getChildAt(0).getWidth();
                    rect.right = rect.left + width;
                }
                contain = rect.contains(point.x, point.y);
            }
            return contain;
        }

        @Override
        public void setDetailBtnLayout() {
            decoImageManualEditor.setManualEditBtn(detailBtnLayout);
        }
    };

    /**
     * Gives the frame controller a thumbnail that matches the current aspect ratio, decoding a new
     * bitmap from resources on every call.
     */
    private class LiveSelectedThumbnailAware implements SelectedThumbnailAware {
        @Override
        public SafeBitmap getSelectedThumbnail() {

            if (decoModel.getAspectRatio() == AspectRatio.ONE_TO_ONE) {
                return new SafeBitmap(BitmapFactory.decodeResource(owner.getResources(), R.drawable.camera_liveframe_11), "liveFrameThumb11");
            }
            return new SafeBitmap(BitmapFactory.decodeResource(owner.getResources(), R.drawable.camera_liveframe_34), "liveFrameThumb34");
        }
    }

    private void initViews() {

        // Each stub is inflated once; initLazily() keeps this from running a second time, since an
        // inflated stub leaves the view hierarchy.
        ViewStub liveStub = (ViewStub) viewFindableById.findViewById(R.id.live_support_stub);
        liveStub.inflate();

        ViewStub liveFrameStub = (ViewStub) viewFindableById.findViewById(R.id.live_frame_support_stub);
        liveFrameStub.inflate();

        ViewStub inflater = (ViewStub) viewFindableById.findViewById(R.id.live_layout_stub);
        View liveLayoutView = inflater.inflate();

        gestureListenerView = (TouchInterceptableLayout) viewFindableById.findViewById(R.id.stamp_gesture_listener_layout);

        liveStampBtnContainer = liveLayoutView.findViewById(R.id.live_stamp_btn_container);
        liveStampBtnWrapperLayout = liveLayoutView.findViewById(R.id.live_stamp_btn_wrapper_layout);
        liveStampRowLayout = liveLayoutView.findViewById(R.id.live_stamp_row_layout);
        textFontBtn = liveLayoutView.findViewById(R.id.text_font_btn);
        textColorBtn = liveLayoutView.findViewById(R.id.text_color_btn);
        stampUndoBtn = liveLayoutView.findViewById(R.id.stamp_undo_btn);
        stampDelBtn = liveLayoutView.findViewById(R.id.stamp_delete_btn);
        // The detail button layout is the first child of the overlay container, not the container
        // itself.
        detailBtnLayout = (ViewGroup) ((ViewGroup) liveLayoutView.findViewById(R.id.deco_detail_overlay_btn_layout)).getChildAt(0);

        frameResetBtn = liveLayoutView.findViewById(R.id.frame_reset_btn);
        // The frame manual button is the first child of its wrapper; setFrameManualBtnHighlight()
        // expects it to be a ViewGroup holding an ImageView and then a TextView.
        frameManualBtn = ((ViewGroup) liveLayoutView.findViewById(R.id.frame_detail_btn)).getChildAt(0);
        frameCloseBtn = liveLayoutView.findViewById(R.id.live_frame_close_btn);

        otherLayout = viewFindableById.findViewById(R.id.preview_layout_inner);
        liveBtn = (ImageButton) viewFindableById.findViewById(R.id.live_btn);
        galleryPreview = viewFindableById.findViewById(R.id.album_preview_layout);
        zoomControlView = viewFindableById.findViewById(R.id.zoom_control);
        decoParentLayout = (ViewGroup) viewFindableById.findViewById(R.id.preview_layout_inner_container);
        zindexControlLayout = liveLayoutView.findViewById(R.id.zindex_btn_parent_layout);

        liveFrameLayout = liveLayoutView.findViewById(R.id.live_frame_layout);
        liveFilterLayout = liveLayoutView.findViewById(R.id.live_filter_layout);
    }

    @Override
    public void init(LiveStampActivatable liveStampActivatable, OnLiveModeDeactivatedListener liveModeDeactivatedListener, ReadableCamera readableCamera,
            Rect decoRect) {

        // Stores the collaborators and copies decoRect, so later changes to the caller's rectangle
        // do not reach this controller.
        this.liveStampActivatable = liveStampActivatable;
        this.liveModeDeactivatedListener = liveModeDeactivatedListener;
        this.decoRect.set(decoRect);
        this.readableCamera = readableCamera;

        // If the controllers already exist, the aspect ratio and sizes are applied again at once,
        // the same way initController() does; otherwise initController() picks them up from the
        // stored values.
        if (frameController != null) {

            decoModel.setAspectRatio((readableCamera.getAspectRatioType() == AspectRatioType.ONE_TO_ONE) ? AspectRatio.ONE_TO_ONE : AspectRatio.THREE_TO_FOUR);
            decoModel.setPreviewSize(new jp.quatenex.pick.android.camera.deco.model.Size(decoRect.width(), decoRect.height()));
            decoModel.setDecoAreaSize(new jp.quatenex.pick.android.camera.deco.model.Size(decoRect.width(), decoRect.height()));

            AspectRatio.computeAll(owner, decoModel);
            frameController.onAspectRatioChanged();
        }
    }

    private void endLiveDecoNow() {
        // The mode is captured because currLiveMode can change before the menu-close callback
        // runs; deactivate() sets it to OFF right after starting this.
        final LiveMode currMode = currLiveMode;

        // The mode's panel is hidden at once with no animation, unlike the animated path through
        // endLiveDeco().
        if (currMode == LiveMode.STAMP) {
            liveStampBtnContainer.setVisibility(View.GONE);
            liveStampOpenCloseBtn.setSelected(false);
        } else if (currMode == LiveMode.FRAME) {
            liveFrameLayout.setVisibility(View.GONE);
            frameResetBtn.setVisibility(View.GONE);
            frameManualBtn.setVisibility(View.GONE);
        } else if (currMode == LiveMode.FILTER) {
            liveFilterLayout.setVisibility(View.GONE);
        }

        // The menu is closed without animation, and the captured mode is deactivated when the
        // close ends or fails, so an animation error still turns the mode off.
        decoImageManualEditor.closeManualEditMenu(true, false, new AnimationEndListener() {

            @Override
            public void onAnimationError() {
                deactivateModeAfterAnimation(currMode);
            }

            @Override
            public void onAnimationEnd() {
                deactivateModeAfterAnimation(currMode);
            }
        });
        setStampDelBtnPosition();
    }

    /**
     * Deactivates with animation turned off, since the panels were already hidden by
     * endLiveDecoNow().
     */
    private void deactivateModeAfterAnimation(final LiveMode currMode) {
        if (currMode == LiveMode.STAMP) {
            deactivateStampMode(false);
        } else if (currMode == LiveMode.FRAME) {
            deactivateFrameMode(false);
        } else if (currMode == LiveMode.FILTER) {
            deactivateFilterMode(false);
        }
    }

    /**
     * Animated end: an open manual menu is closed first and the mode end is reserved; otherwise
     * the current mode's panel slides out.
     */
    private void endLiveDeco() {
        if (decoImageManualEditor.isManualEditMenuVisible()) {
            endDetail();
        } else if (currLiveMode == LiveMode.STAMP) {
            startLiveStampWithAnimation(false);
        } else if (currLiveMode == LiveMode.FRAME) {
            startLiveFrameWithAnimation(false);
        } else if (currLiveMode == LiveMode.FILTER) {
            startLiveFilterWithAnimation(false);
        }
    }

    /**
     * The reserved flag makes onChangedDetailLayoutVisibility(false) finish the stamp or frame
     * deactivation once the menu is closed with animation.
     */
    private void endDetail() {
        if (currLiveMode == LiveMode.STAMP) {
            endLiveStampReserved = true;
        } else if (currLiveMode == LiveMode.FRAME) {
            endLiveFrameReserved = true;
        }
        decoImageManualEditor.closeManualEditMenu(true, true, null);
    }

    private void initCropChannel() {
        AlbumToCropChannel.OnCropResultListener listener = new AlbumToCropChannel.OnCropResultListener() {

            @Override
            public void onResult(SafeBitmap safeBitmap, BorderResult result) {
                // A null result means the crop was cancelled, and the stamp selection is cleared.
                if (safeBitmap == null) {
                    // crop cancelled
                    stampController.selectStamp(null, DecoType.STAMP, true);
                } else {
                    Bitmap bitmap = safeBitmap.getBitmap();
                    // Without a bitmap the result is released and the selection cleared, so
                    // nothing is added.
                    if (bitmap == null) {
                        stampController.selectStamp(null, DecoType.STAMP, true);
                        safeBitmap.release();
                        return;
                    }

                    // On success the photo is cached, turned into a stamp sized to the bitmap at
                    // the crop's display scale, saved to photo stamp history and placed at once at
                    // the deco center.
                    decoModel.setBorderLastEdit(result.borderLastEdit);
                    MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);
                    Stamp biStamp = Stamp.valueOf(safeBitmap.uri, result.getDsiaplayScale(), bitmap.getWidth(), bitmap.getHeight());

                    // for photo stamp
                    stampController.selectStamp(biStamp, DecoType.STAMP, true);
                    MyStampHelper.save(safeBitmap, HistoryType.MYSTAMP_PHOTO, result.getDsiaplayScale(), true);
                    safeBitmap.release();

                    addReservedStamp();
                }
            }

        };

        cropChannel = new AlbumToCropChannel(owner, AlbumToCropChannel.StrategyType.LIVE_PHOTO_STAMP, listener);
    }

    private void initLiveStampBtnListener() {
        liveStampOpenCloseBtn = (ImageButton) liveStampBtnContainer.findViewById(R.id.live_stamp_open_close_btn);
        liveStampOpenCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickLiveCloseBtn(v);
            }
        });

        initStampTabBtnListener();
        initPhotoStampBtnListener();
        initStampDrawBtnListener();
        initStampUndoBtnListener();
        initStampDeleteBtnListener();

    }

    private void initStampDrawBtnListener() {
        Button stampDrawBtn = (Button) liveStampBtnContainer.findViewById(R.id.stamp_draw_btn);

        stampDrawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The draw screen gets the current deco area size, which is already trimmed by any
                // open panel.
                Rect decoRect = layoutHolder.getDecoArea();
                StampDrawActivity.startActivityForResult(owner, decoRect.width(), decoRect.height(), false, decoModel.isBeautyMode());
            }
        });
    }

    private void initStampDeleteBtnListener() {
        Button deleteBtn = (Button) liveStampBtnContainer.findViewById(R.id.stamp_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the button is not clickable or the stamp manual mode is
                // animating.
                if (!v.isClickable() || stampController.isManualModeAnimating()) {
                    return;
                }
                sendEvent(AREA_CODE_LSP, "deletebutton");
                // The stamp controller's clear-all counter decides whether this tap clears every
                // stamp or removes only the focused one; a long press always clears all.
                if (stampController.incrementAndGetClearAllState()) {
                    stampController.clearAllStamp(v, true);
                } else {
                    stampController.onClickStampDeleteBtn();
                }
            }
        });

        deleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stampController.clearAllStamp(v, false);
                return true;
            }
        });
    }

    private void initStampUndoBtnListener() {
        Button undoBtn = (Button) liveStampBtnContainer.findViewById(R.id.stamp_undo_btn);
        undoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(AREA_CODE_LSP, "undobutton");
                // Undo, photo and sticker taps reset the delete counter, so clear-all steps do not
                // carry over between actions.
                stampController.resetDeleteCount();
                stampController.undo();
            }
        });
    }

    private void initPhotoStampBtnListener() {
        Button photoStampBtn = (Button) liveStampBtnContainer.findViewById(R.id.stamp_photo_btn);
        photoStampBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isClickable()) {
                    return;
                }
                sendEvent(AREA_CODE_LSP, "photobutton");
                stampController.resetDeleteCount();

                GalleryStarter starter = new GalleryStarter(owner, cropChannel, decoModel.getPhotoStampParam());
                // Request code 1002 is passed to the gallery starter, and the result comes back to
                // cropChannel.onActivityResult().
                starter.start(1002);
            }
        });

    }

    private void initStampTabBtnListener() {
        Button liveStampBtn = (Button) liveStampBtnContainer.findViewById(R.id.deco_grid_btn);

        liveStampBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isClickable()) {
                    return;
                }
                sendEvent(AREA_CODE_LSP, "stickerbutton");
                stampController.resetDeleteCount();
                // The stamp tab opens only after the preload service is bound, with a progress
                // shown while waiting.
                PreloadServiceHelper.waitBoundWithProgressAndRunRunnable(owner, PreloadDecoService.class, new Runnable() {
                    @Override
                    public void run() {
                        // This request code must match the DecoConst.REQ_CODE_SELECT_STAMP branch in
                        // onActivityResult().
                        StampTabActivity.startActivity(owner, DecoConst.REQ_CODE_SELECT_STAMP, decoModel.getLastSelectedStampTab(),
                                DecoListHelper.getComputedListHeight(owner), false, StampTabActivity.FromType.LIVE_MODE, decoModel.isBeautyMode());
                    }
                });

            }
        });
    }

    /**
     * The event name follows the state before the toggle: an open row logs a close and a closed
     * row logs an open.
     */
    protected void onClickLiveCloseBtn(View v) {
        final boolean isClosed = isLiveStampOpenCloseBtnOpened();

        sendEvent(LiveMode.STAMP.nStatAreaCode, isClosed ? "livestampclosebutton" : "livestampopenbutton");

        closeLiveStamp(isClosed);
    }

    boolean isLiveStampOpenCloseBtnOpened() {
        return !liveStampOpenCloseBtn.isSelected();
    }

    /**
     * With closeFlag true the row slides down by its own height and is then hidden; with false it
     * slides up from that offset. E.g. a 180-pixel row moves from 0 to 180 when closing.
     */
    void closeLiveStamp(final boolean closeFlag) {
        liveStampOpenCloseBtn.setSelected(closeFlag);

        // The height is read before the camera control layout is resized, so the slide distance
        // uses the row's current size.
        int startBottomPosition = liveStampRowLayout.getHeight();
        composer.adjustCameraControlLayout(true, closeFlag ? R.dimen.live_stamp_close_control_height : R.dimen.live_stamp_control_initial_height);
        final TranslateAnimation transAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, closeFlag ? 0
                : startBottomPosition, Animation.ABSOLUTE, closeFlag ? startBottomPosition : 0.0f);
        // The row is made visible before the animation so that it is drawn while sliding out; the
        // end listener then hides it.
        liveStampRowLayout.setVisibility(View.VISIBLE);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);

        animSet.setDuration(ANI_DURATION);

        animSet.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                liveStampRowLayout.setVisibility(closeFlag ? View.GONE : View.VISIBLE);

                // 대상하고 있는 스템프가 없을 때의 대응을 위해서 LiveStampRowLayout의 상태가 확정 될때
                // Del btn의 위치는 여기서 결정한다.
                setStampDelBtnPosition();
                // Z-order buttons and the stamp detail button are shown only while a stamp has
                // focus and the row is open.
                if (stampController.hasFocusedStamp()) {
                    stampController.setZindexBtnsEnabled(!closeFlag);
                    decoImageManualEditor.setDetailEditBtnVisibility(closeFlag ? View.GONE : View.VISIBLE);
                }
            }
        });
        // The animation runs on the wrapper layout that contains the row, not on the row itself.
        liveStampBtnWrapperLayout.startAnimation(animSet);
    }

    /**
     * Switches both the icon and the label color of the frame manual button between the changed
     * and normal looks.
     */
    private void setFrameManualBtnHighlight(boolean isHighlight) {
        ViewGroup ll = (ViewGroup) frameManualBtn;
        ImageView iv = (ImageView) ll.getChildAt(0);
        TextView tv = (TextView) ll.getChildAt(1);
        Resources r = ll.getContext().getResources();

        if (isHighlight) {
            iv.setImageResource(R.drawable.camera_selector_manual_edit_changed_btn);
            tv.setTextColor(r.getColor(R.color.detail_btn_highlight_color));
        } else {
            iv.setImageResource(R.drawable.camera_selector_manual_edit_btn);
            tv.setTextColor(r.getColor(R.color.detail_btn_normal_color));
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // An activity result can arrive before any mode was activated, so the controllers are
        // built here. init() must therefore have been called already.
        initLazily();

        if (!inited) {
            return false;
        }
        // The crop channel is asked first; it handles its gallery and crop requests, such as the
        // 1002 photo stamp request.
        if (cropChannel.onActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        if (requestCode == DecoConst.REQ_CODE_STAMP_DRAW) {
            onStampDrawResult(resultCode, data);
            return true;
        }
        if (requestCode == DecoConst.REQ_CODE_SELECT_STAMP) {
            // The last stamp tab is stored from the result before the result code is checked, so
            // this branch expects data to be non-null.
            decoModel.setLastSelectedStampTab((StampTabType) data.getSerializableExtra("stampTapType"));
            if (resultCode == Activity.RESULT_OK) {
                // Photo stamps from history load their bitmap asynchronously; other stamps are
                // selected now and reserved, to be placed at the deco center by the next
                // onResume().
                if (data.getBooleanExtra("selectedPhotoStamp", false)) {
                    onPhotoStampFromHistory((Stamp) data.getSerializableExtra("selectedStamp"));
                } else {
                    stampController.selectStamp((Stamp) data.getSerializableExtra("selectedStamp"), DecoType.STAMP, true);
                    decoModel.setStampReserved(true);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Non-OK results are ignored. On success the drawn stamp is loaded by its GUID, selected at
     * scale 1 and added at the center the draw screen returned.
     */
    private void onStampDrawResult(int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final String guid = data.getStringExtra("resultPhotoUri");
            MyStampHelper.getBitmapAsync(owner, guid, false, new MyStampHelper.OnMyStampBitmapLoadListener() {
                @Override
                public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                    if (myStampBitmap != null && myStampBitmap.getBitmap() != null) {
                        PointF centerCoord = (PointF) data.getParcelableExtra("resultStampCenter");
                        Rect decoRect = layoutHolder.getDecoArea();
                        // Without a returned center the stamp goes to half the deco area's width
                        // and height; otherwise y is moved down by the area top, e.g. top 100 and
                        // yPos 300 give y = 400.
                        Point point = centerCoord == null ? new Point(decoRect.width() / 2, decoRect.height() / 2) : new Point((int) centerCoord.xPos,
                                decoRect.top + (int) centerCoord.yPos);

                        Stamp stamp = Stamp.valueOf(myStampBitmap.uri, 1, myStampBitmap.getWidth(), myStampBitmap.getHeight());
                        stampController.selectStamp(stamp, DecoType.STAMP, true);
                        stampController.addStamp(point, false);
                        myStampBitmap.release();
                    }
                }

                @Override
                public boolean isShowingProgress() {
                    return true;
                }
            });
        }
    }

    private void onPhotoStampFromHistory(final Stamp stamp) {
        MyStampHelper.getBitmapAsync(owner, stamp.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                if (myStampBitmap != null && myStampBitmap.getBitmap() != null) {
                    Bitmap bitmap = myStampBitmap.getBitmap();
                    Stamp biStamp = Stamp.valueOf(myStampBitmap.uri, stamp.getRawScale(), bitmap.getWidth(), bitmap.getHeight());
                    stampController.selectStamp(biStamp, DecoType.STAMP, true);
                    myStampBitmap.release();

                    // While paused only the reservation is set, so the stamp is added when
                    // onResume() runs; otherwise it is placed at once.
                    if (paused) {
                        decoModel.setStampReserved(true);
                    } else {
                        addReservedStamp();
                    }
                }
            }

            @Override
            public boolean isShowingProgress() {
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        // The flag is cleared even before initialization, so that initLazily() knows it should
        // resume the controllers itself.
        paused = false;

        if (inited) {
            // The image memory cache is cleared and the downloader gets this activity again;
            // onPause() sets the downloader context to null.
            CameraImageCacheHelper.clearMemoryCache(false);
            CameraImageDownloaderHelper.setCurrentContext(owner);
            frameController.onResume();
            stampController.onResume();
            filterController.onResume();
            decoImageManualEditor.onResume();

            if (decoModel.isStampReserved()) {
                addReservedStamp();
            }
        }
    }

    /**
     * Reserved stamps are always placed at the center of the rectangle given to init(), and the
     * reservation is cleared so they are added only once.
     */
    private void addReservedStamp() {
        stampController.addStamp(new Point(decoRect.centerX(), decoRect.centerY()), false);
        decoModel.setStampReserved(false);
    }

    /**
     * True between onPause() and onResume(); the delayed pause task and the history loader check
     * it.
     */
    private boolean paused = false;

    @Override
    public void onPause() {
        paused = true;
        if (inited) {
            // Frame detail properties are saved at once, while the frame and stamp pause waits 600
            // ms.
            frameController.saveDetailProperties();
            CameraImageDownloaderHelper.setCurrentContext(null);

            filterController.onPause();
            decoImageManualEditor.onPause();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A resume within the 600 ms clears paused, so the frame and stamp controllers
                    // are never paused for that short gap.
                    if (paused) {
                        frameController.onPause();
                        if (blockStampPaused) {
                            blockStampPaused = false;
                        } else if (!decoImageManualEditor.isManualEditMenuVisible() && !stampController.isManualModeAnimating()) {
                            stampController.onPause(true);
                        }
                    }
                }
            }, 600L);
        }
    }

    @Override
    public void onDestroy() {
        if (inited) {
            CameraImageCacheHelper.clearMemoryCache(false);
            frameController.onDestroy();
            stampController.onDestory();
            filterController.onDestroy();
        }
    }

    @Override
    public void activate(LiveMode liveMode) {
        // Activating the current mode again does nothing; otherwise the old mode is deactivated
        // with animation, which also notifies the listener, before the new one starts.
        if (currLiveMode == liveMode) {
            return;
        }
        initLazily();

        if (currLiveMode != LiveMode.OFF) {
            deactivate(true);
        }
        switch (liveMode) {
        case FRAME:
            activateFrameMode();
            break;
        case STAMP:
            activateStampMode();
            break;
        case FILTER:
            activateFilterMode();
            break;

        }
        // OFF matches no case above, so activate(OFF) from another mode only deactivates it.
        currLiveMode = liveMode;
    }

    @Override
    public void deactivate(boolean startAnimation) {
        if (!inited) {
            return;
        }

        // Frame and stamp go through the manual-editor check, so an open detail menu is closed
        // first; filter mode has no such menu.
        switch (currLiveMode) {
        case FRAME:
            deactivateFrameModeWithManualEditor(startAnimation);
            break;
        case STAMP:
            deactivateStampModeWithManualEditor(startAnimation);
            break;
        case FILTER:
            deactivateFilterMode(startAnimation);
            break;
        }

        onDownloadExceptionListenerImpl.enableErrorToast(false);
        currLiveMode = LiveMode.OFF;
        // Calling deactivate() with OFF still notifies the listener and turns off the
        // download-error toast.
        liveModeDeactivatedListener.onDeactivated();
    }

    @Override
    public void setFocusedStampZOderForBHST(boolean isFront) {
        // When the manual menu is open and the focused stamp should not be in front, the preview's
        // inner layout is raised above it.
        if (inited && this.decoImageManualEditor.isManualEditMenuVisible() && !isFront) {
            this.otherLayout.bringToFront();
            this.otherLayout.invalidate();
        }

    }

    private void activateStampMode() {

        // The row starts open (not selected) on each stamp activation.
        liveStampOpenCloseBtn.setSelected(false);
        decoModel.setCurrentDecoType(DecoType.STAMP);

        // Passing true for startFlag slides the stamp panel in and shows the row; this path always
        // starts the stamp panel, whatever the mode.
        startLiveDecoControl(true, true);

        // The detail menu is anchored above the stamp button container.
        activateDetailLayout(R.id.live_stamp_btn_outer_container);
        stampController.setStampMode(true);
        gestureListenerView.activate();

        decoUIChanger.changeUI(DecoType.STAMP);

        // The delete target is set at once; the slide's end listener sets it again after the
        // layout settles.
        setStampDelBtnPosition();
    }

    /**
     * startFlag true shows the row before the panel slides in; false slides the panel out and
     * leaves the row as it is.
     */
    void startLiveStampWithAnimation(final boolean startFlag) {
        if (startFlag) {
            liveStampRowLayout.setVisibility(View.VISIBLE);
        }

        liveStampOpenCloseBtn.setSelected(false);

        startTranslateAnimation(liveStampBtnContainer, startFlag, new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // 대상하고 있는 스탬프가 없을 때의 대응을 위해서 중요
                setStampDelBtnPosition();

                newMarkUpdater.updateNewmarkInStampMenu();
            }
        });

    }

    /**
     * Animated requests go through startLiveDeco(). Only an end without animation uses
     * endLiveDecoNow(), which hides panels at once and closes the manual menu.
     */
    private void startLiveDecoControl(boolean startFlag, boolean startAnimation) {
        if (startAnimation || startFlag) {
            startLiveDeco(startFlag);
        } else {
            endLiveDecoNow();
        }
    }

    /**
     * A start always means the stamp panel; an end goes through endLiveDeco(), which picks the
     * panel from currLiveMode.
     */
    private void startLiveDeco(boolean startFlag) {
        if (!startFlag) {
            endLiveDeco();
        } else {
            startLiveStampWithAnimation(true);
        }
    }

    /**
     * With the manual menu open, the end is postponed through endDetail() or done at once through
     * endLiveDecoNow(), depending on startAnimation.
     */
    private void deactivateStampModeWithManualEditor(final boolean startAnimation) {
        if (decoImageManualEditor.isManualEditMenuVisible()) {
            startLiveDecoControl(false, startAnimation);
        } else {
            deactivateStampMode(startAnimation);
        }
    }

    /**
     * Clears the stamp type first, then ends the panel, hides the detail menu, stops stamp
     * gestures and drops stamp focus.
     */
    private void deactivateStampMode(boolean animationFlag) {
        decoModel.setCurrentDecoType(DecoType.NONE);
        startLiveDecoControl(false, animationFlag);

        deactivateDetailLayout();

        stampController.setStampMode(false);
        gestureListenerView.deactivate();
        stampController.setFocusStamp(null);
    }

    private void activateFrameMode() {
        decoModel.setCurrentDecoType(DecoType.FRAME);

        // Frame downloads show error toasts only while frame mode is active; deactivate() turns
        // them off again.
        onDownloadExceptionListenerImpl.enableErrorToast(true);

        startLiveFrameWithAnimation(true);
        activateDetailLayout(R.id.live_frame_layout);
        // The frame panel is raised above sibling views so that its thumbnails are not covered.
        liveFrameLayout.bringToFront();
        liveFrameLayout.invalidate();
        frameController.activateByGNB();
    }

    private void deactivateFrameModeWithManualEditor(boolean startAnimation) {
        if (decoImageManualEditor.isManualEditMenuVisible()) {
            startLiveDecoControl(false, startAnimation);
        } else {
            deactivateFrameMode(startAnimation);
        }
    }

    /**
     * Same order as deactivateStampMode(), then tells the frame controller that the bottom bar
     * deactivated it.
     */
    private void deactivateFrameMode(boolean startAnimation) {
        decoModel.setCurrentDecoType(DecoType.NONE);
        startLiveDecoControl(false, startAnimation);
        deactivateDetailLayout();
        frameController.deactivatedByGNB();
    }

    /**
     * Shows the detail menu and places its parent above the given view in the RelativeLayout, so
     * that the menu sits over the active panel.
     */
    private void activateDetailLayout(int topViewId) {
        viewFindableById.findViewById(R.id.deco_detail_menu_layout).setVisibility(View.VISIBLE);
        View detailMenuLayout = viewFindableById.findViewById(R.id.deco_detail_menu_layout);
        detailMenuLayout.setVisibility(View.VISIBLE);
        View parent = (View) detailMenuLayout.getParent();
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, topViewId);
        parent.setLayoutParams(layoutParams);
    }

    private void deactivateDetailLayout() {
        viewFindableById.findViewById(R.id.deco_detail_menu_layout).setVisibility(View.GONE);
    }

    private void activateFilterMode() {
        decoModel.setCurrentDecoType(DecoType.FILTER);
        startLiveFilterWithAnimation(true);
        liveFilterLayout.bringToFront();
        liveFilterLayout.invalidate();
    }

    /**
     * The filter's new mark is cleared each time the mode ends; the panel slides out or hides at
     * once, depending on startAnimation.
     */
    private void deactivateFilterMode(boolean startAnimation) {
        filterController.disableNewMark();
        decoModel.setCurrentDecoType(DecoType.NONE);
        if (startAnimation) {
            startLiveFilterWithAnimation(false);
        } else {
            liveFilterLayout.setVisibility(View.GONE);
        }
    }

    void startLiveFilterWithAnimation(final boolean startFlag) {
        startTranslateAnimation(liveFilterLayout, startFlag, null);
    }

    /**
     * Slides a view by its own height: in from 1.0 to 0.0 of its height when starting, out from
     * 0.0 to 1.0 when ending. The view is made visible first so that it is drawn during both
     * directions.
     */
    private static void startTranslateAnimation(final View view, final boolean startFlag, final EndAnimationListener listener) {
        final TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, startFlag ? 1.0f : 0.0f, Animation.RELATIVE_TO_SELF, startFlag ? 0.0f : 1.0f);

        view.setVisibility(View.VISIBLE);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);

        animSet.setDuration(ANI_DURATION);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                // The shared animating flag stays true from start to end, so other code can tell a
                // panel is moving.
                AnimatingAwareHelper.setAnimating(true);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Final visibility is set at the end, and only then does the caller's listener
                // run, so it sees the settled state.
                view.setVisibility(startFlag ? View.VISIBLE : View.GONE);
                if (listener != null) {
                    listener.onAnimationEnd(arg0);
                }
                AnimatingAwareHelper.setAnimating(false);
            }
        });
        view.startAnimation(animSet);
    }

    void startLiveFrameWithAnimation(final boolean startFlag) {
        // Reset and manual buttons hide before the frame panel slides out; on slide in they appear
        // at the end, and only when a frame is selected.
        if (!startFlag) {
            frameResetBtn.setVisibility(View.GONE);
            frameManualBtn.setVisibility(View.GONE);
        }

        startTranslateAnimation(liveFrameLayout, startFlag, new EndAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (startFlag && frameController.getSelectedFrame() != null) {
                    frameResetBtn.setVisibility(View.VISIBLE);
                    frameManualBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Tells the stamp controller where the delete target's center is: the delete button when
     * shown, otherwise the live button. E.g. a rect at left 600, top 1200, size 120 by 80 gives
     * (660, 1240).
     */
    private void setStampDelBtnPosition() {
        Rect decoBtnRect = new Rect();

        if (stampDelBtn.isShown()) {
            stampDelBtn.getGlobalVisibleRect(decoBtnRect);
            // A shown button with an empty rect has not been laid out yet, so the position is read
            // once in the next pre-draw, and the listener removes itself.
            if (decoBtnRect.isEmpty()) {
                final ViewTreeObserver vto = stampDelBtn.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            Rect decoDelBtnRect = new Rect();
                            stampDelBtn.getGlobalVisibleRect(decoDelBtnRect);
                            stampDelBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                            stampController.setDelBtnPosition(decoDelBtnRect.left + decoDelBtnRect.width() / 2, decoDelBtnRect.top + decoDelBtnRect.height() / 2);
                            return true;
                        }
                    });
                }
            } else {
                stampController.setDelBtnPosition(decoBtnRect.left + decoBtnRect.width() / 2, decoBtnRect.top + decoBtnRect.height() / 2);
            }
        } else {
            liveBtn.getGlobalVisibleRect(decoBtnRect);
            stampController.setDelBtnPosition(decoBtnRect.left + decoBtnRect.width() / 2, decoBtnRect.top + decoBtnRect.height() / 2);
        }
    }

    @Override
    public boolean isDecorated(LiveMode mode) {

        boolean isDecorated = false;

        // Always false before initialization; OFF has no case, so it is never decorated.
        if (inited) {
            switch (mode) {
            case FRAME:
                isDecorated = frameController.isDecoChanged();
                break;
            case STAMP:
                // Stamp mode counts as decorated while at least one stamp is not hidden.
                if (!stampController.isAllStampHidden()) {
                    isDecorated = true;
                }
                break;
            case FILTER:
                isDecorated = filterController.isDecorated();
                break;
            }
        }
        return isDecorated;
    }

    @Override
    public void resetAllDecoration() {
        // Clears the border edit, all stamps, the frame and the filter; it does nothing before
        // initialization.
        if (inited) {
            decoModel.resetBorderLastEdit();
            stampController.clearAllStamp(true);
            frameController.reset();
            filterController.reset();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean processed = false;
        // Back is handled only in a live mode after init, in this order: close the manual menu,
        // close an open stamp row, then leave the mode.
        if (!currLiveMode.equals(LiveMode.OFF) && inited) {

            if (decoImageManualEditor.isManualEditMenuVisible()) {
                decoImageManualEditor.closeManualEditMenu(false, true, null);
                processed = true;
            } else if (currLiveMode.equals(LiveMode.STAMP) && isLiveStampOpenCloseBtnOpened()) {
                closeLiveStamp(true);
                processed = true;
            } else {
                deactivate(true);
                processed = true;
            }
        }

        return processed;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
        if (inited) {
            updateOrientation();
        }
    }

    private void updateOrientation() {
        if (!pauseChangeOrientation) {
            frameController.onOrientationChanged(orientation);
            stampController.onOrientationChanged(orientation);
        }
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        // A state saved before initialization has no flag, so the restore leaves the controller
        // uninitialized instead of inflating views.
        if (!savedState.getBoolean(PARAM_INITED, false)) {
            if (AppConfig.isDebug()) {
                LOG.info("=== no need to restore");
            }
        } else {
            initLazily();
            // Controllers restore in the same order that onSaveState() writes them.
            frameController.onRestoreInstanceState(savedState);
            stampController.onRestoreInstanceState(savedState);
            filterController.onRestoreInstanceState(savedState);
            cropChannel.onRestoreInstanceState(savedState);
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        if (inited) {
            outState.putBoolean(PARAM_INITED, inited);
            frameController.onSaveInstanceState(outState);
            stampController.onSaveInstanceState(outState);
            filterController.onSaveInstanceState(outState);
            cropChannel.onSaveInstanceState(outState);
        }
    }

    @Override
    public void combine(SafeBitmap bitmap, int orientation, boolean isFrontView) {
        // Only initialized, decorated states combine; the check covers all modes, not just the
        // active one.
        if (inited && isDecorated()) {
            // The orientation is brought into 0 to 359, e.g. 450 becomes 90.
            orientation %= 360;
            View frameImage = viewFindableById.findViewById(R.id.frame_image);
            // The larger side of the frame image view sets the output size, and its top-left
            // corner on screen is passed as the preview offset.
            int defaultSize = Math.max(frameImage.getWidth(), frameImage.getHeight());
            Rect previewRect = new Rect();
            frameImage.getGlobalVisibleRect(previewRect);
            combinePhotoUtil.combineImageForPreview(owner, bitmap, defaultSize, new Size(previewRect.left, previewRect.top), orientation, isFrontView);
        }
    }

    @Override
    public void blockStampPaused() {
        // Affects only the next delayed pause task in onPause().
        blockStampPaused = true;
    }

    @Override
    public void onPageChanged(boolean isShown) {

        if (inited) {
            filterController.onPageChanged(isShown);
        }
    }

    @Override
    public void setOverlayGestureListener(OnGestureListenerForCamera overlayGestureListener) {
        this.overlayGestureListener = overlayGestureListener;

        if (inited) {
            gestureListener.setOverlayGestureListener(overlayGestureListener);
        }
    }

    @Override
    public void onZoomChanged(int scale, int procedScale) {
        if (inited) {
            // The processed zoom is in hundredths: integer division gives the whole part and the
            // remainder gives the fraction, e.g. 150 gives 1 + 0.5 = 1.5.
            float scale2 = procedScale / 100 + (float) (procedScale % 100) / 100;
            Rect frameAreaRect = new Rect();
            viewFindableById.findViewById(R.id.frame_image).getGlobalVisibleRect(frameAreaRect);
            Matrix scale_matrix = new Matrix();
            // The scale is centered on the frame image so that stamps zoom around the same point
            // as the preview; it is stored in ScreenScaleUtil and applied to the stamps.
            scale_matrix.setScale(scale2, scale2, frameAreaRect.exactCenterX(), frameAreaRect.exactCenterY());
            scaleUtil.setCurrentScaleMatrix(scale_matrix);
            stampController.applyScale(scale_matrix);
        }
    }

    @Override
    public boolean isDecorated() {
        boolean isDecorated = false;
        // Tests every LiveMode value; OFF always reports false, so only stamp, frame or filter can
        // make this true.
        for (LiveMode mode : LiveMode.values()) {
            if (isDecorated(mode)) {
                isDecorated = true;
                break;
            }
        }
        return isDecorated;
    }

    @Override
    public void pauseChangeOrientation() {
        this.pauseChangeOrientation = true;
    }

    @Override
    public void resumeChangeOrientation() {
        // The stored orientation is applied directly, so the latest rotation received while paused
        // takes effect.
        this.pauseChangeOrientation = false;

        if (inited) {
            frameController.onOrientationChanged(orientation);
            stampController.onOrientationChanged(orientation);
        }
    }

    @Override
    public void updateLiveFilterListViewScrollPosition() {
        if (inited) {
            filterController.updateListViewScrollPosition();
        }
    }

    @Override
    public void setTimerSelectionView(View view) {
        // Stored for the stamp placement and long click checks; the view must be a ViewGroup with
        // a first child for those width checks.
        this.timerSelectLayout = view;
    }

    @Override
    public void setFlashSelectionView(View view) {
        // Same use as the timer view: the flash view blocks stamp placement and long clicks over
        // its first child's width.
        this.flashSelectLayout = view;
    }

}
