package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.activity.param.CameraParamConst;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.activity.param.FlowType;
import jp.quatenex.pick.android.camera.activity.param.ShareParam;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.CameraImageCaptureHelper;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.DecoProcessHelper;
import jp.quatenex.pick.android.camera.common.helper.DelayedRunner;
import jp.quatenex.pick.android.camera.common.helper.GalleryStarter;
import jp.quatenex.pick.android.camera.common.helper.GlobalProfileHelper;
import jp.quatenex.pick.android.camera.common.helper.SafeBitmapHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.helper.newmark.GnbNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.preference.DecoPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.service.PreloadServiceHelper;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipControllerImpl;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperator;
import jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperatorImpl;
import jp.quatenex.pick.android.camera.common.util.PhotoSaveEventListener;
import jp.quatenex.pick.android.camera.common.widget.EdgeImageView;
import jp.quatenex.pick.android.camera.common.widget.TabButtonScrollView;
import jp.quatenex.pick.android.camera.common.widget.TouchInterceptableLayout;
import jp.quatenex.pick.android.camera.crop.model.BorderResult;
import jp.quatenex.pick.android.camera.deco.beauty.BeautyController;
import jp.quatenex.pick.android.camera.deco.beauty.BeautyControllerDummyImpl;
import jp.quatenex.pick.android.camera.deco.beauty.BeautyControllerImpl;
import jp.quatenex.pick.android.camera.deco.beauty.BeautyType;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.controller.BrushController;
import jp.quatenex.pick.android.camera.deco.controller.DecoImageManualEditor;
import jp.quatenex.pick.android.camera.deco.controller.DecoRestorable;
import jp.quatenex.pick.android.camera.deco.controller.DecoZoomBtnController;
import jp.quatenex.pick.android.camera.deco.controller.FilterController;
import jp.quatenex.pick.android.camera.deco.controller.FilterControllerImpl;
import jp.quatenex.pick.android.camera.deco.controller.FilterControllerImplForRotateFlipCrop;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.controller.MarginControllerImpl;
import jp.quatenex.pick.android.camera.deco.controller.PhotoTransformer;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandler;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandlerImpl;
import jp.quatenex.pick.android.camera.deco.filter.FilterType;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.DecoPreviewSizeHelper;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.OriginalPhotoLoader;
import jp.quatenex.pick.android.camera.deco.helper.OriginalPhotoLoader.InitPhotoResultType;
import jp.quatenex.pick.android.camera.deco.helper.StampHelper;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.OnDecoCropModeListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.DecoConst;
import jp.quatenex.pick.android.camera.deco.model.DecoGroupType;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoModelImpl;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.DecoGestureListener;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.camera.deco.stamp.draw.StampDrawActivity;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.deco.util.CombinePhotoUtil;
import jp.quatenex.pick.android.camera.deco.util.DecoMotionDispatcher;
import jp.quatenex.pick.android.camera.deco.util.SafeBitmapChecker;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.shooting.model.ExifInfo;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.MemoryCheckHelper;
import jp.quatenex.pick.android.common.util.ImageInfoUtil;
import jp.quatenex.pick.android.common.widget.OnDialogDismissListener;
import jp.quatenex.pick.android.common.widget.StatusChangeDialog;
import jp.quatenex.pick.camera.R;

/**
 * 사진 데코 액티비티(편집 공통 액티비티).
 */
public class ImageDecoActivity extends BaseActivity implements PhotoSaveEventListener, ViewFindableById, DecoRestorable {

    /**
     * Receives the outcome of the raw-photo save started by the static startActivityForResult; the
     * static onPhotoSaveComplete calls onFailed for every result other than SUCCEEDED, and calls
     * onCompleted just before the decoration activity is started.
     */
    public interface OnSaveCompletedListener {

        void onCompleted();

        void onFailed();

    }

    /**
     * Written by the launching startActivityForResult and read by setPreviewSize, which falls back
     * to RESIZE_PHOTO_SIZE when the extra is absent; the same holds for PARAM_PHOTO_HEIGHT.
     */
    public static final String PARAM_PHOTO_WIDTH = "photoWidth";

    public static final String PARAM_PHOTO_HEIGHT = "photoHeight";

    /**
     * Parcelable ExifLocation read in onCreate and copied into a fresh ExifInfo on every save of
     * the decorated photo.
     */
    public static final String PARAM_GPS_LOCATION = "gpsLocation";

    /**
     * Read in onCreate (default false) and passed unchanged to the FrameController constructor.
     */
    public static final String PARAM_ENABLE_FREE_SUPPORTED_FRAME = "enableFreeSupportedFrame";

    /**
     * Bundle key for the GNB scroll view's X offset; onRestoreInstanceState only scrolls back when
     * the stored value is greater than zero.
     */
    private static final String PARAM_GNB_SCROLL_POSITION_X = "paramGnbScrollPositionX";

    /**
     * Bundle key under which the reentry flag survives recreation, because it changes
     * isDecoChanged and the next-button state.
     */
    private static final String PARAM_REENTRY = "paramReentry";

    /**
     * Carries PhotoInputType.toString(), which onCreate parses back with valueOf, so the extra
     * must hold an exact constant name; Enum.valueOf throws on a missing or unknown name.
     */
    public static final String PARAM_PHOTO_INPUT_TYPE = "photoInputType";

    /**
     * Milliseconds that onPause waits before releasing controller resources; when onResume runs
     * within this window it clears paused, and the delayed work returns early.
     */
    private static final int PAUSE_DELAY = 600;

    /**
     * Length of each leg of the beauty GNB hint animation; the return leg starts after the same
     * offset, so the whole slide out and back lasts 800 ms.
     */
    private static final long GNB_ANI_DURATION = 400;

    /**
     * Request codes for child activities; branchActivityResult sends each one to its handler, and
     * REQ_CODE_SHARE is also checked in onActivityResult before that dispatch.
     */
    public static final int REQ_CODE_SELECT_BRUSH = 2;

    public static final int REQ_CODE_SELECT_FONT = 3;


    public static final int REQ_CODE_WRITE_TEXT = 4;

    public static final int REQ_CODE_SHARE = 5;

    // dialog
    private static final int REQ_STATUS_CHANGE_DIALOG = 1;

    /**
     * Milliseconds the status dialog keeps its message before it dismisses itself;
     * dismissStatusChangeDialog treats any delay of zero or less as an immediate dismiss with no
     * message.
     */
    private static final int STATUS_CHAGE_DIALOG_DELAY = 1000;

    /**
     * Area code sent with GNB button taps and with the save button event.
     */
    public static final String AREA_CODE_MNU = "cmr_mnu";

    /**
     * Area code for the yes/no choice in the discard-changes alert of finishDecoWithAlert.
     */
    public static final String AREA_CODE_CCL = "cmr_ccl";

    /**
     * Area code for the trash button and for the choice made in its confirmation alert.
     */
    public static final String AREA_CODE_TRA = "cmr_tra";

    public static final String AREA_CODE_DMC = "cmr_dmc";

    public static final String AREA_CODE_DRM = "cmr_drm";

    /**
     * Where the photo came from. ALBUM also makes isDecorated true, and it makes isDecoChanged
     * true until the share flow reports reentry. nclicksDocId goes out with the save button event,
     * and ALBUM and EXTERNAL send the same id.
     */
    public static enum PhotoInputType {
        CAMERA("takenphoto"),
        ALBUM("cameraroll"),
        SKETCH("drawmode"),
        EXTERNAL("cameraroll");

        public String nclicksDocId;

        PhotoInputType(String nclicksDocId) {
            this.nclicksDocId = nclicksDocId;
        }
    }

    /**
     * Default edge length used for the photo size when the launching intent carries no width or
     * height extra.
     */
    public static final int RESIZE_PHOTO_SIZE = 640;

    /**
     * Returns the process-wide policy strategy, which picks the decoration activity class and the
     * preload service and supplies the hooks that run before and after the raw-file save.
     */
    static ProcessPolicyStrategy getStrategy() {
        return ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
    }

    /**
     * Convenience overload that builds a PreloadServiceHelper for the strategy's preload service
     * class and delegates to the full variant.
     */
    public static void startActivityForResult(Activity owner, SafeBitmap photo, PhotoInputType photoInputType, OnSaveCompletedListener onCompletedListener, EditParam editParam, ExifLocation location, boolean enableFreeSupportedFrame) {
        startActivityForResult(owner, photo, photoInputType, onCompletedListener, editParam, location, enableFreeSupportedFrame, new PreloadServiceHelper(owner, getStrategy().getPreloadServiceClassForDeco()));

    }

    /**
     * The raw photo is converted to a 32-bit SafeBitmap. runBeforeSaveRawFile runs synchronously
     * with SUCCEEDED and the current size before the save starts, and runAfterSaveRawFile receives
     * the real result and the saved size once the asynchronous save completes.
     */
    public static void startActivityForResult(final Activity owner, SafeBitmap photo, final PhotoInputType photoInputType, final OnSaveCompletedListener onCompletedListener, final EditParam editParam, final ExifLocation location, final boolean enableFreeSupportedFrame, final PreloadServiceHelper preloadServiceHelper) {
        GlobalProfileHelper.tock("ImageDecoActivity.startActivityForResult start");

        PhotoBitmapOperator photoBitmapOperator = new PhotoBitmapOperatorImpl(owner);
        SafeBitmap tempBitmap = SafeBitmapHelper.get32bitSafeBitmap(photo);
        // A failed conversion is replaced so that later code never sees null: debug builds decode
        // the app icon, while other builds use an empty SafeBitmap with the same tag.
        if (tempBitmap == null || tempBitmap.getBitmap() == null) {
            if (AppConfig.isDebug()) {
                Bitmap bitmap = ImageUtils.get32bitBitmap(BitmapFactory.decodeStream(owner.getResources().openRawResource(R.drawable.icon)));
                tempBitmap = new SafeBitmap(bitmap, "ImageDecoActivity.photoImg");
            } else {
                tempBitmap = new SafeBitmap("ImageDecoActivity.photoImg");
            }
        }
        final SafeBitmap photoBitmap = tempBitmap;
        // The only EXIF data attached to the raw save is the location handed in by the caller.
        ExifInfo exifInfo = new ExifInfo();
        exifInfo.location = location;
        getStrategy().runBeforeSaveRawFile(preloadServiceHelper, owner, photoInputType, onCompletedListener, editParam,
                photoBitmap, SaveResultType.SUCCEEDED, photoBitmap.getWidth(), photoBitmap.getHeight(), location, enableFreeSupportedFrame);
        // The listener reports the raw photo as neither decorated nor changed, since no decoration
        // exists yet at this stage.
        photoBitmapOperator.saveOriginalRawPhotoAsync(photoBitmap, new PhotoSaveEventListener() {

            @Override
            public void onPhotoSaveComplete(SaveResultType result, int width, int height) {
                getStrategy().runAfterSaveRawFile(preloadServiceHelper, owner, photoInputType, onCompletedListener, editParam,
                        photoBitmap, result, width, height, location, enableFreeSupportedFrame);
                GlobalProfileHelper.tock("ImageDecoActivity.startActivityForResult end");
            }

            @Override
            public boolean isDecorated() {
                return false;
            }

            @Override
            public boolean isDecoChanged() {
                return false;
            }
        }, exifInfo);
    }

    /**
     * The photo bitmap is released first, because the raw file has already been written. On
     * failure the listener's onFailed runs, or, when there is no listener, an alert appears whose
     * confirm button finishes the owner. On success onCompleted runs and then the decoration
     * activity starts with the saved width and height.
     */
    public static void onPhotoSaveComplete(final Activity owner, final PhotoInputType photoInputType, final OnSaveCompletedListener onCompletedListener, final EditParam editParam,
            SafeBitmap photoBitmap, SaveResultType result, int width, int height, ExifLocation location, boolean enableFreeSupportedFrame) {
        photoBitmap.release();

        if (result != SaveResultType.SUCCEEDED) {
            if (onCompletedListener != null) {
                onCompletedListener.onFailed();
            } else {
                CustomAlertDialog.show(owner, result.getTextResId(), R.string.button_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    owner.finish();
                                }
                            }
                        }, null);
            }
        } else {
            if (onCompletedListener != null) {
                onCompletedListener.onCompleted();
            }
            startActivityForResult(owner, photoInputType, editParam, width, height, location, enableFreeSupportedFrame);
        }
    }

    /**
     * The Intent targets the strategy's decoration activity class and is started with
     * CameraParamConst.REQ_IMAGE_CAPTURE. The owner's action is copied so that
     * FlowType.getFlowTypeFromAction gives the same flow inside the new activity.
     */
    public static void startActivityForResult(Activity owner, PhotoInputType photoInputType, EditParam editParam, int width, int height, ExifLocation location, boolean enableFreeSupportedFrame) {
        Intent intent = new Intent(owner, getStrategy().getDecoActivityClass());
        intent.putExtra(PARAM_PHOTO_INPUT_TYPE, photoInputType.toString());
        intent.putExtra(PARAM_PHOTO_WIDTH, width);
        intent.putExtra(PARAM_PHOTO_HEIGHT, height);
        intent.putExtra("edit", editParam);
        intent.putExtra(PARAM_GPS_LOCATION, location);
        intent.putExtra(PARAM_ENABLE_FREE_SUPPORTED_FRAME, enableFreeSupportedFrame);
        intent.setAction(owner.getIntent().getAction());
        // The owner's extras are added last, so an owner extra with the same key as one set above,
        // such as "edit", replaces that value.
        Bundle bundle = owner.getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        owner.startActivityForResult(intent, CameraParamConst.REQ_IMAGE_CAPTURE);
    }

    private BeautyController beautyCtl;

    private BrushController brushCtl;

    /**
     * Obtained from the bean container in onCreate; used only to hand off to the share step
     * through onCameraLibraryEnded.
     */
    private LibraryStrategy libraryStrategy;

    /**
     * Hidden at creation, sized to the preview size and given the same layout params as the photo
     * area; bringToFrontBottomLayout lifts it above the photo.
     */
    private EdgeImageView edgePhotoView;

    /**
     * Shows the working photo. Its drawing rect serves as the decoration area for hit tests, and
     * its drawing cache is enabled in initViews.
     */
    private EdgeImageView photoView;

    /**
     * Installed as the touch listener of the main decoration layout and shared with the beauty
     * controller.
     */
    private DecoGestureListener gestureListener;

    private FilterController filterCtl;

    private FrameController frameCtl;

    private StampController stampCtl;

    private TooltipController tooltipController;

    private MarginController marginController;

    private DecoImageManualEditor decoImageManualEditor;

    private TouchInterceptableLayout decoMainLayout;

    private GnbNewMarkUpdater gnbNewMarkUpdater;

    private DecoZoomBtnController decoZoomBtnController;

    private DecoMotionDispatcher decoMotionDispatcher;

    private TextColorController textColorCtl;

    private FilterHandler filterHandler;

    private ScreenScaleUtil scaleUtil;

    /**
     * Handles the gallery-to-crop flow for photo stamps and must see onActivityResult before any
     * other handler.
     */
    private AlbumToCropChannel cropChannel;

    private PhotoBitmapOperator photoBitmapOperator;

    private CombinePhotoUtil combinePhotoUtil;

    private DecoUIChanger decoUIChanger;

    /**
     * Shared model that every controller reads and writes: input type, beauty mode, current
     * DecoType, preview and area sizes, margins and the reserved-stamp flag.
     */
    private DecoModel decoModel = new DecoModelImpl();

    /**
     * Process-wide bean container, used here for the library strategy and for the named image
     * cachers.
     */
    private BeanContainer container = BeanContainerImpl.instance();

    private PhotoTransformer photoTransformer;

    private boolean enableFreeSupportedFrame = false;

    /**
     * Mirrors a persisted preference. The beauty GNB hint animation only runs while this is true,
     * and it is cleared for good once the user scrolls far enough or the target button already
     * fits on screen.
     */
    private boolean enableGNBAnimation = true;

    /**
     * Lets the first successful onResume run the strategy's queued save tasks once;
     * runThreadingIfNeedToInit sets it to false after scheduling.
     */
    boolean needToInit = true;

    /**
     * True from onPause until a successful onResume, except when onPause ran in TEXT mode, which
     * leaves it unchanged. The delayed pause work, the next button and history photo-stamp
     * insertion all check it.
     */
    boolean paused = false;

    private ImageButton leftScrollBtn;

    private ImageButton rightScrollBtn;

    private TabButtonScrollView scrollView;

    private View decoDetailMenuLayout;

    private View decoOverlayBtnLayout;

    /** 사진이 보여지는 view 의 width. */
    private int photoViewWidth;

    /** 사진이 보여지는 view 의 height. */
    private int photoViewHeight;

    /** 데코에 사용되는 이미지 비트맵. */
    private SafeBitmap photoImg;

    /**
     * The next button that started the current save; the asynchronous save callbacks use it to
     * make the button clickable again.
     */
    private View nextBtn;

    /**
     * Latest background stamp and frame download; onPause and the next button cancel it through
     * BackgroundScheduler.clear.
     */
    HandyAsyncTaskEx backgroundDownloadTask;

    /**
     * Hides each arrow button when the scroll view reaches that end. In beauty mode, scrolling by
     * at least two GNB item widths turns off the hint animation and persists that choice; with a
     * 60 px item width, scrollX 120 does so.
     */
    private TabButtonScrollView.OnScrollListener tabBtnScrollListener = new TabButtonScrollView.OnScrollListener() {
        @Override
        public void onScroll(boolean leftEnd, boolean rightEnd) {
            int leftScrollBtnVisiblity = leftEnd ? View.GONE : View.VISIBLE;
            int rightScrollBtnVisibility = rightEnd ? View.GONE : View.VISIBLE;
            leftScrollBtn.setVisibility(leftScrollBtnVisiblity);
            rightScrollBtn.setVisibility(rightScrollBtnVisibility);

            if (editParam.isBeautyMode()) {
                int scrollX = scrollView.getScrollX();
                int dist = getResources().getDimensionPixelSize(R.dimen.gnb_item_width) * 2;
                if (enableGNBAnimation && scrollX >= dist) {
                    enableGNBAnimation = false;
                    DecoPreferenceAsyncImpl.instance().setGNBAnimationEnable(false);
                }
            }
        }
    };

    /**
     * Controllers call this listener when decoration state or a detail layout changes; it keeps
     * the next button and the zoom, z-index and detail buttons in step with that state.
     */
    private OnStateChangedListener onStateChangedListener = new OnStateChangedListener() {

        // Remembers whether the zoom layout was showing, or belongs to the current type, when the
        // detail layout opened, so that closing the detail layout restores it.
        private boolean isDecoZoomLayoutShown = false;

        @Override
        public void onStateChanged() {
            // Posted to the UI thread so that the next-button image can be updated from a caller
            // on any thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    decoUIChanger.setNextBtnImgToSave(calcDecoStateForNextBtn());
                }
            });

        }

        // FILTER ignores the change and FRAME has its own handling. Every other type hides or
        // restores the zoom layout; BRUSH stops there, while the remaining types also toggle the
        // z-index buttons, and STAMP additionally refreshes the focused stamp's detail button.
        @Override
        public void onChangedDetailLayoutVisibility(boolean isShowing) {

            DecoType decoType = decoModel.getCurrentDecoType();

            if (decoType == DecoType.FILTER) {
                return;
            }
            if (decoType == DecoType.FRAME) {
                onChangeFrameDetailLayoutVisibility(isShowing);
                return;
            }
            if (isShowing) {
                isDecoZoomLayoutShown = decoZoomBtnController.isShown() || decoType.hasDecoZoomBtnLayout();
                decoZoomBtnController.hideDecoZoomLayout();
            } else if (isDecoZoomLayoutShown) {
                decoZoomBtnController.showDecoZoomLayout();
            }

            if (decoType == DecoType.BRUSH) {
                return;
            }

            stampCtl.setZindexBtnsEnabled(!isShowing);

            if (decoType == DecoType.STAMP) {
                stampCtl.onChangedDetailLayoutVisibility(isShowing);
                decoImageManualEditor.setDetailBtnStatus(stampCtl.getFocusedStampImageProperties().isPropertiesChanged(), !isShowing);
            }
        }

        // The filter edit layout is hidden while the frame detail layout shows, and the detail
        // button is hidden altogether when no frame is selected.
        private void onChangeFrameDetailLayoutVisibility(boolean isShowing) {
            filterCtl.setDecoEditLayoutVisiblity(!isShowing);
            decoImageManualEditor.setDetailBtnStatus(frameCtl.getCurrentImageProperties().isPropertiesChanged(), !isShowing);
            if (frameCtl.getSelectedFrame() == null) {
                decoImageManualEditor.setDetailEditBtnVisibility(View.GONE);
            }
        }

    };

    /**
     * View-level queries and updates that controllers use instead of holding views themselves.
     * Each call looks its view up again, and lookups for views with "inflated" ids are
     * null-checked because those layouts may not be present yet.
     */
    private DecoLayoutHolder decoLayoutHolder = new DecoLayoutHolder() {

        @Override
        public ViewGroup getParentLayout() {
            return (ViewGroup) findViewById(R.id.deco_main_layout);
        }

        // Returns a new Rect in photoView's own scroll coordinates on each call, so callers may
        // modify it.
        @Override
        public Rect getDecoArea() {
            Rect drawingRect = new Rect();
            photoView.getDrawingRect(drawingRect);
            return drawingRect;
        }

        @Override
        public void setDetailBtnLayout() {
            ViewGroup manualEditBtn = (ViewGroup) findViewById(R.id.deco_floating_detail_btn_layout);
            decoImageManualEditor.setManualEditBtn(manualEditBtn);
        }

        // True when either the filter manual layout or the generic detail layout exists and is
        // visible.
        @Override
        public boolean isManualMode() {
            View filterDetailModeLayout = findViewById(R.id.filter_manual_mode_layout_inflated_id);
            View detailModeLayout = findViewById(R.id.detail_mode_layout_inflated_id);

            return (filterDetailModeLayout != null && filterDetailModeLayout.getVisibility() == View.VISIBLE)
                    || (detailModeLayout != null && detailModeLayout.getVisibility() == View.VISIBLE);
        }

        @Override
        public boolean isTextColorChangeMode() {
            View colorTopLayout = findViewById(R.id.text_bottom_color_top_inflated_id);
            return colorTopLayout != null && colorTopLayout.getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean isBrushMode() {
            DecoType decoType = decoModel.getCurrentDecoType();
            return decoType == DecoType.BRUSH;
        }

        @Override
        public void setDetailBtnVisibility(int visibility) {
            if (decoImageManualEditor != null) {
                decoImageManualEditor.setDetailEditBtnVisibility(visibility);
            }
        }

        @Override
        public void setDetailBtnClickable(boolean clickable) {
            if (decoImageManualEditor != null) {
                decoImageManualEditor.setDetailEditBtnClickable(clickable);
            }
        }

        @Override
        public void setDetailBtnHighlight(boolean highlight) {
            if (decoImageManualEditor != null) {
                decoImageManualEditor.setDetailBtnHighlight(highlight);
            }
        }

        @Override
        public void setStampUndoBtnEnabled(boolean enabled) {
            Button btn = (Button) findViewById(R.id.stamp_undo_btn);
            btn.setEnabled(enabled);

            DecoUIChanger.enableDecoButtonText(btn, enabled);
        }

        @Override
        public void setStampUndoBtnClickable(boolean clickable) {
            Button btn = (Button) findViewById(R.id.stamp_undo_btn);
            btn.setClickable(clickable);
        }

        // A long press clears every stamp at once, passing false where the short-press path in
        // onClickStampDeleteBtn passes true. After attaching the listener, the trash target
        // position is recomputed.
        @Override
        public void setStampDeleteBtnLongClickListener() {
            View stampDeleteBtn = (Button) findViewById(R.id.stamp_delete_btn);
            if (stampDeleteBtn != null) {
                stampDeleteBtn.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        boolean handled = false;
                        if (stampCtl != null) {
                            stampCtl.clearAllStamp(v, false);
                            handled = true;
                        }
                        return handled;
                    }
                });

                setDeleteBtnPosition();
            }
        }

        @Override
        public void setStampDeleteBtnEnabled(boolean enabled) {
            Button btn = (Button) findViewById(R.id.stamp_delete_btn);
            btn.setEnabled(enabled);

            DecoUIChanger.enableDecoButtonText(btn, enabled);
        }

        @Override
        public void setTextStampColorBtnEnabled(boolean enabled) {
            Button btn = (Button) findViewById(R.id.text_color_btn);
            btn.setSelected(!enabled);

            DecoUIChanger.enableDecoButtonText(btn, enabled);
        }

        @Override
        public void setTextStampFontBtnEnabled(boolean enabled) {
            Button btn = (Button) findViewById(R.id.text_font_btn);
            btn.setSelected(!enabled);

            DecoUIChanger.enableDecoButtonText(btn, enabled);
        }

        @Override
        public void setStampDeleteBtnPressed(boolean pressed) {
            findViewById(R.id.stamp_delete_btn).setPressed(pressed);
        }

        // True only below the deco area's bottom edge; an empty rect, for example before layout,
        // always gives false.
        @Override
        public boolean isBottomArea(Point coord) {
            Rect drawingRect = getDecoArea();
            return (!drawingRect.isEmpty() && drawingRect.bottom < coord.y);
        }

        @Override
        public boolean ableToShowZIndexControllerAndDetailBtn() {
            return true;
        }

        // bringToFront moves a view above its siblings, so the call order sets the final stacking:
        // the edge view lowest, then the bottom bar, the margin, zoom and floating buttons, the
        // detail menu and overlay buttons, and the beauty original-image layout topmost when
        // present.
        @Override
        public void bringToFrontBottomLayout() {
            edgePhotoView.bringToFront();

            View bottomLayout = findViewById(R.id.bottom_layout);
            bottomLayout.bringToFront();
            bottomLayout.invalidate();

            marginController.bringToFront();
            decoZoomBtnController.bringToFront(false);
            View floatingBottomBtnLayout = findViewById(R.id.deco_floating_bottom_btn_layout_inflated_id);
            if (floatingBottomBtnLayout != null) {
                floatingBottomBtnLayout.bringToFront();
            }

            decoDetailMenuLayout.bringToFront();
            decoOverlayBtnLayout.bringToFront();
            View originalImageLayout = findViewById(R.id.beauty_original_img_layout_inflated_id);
            if (originalImageLayout != null) {
                originalImageLayout.bringToFront();
            }
        }

        @Override
        public boolean isStampAddableArea(Point coord) {
            Rect drawingRect = getDecoArea();
            return drawingRect.contains(coord.x, coord.y);
        }

        // Long clicks are ignored while the beauty original-image toggle is held down.
        @Override
        public boolean isIgnoreLongClickArea(Point coord) {
            View originalImgToggleBtn = findViewById(R.id.beauty_original_toggle_btn);
            return originalImgToggleBtn != null && originalImgToggleBtn.isPressed();
        }
    };

    /**
     * Entering or leaving crop mode is forwarded to the filter and frame controllers in that
     * order, passing the animation flag through.
     */
    private OnDecoCropModeListener onDecoCropModeListener = new OnDecoCropModeListener() {

        @Override
        public void onEnterDecoCropMode(boolean withAnimation) {
            filterCtl.onEnterDecoCropMode(withAnimation);
            frameCtl.onEnterDecoCropMode(withAnimation);
        }

        @Override
        public void onLeaveDecoCropMode(boolean withAnimation) {
            filterCtl.onLeaveDecoCropMode(withAnimation);
            frameCtl.onLeaveDecoCropMode(withAnimation);
        }

    };

    /**
     * Shared callback hub handed to the controllers, which use it to reach each other and the
     * activity without holding direct references.
     */
    private DecoListener decoListener = new DecoListener() {

        // BRUSH is mapped to STAMP so that a stamp drawn by brush switches the UI to the stamp
        // tab, and nothing happens when that tab is already current. In beauty mode the GNB
        // scrolls when the button's right edge passes the scroll view width: right edge 500 with
        // width 400 scrolls by 500 - 200 = 300.
        @Override
        public void onStampSelected(DecoType type) {
            if (type == DecoType.BRUSH) {
                type = DecoType.STAMP;
            }
            if (decoModel.getCurrentDecoType() != type) {
                decoUIChanger.changeUIByGnb(type);

                // gnb 이동
                if (editParam.isBeautyMode()) {
                    View view;
                    if (type == DecoType.TEXT) {
                        view = findViewById(R.id.text_btn);
                    } else {
                        view = findViewById(R.id.stamp_btn);
                    }
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    int btnRight = location[0] + view.getWidth();
                    if (btnRight > scrollView.getWidth()) {
                        scrollView.smoothScrollBy(btnRight - scrollView.getWidth() / 2, 0);
                    }
                }
            }
        }

        // The frame detail data is refreshed first. In FRAME mode, clearing the frame closes the
        // detail layout, while a selected frame either opens it or, for a user change, checks the
        // smart tooltip.
        @Override
        public void onFrameChanged(boolean showManualLayout, boolean fromUser) {
            decoImageManualEditor.refreshData(DecoType.FRAME);
            if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
                if (frameCtl.getSelectedFrame() == null) {
                    decoImageManualEditor.closeDetailEditLayout(true);
                } else {
                    if (showManualLayout) {
                        decoImageManualEditor.showDetailEditLayout();
                    } else if (fromUser) {
                        decoImageManualEditor.checkFrameDetailSmartTooltip();
                    }
                }
            }
        }

        // Background downloads of stamps and frames start once the frame controller reports ready.
        @Override
        public void onReadyFrame() {
            runBackgroundDownload();
        }

        @Override
        public void onTransformStarted(boolean rotated, int dstRotateDegrees) {
            frameCtl.onTransformStarted(rotated, dstRotateDegrees);
        }

        @Override
        public void onTransformEnded() {
            frameCtl.onTransformEnded();
        }

        @Override
        public Bitmap onApplyBHST(Bitmap bitmap, DecoImageProperties imageProperties) {
            return decoImageManualEditor.runBHSTImmediately(bitmap, imageProperties);
        }

        @Override
        public boolean updateThumbnail(SafeBitmap thumbnail) {
            return frameCtl.updateThumbnail(thumbnail);
        }

        // While the scaled combined view shows, the frame and margin are hidden; when the scale
        // util ignores frames for combining, the frame stays hidden in both states.
        @Override
        public void onShowScaledCombineView(boolean show) {
            int visibility = show ? View.GONE : View.VISIBLE;
            if (scaleUtil.isIgnoreFrameForCombine()) {
                frameCtl.setFrameVisibility(View.GONE);
            } else {
                frameCtl.setFrameVisibility(visibility);
            }
            marginController.setVisibility(visibility);
        }

        // Each new zoom matrix is applied to stamps and brush views; the zoom buttons are told
        // only when the scale itself changed.
        @Override
        public void onCurrentScaleMatrixChanged(Matrix m, float scale, boolean isScaleChanged, boolean silent) {
            stampCtl.applyScale(m);
            brushCtl.zoomImmediatelyAll(m);
            if (isScaleChanged) {
                decoZoomBtnController.onScaleChanged(scale, silent);
            }
        }

        @Override
        public void onResetScale() {
            marginController.setVisibility(View.VISIBLE);
            stampCtl.resetScale();
            brushCtl.resetBrushViewMatrix();
        }

        @Override
        public boolean isStampMode() {
            return stampCtl.isStampMode();
        }

        @Override
        public void onDecoMotionScroll(Point coord) {
            decoMotionDispatcher.dispatchDecoMotionScrolled(coord);
        }

        @Override
        public void onDecoMotionReset() {
            decoMotionDispatcher.dispatchDecoMotionReset();
        }

        // Overlay buttons hide while progress shows. On hide, restoring them and starting the
        // beauty hint animation are posted through a Handler on the calling thread's looper, so
        // they run after the current message.
        @Override
        public void onProgressStatusChanged(boolean visible) {
            if (visible) {
                setOverlapBtnVisibility(false, false);
            } else {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setOverlapBtnVisibility(true, false);
                        startGnbAnimationForBeauty();
                    }
                });
            }
        }

        @Override
        public void onFlipEnd() {
            beautyCtl.onFlip();
        }
    };

    /**
     * Sent to CameraActivity as "param_trashed" when finishWithRefresh returns there.
     */
    boolean trashed = false;

    /**
     * Copy of the last result passed to setResultEx; finishWithRefresh only returns to the camera
     * when it is not RESULT_OK.
     */
    int resultCode = Activity.RESULT_CANCELED;

    /**
     * Stops finishDecoWithAlert from stacking a second alert; it is cleared by both the click and
     * the dismiss listener.
     */
    boolean isFinishAlertShowing = false;

    private ExifLocation gpsLocation;

    /**
     * Re-read from SavePreference on every onResume, like isDecoSaveAllowed; together they decide
     * whether the next button is enabled.
     */
    private boolean isOrgSaveAllowed;

    private boolean isDecoSaveAllowed;

    /**
     * Set from the share activity's "reentryImageDeco" result. It stops unchanged ALBUM photos
     * from counting as changed, and it brings back the previous caption on the next share.
     */
    private boolean reentry = false;

    /**
     * Set when only a half-size original could be combined; onPhotoSaveComplete then shows the
     * resolution warning.
     */
    private boolean combinedHalfSize = false;

    private EditParam editParam;

    /**
     * Caption returned by the share activity; passed back in ShareParam only when reentry is true.
     */
    private String prevCaption;

    FilterType prevFilter;

    String prevFrameName;

    ArrayList<StampObject> prevUndoStack;

    /**
     * Created anew for each save by showStatusChangeDialog and released in onDestroy.
     */
    private StatusChangeDialog progressDialog;

    /**
     * Written on the serial save thread by getCombinedBitmap, passed to saveDecoratedPhotoAsync,
     * and released in onPhotoSaveComplete.
     */
    private SafeBitmap combinedSafeBitmap;

    /**
     * Measures from the start of combining to onPhotoSaveComplete; only logged in debug builds.
     */
    HandyProfiler timeToSave = new HandyProfiler(LOG);

    /**
     * A missing "edit" extra means the launch did not come through startActivityForResult, so
     * EditParam is built from the raw intent and the input type becomes EXTERNAL. Order matters:
     * the preview size feeds AspectRatio and initViews, the views feed the controllers, and
     * decoMainLayout.init needs stampCtl and gestureListener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalProfileHelper.tock("ImageDecoActivity.onCreate");
        setContentView(R.layout.camera_image_deco_layout);

        editParam = getIntent().getParcelableExtra("edit");
        if (editParam == null) {
            editParam = new EditParam(getIntent());
            decoModel.setPhotoInputType(PhotoInputType.EXTERNAL);
        } else {
            // Enum.valueOf throws if the extra is missing or is not a constant name, so this
            // branch relies on the launcher writing it.
            PhotoInputType photoInputType = PhotoInputType.valueOf(getIntent().getStringExtra(PARAM_PHOTO_INPUT_TYPE));
            decoModel.setPhotoInputType(photoInputType);
        }
        decoModel.setBeautyMode(editParam.isBeautyMode());
        if (AppConfig.isDebug()) {
            LOG.info("editParam " + editParam);
        }

        gpsLocation = (ExifLocation) getIntent().getParcelableExtra(PARAM_GPS_LOCATION);
        enableFreeSupportedFrame = getIntent().getBooleanExtra(PARAM_ENABLE_FREE_SUPPORTED_FRAME, false);
        enableGNBAnimation = DecoPreferenceAsyncImpl.instance().getGNBAnimationEnable();

        libraryStrategy = container.getBean(LibraryStrategy.class);
        photoBitmapOperator = new PhotoBitmapOperatorImpl(this);
        initCropChannel();
        // Tells the operator about the external app's capture target URI, which is later used for
        // saving and for the external-capture result.
        photoBitmapOperator.setImageCaptureUriFromExternalApp(editParam.getCaptureUriFromExternalApp());

        setPreviewSize();

        AspectRatio.computeAll(this, decoModel);

        initViews();
        initTabScroll();
        initController();

        decoMainLayout.init(stampCtl, gestureListener, decoLayoutHolder);

        // The first tab is STAMP for sketches, BEAUTY_SKIN in beauty mode and FILTER otherwise,
        // and locale-change state is applied only after a successful load.
        InitPhotoResultType result = initPhotoViewAndBitmap();

        if (result != InitPhotoResultType.SUCCEEDED) {
            showErrorDialog(result);
        } else {
            if (PhotoInputType.SKETCH == decoModel.getPhotoInputType()) {
                decoUIChanger.changeUIByGnb(DecoType.STAMP);
            } else if (editParam.isBeautyMode()) {
                decoUIChanger.changeUIByGnb(DecoType.BEAUTY_SKIN);
            } else {
                decoUIChanger.changeUIByGnb(DecoType.FILTER);
            }
            restoreStateByLocaleChanged();
        }
    }

    /**
     * Sizes default to RESIZE_PHOTO_SIZE; for an external capture request, the dimensions read
     * from the input file replace them before the preview size is worked out.
     */
    private void setPreviewSize() {
        Intent intent = getIntent();
        int bitmapWidth = intent.getIntExtra(PARAM_PHOTO_WIDTH, RESIZE_PHOTO_SIZE);
        int bitmapHeight = intent.getIntExtra(PARAM_PHOTO_HEIGHT, RESIZE_PHOTO_SIZE);

        int[] adjustSize = adjustBitmapSizeIfCaptureRequestedFromExternalApp();
        if (adjustSize != null) {
            bitmapWidth = adjustSize[0];
            bitmapHeight = adjustSize[1];
        }

        DecoPreviewSizeHelper.determinePreviewSize(this, decoModel, bitmapWidth, bitmapHeight);
    }

    /**
     * Returns null unless an external app requested the capture and supplied an input URI; the
     * size comes from the file at the URI's encoded path.
     */
    private int[] adjustBitmapSizeIfCaptureRequestedFromExternalApp() {
        int[] size = null;
        if (editParam.isCaptureRequestedFromExternalApp()) {
            Uri inputUri = editParam.getInputImageUri();
            if (inputUri != null) {
                size = ImageInfoUtil.getImageSize(new File(inputUri.getEncodedPath()));
            }
        }
        return size;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Shrinks the small-image memory cache to its paused size; onResume restores the active
        // size.
        adjustMemoryCacheSize(MemoryStrategy.strategy.getDefaultImageMemoryCacheSize(false));

        frameCtl.saveDetailProperties();
        decoZoomBtnController.onPause();

        // In TEXT mode nothing past the cache resize runs and paused stays unchanged, so no
        // controller is paused or released.
        if (null == decoUIChanger || decoModel.getCurrentDecoType() != DecoType.TEXT) {
            // The release work is deferred by PAUSE_DELAY and dropped when paused has been cleared
            // by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        LOG.debug("pause canceled!!");
                        return;
                    }
                    LOG.debug("=== delayed onPause()");
                    checkMemory();

                    filterCtl.onDeactivated();
                    frameCtl.onPause();
                    // Stamps are not paused while the manual edit menu is visible or a manual-mode
                    // animation runs.
                    if (!decoImageManualEditor.isManualEditMenuVisible() && !stampCtl.isManualModeAnimating()) {
                        stampCtl.onPause(true);
                    }
                    brushCtl.onPause();
                    beautyCtl.onPause();

                    // The combined zoom bitmap is only kept in stamp mode, so only then does it
                    // need releasing.
                    if (stampCtl.isStampMode()) {
                        scaleUtil.releaseCombinedBitmap();
                    }
                }
            }, PAUSE_DELAY);

            CameraImageDownloaderHelper.setCurrentContext(null);

            BackgroundScheduler.clear(backgroundDownloadTask);

            decoImageManualEditor.onPause();

            paused = true;
        }
    }

    /**
     * Frees the photo, the image view's bitmap and the filter and transform caches only when
     * MemoryCheckHelper reports too little memory. The next onResume reloads the photo whenever
     * SafeBitmap.getBitmapSafely(photoImg) returns null.
     */
    private void checkMemory() {
        if (!MemoryCheckHelper.hasEnoughMemory()) {
            if (photoImg != null) {
                photoImg.release();
            }
            ImageCacheHelper.releaseBitmapInImageView(photoView);
            filterHandler.cleanUp(false);
            filterCtl.cleanUp(false);
            photoTransformer.cleanUp();
        }
    }

    /**
     * Sets the hard capacity of the container's "smallImageMemoryCacher" bean.
     */
    void adjustMemoryCacheSize(int cacheSize) {
        container.getBean("smallImageMemoryCacher", ImageMemoryCacherImpl.class)
                .setHardCacheCapacity(cacheSize);
    }

    @Override
    protected void onResume() {
        super.onResume();

        adjustMemoryCacheSize(MemoryStrategy.strategy.getDefaultImageMemoryCacheSize(true));

        // init
        SavePreference pref = SavePreferenceAsyncImpl.instance();
        isOrgSaveAllowed = pref.isSaveAllowed(SavePreference.PhotoType.ORIGINAL);
        // Decorated saving also needs the edit parameters to allow saving an image at all.
        isDecoSaveAllowed = pref.isSaveAllowed(SavePreference.PhotoType.DECORATED) && editParam.ableToSaveImage;
        decoUIChanger.setNextBtnImgToSave(calcDecoStateForNextBtn());

        // On success the controllers are re-initialised with photoImg in a fixed order, and
        // activity-wide image caches are cleared before frames and stamps resume.
        InitPhotoResultType result = initPhotoViewAndBitmap();
        if (result != InitPhotoResultType.SUCCEEDED) {
            showErrorDialog(result);
        } else {
            paused = false;

            AspectRatio.computeAll(this, decoModel);
            filterHandler.init(photoImg);
            filterCtl.init(photoImg);
            beautyCtl.init(photoImg);

            CameraImageCacheHelper.clearMemoryCache(false);

            CameraImageDownloaderHelper.setCurrentContext(this);
            frameCtl.onResume();
            stampCtl.onResume();
            brushCtl.onResume();

            decoUIChanger.restoreLastGnb(decoMainLayout);
            decoUIChanger.initInitialStampBtn();

            // Stamp mode needs the combined bitmap that pause released.
            if (stampCtl.isStampMode()) {
                scaleUtil.prepareCombinedBitmap();
            }

            gnbNewMarkUpdater.updateNewMarkAtOnResume();

            decoImageManualEditor.onResume();

            decoZoomBtnController.onResume();

            // Overlay buttons stay hidden while beauty face detection progress is on screen.
            setOverlapBtnVisibility(!beautyCtl.isFaceDetectionProgressShowing(), false);

            // A stamp picked in the stamp list while the activity was in the background is placed
            // at the centre now, after stampCtl.onResume.
            if (decoModel.isStampReserved()) {
                addReservedStamp();
            }

            runThreadingIfNeedToInit();

            GlobalProfileHelper.tock("ImageDecoActivity.onResume");
        }
    }

    /**
     * For a save, the filter opacity bar and detail button change only in beauty mode; otherwise
     * both flags take the given visibility. Brush tools and beauty undo/redo follow visibility in
     * both cases.
     */
    private void setOverlapBtnVisibility(boolean visible, boolean fromSaveAction) {
        if (fromSaveAction) {
            if (editParam.isBeautyMode()) {
                filterCtl.setOpacitySeekbarAndDetailBtnVisibility(visible, visible);
            }
            brushCtl.setToolLayoutVisibility(visible);
            beautyCtl.setUndoRedoProgressLayoutVisibility(visible);
        } else {
            filterCtl.setOpacitySeekbarAndDetailBtnVisibility(visible, visible);
            brushCtl.setToolLayoutVisibility(visible);
            beautyCtl.setUndoRedoProgressLayoutVisibility(visible);
        }
    }

    /**
     * Any touch or key hides all tooltips before normal handling.
     */
    @Override
    public void onUserInteraction() {
        tooltipController.hideAll();
        super.onUserInteraction();
    }

    /**
     * Decides both the next-button image and whether leaving needs a confirmation. With deco
     * saving off the result is false. With original saving off, no reentry and a non-sketch photo
     * it is true even without edits; otherwise it equals isDecoChanged.
     */
    private boolean calcDecoStateForNextBtn() {
        boolean enable;
        if (isDecoSaveAllowed) {
            if (!isOrgSaveAllowed && !reentry && decoModel.getPhotoInputType() != PhotoInputType.SKETCH) {
                enable = true;
            } else {
                enable = isDecoChanged();
            }
        } else {
            enable = false;
        }
        return enable;
    }

    /** 이미지뷰, 원본 이미지 비트맵을 초기화한다. */
    private InitPhotoResultType initPhotoViewAndBitmap() {
        // An existing photo bitmap is reused; otherwise the original is loaded at the photo view
        // size, EXTERNAL inputs being checked first, and both a failed load and a failed matrix
        // give CANNOT_LOAD_FROM_FILE.
        InitPhotoResultType result;
        if (SafeBitmap.getBitmapSafely(photoImg) != null) {
            result = InitPhotoResultType.SUCCEEDED;
        } else {
            decoModel.determineAspectRatio(photoViewWidth, photoViewHeight);
            if (decoModel.getPhotoInputType() == PhotoInputType.EXTERNAL) {
                result = OriginalPhotoLoader.checkURIAndBitmapSize(this);
                if (result != InitPhotoResultType.SUCCEEDED) {
                    return result;
                }
            }

            // The flow type comes from the intent action that the launcher copied from its owner.
            FlowType flowType = FlowType.getFlowTypeFromAction(getIntent().getAction());
            final SafeBitmap originalBitmap = OriginalPhotoLoader.loadOriginalPhotoForView(this, photoBitmapOperator,
                    decoModel, new Size(photoViewWidth, photoViewHeight), flowType);
            if (originalBitmap == null || SafeBitmap.getBitmapSafely(originalBitmap) == null) {
                result = InitPhotoResultType.CANNOT_LOAD_FROM_FILE;
            } else {
                photoImg = originalBitmap;
                ImageCacheHelper.setSafeBtimapInImageView(photoImg, photoView);

                // A view size of zero is re-read once from the model before the load is given up.
                if (!checkPhotoViewSize()) {
                    result = InitPhotoResultType.CANNOT_LOAD_FROM_FILE;
                } else if (!photoTransformer.initPhotoViewMatrix(photoImg, photoViewWidth, photoViewHeight)) {
                    ImageCacheHelper.releaseBitmapInImageView(photoView);
                    result = InitPhotoResultType.CANNOT_LOAD_FROM_FILE;
                } else {
                    result = InitPhotoResultType.SUCCEEDED;
                }
            }
        }

        return result;
    }

    private boolean checkPhotoViewSize() {
        if (photoViewWidth <= 0 || photoViewHeight <= 0) {
            adjustImageViewSize();
            if (photoViewWidth <= 0 || photoViewHeight <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Confirming the error goes through finishWithRefresh, so the user can land back on the camera
     * screen.
     */
    private void showErrorDialog(InitPhotoResultType type) {
        CustomAlertDialog.show(this, type.errResId, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithRefresh();
            }
        }, null);
    }

    /** 뷰초기화. */
    private void initViews() {
        // Every view that adjustImageViewSize resizes must be found before it is called.
        decoMainLayout = (TouchInterceptableLayout) findViewById(R.id.deco_main_layout);
        edgePhotoView = (EdgeImageView) findViewById(R.id.picture_image_edgeview);
        edgePhotoView.setVisibility(View.GONE);
        photoView = (EdgeImageView) findViewById(R.id.picture_image);
        photoView.setDrawingCacheEnabled(true);
        decoDetailMenuLayout = findViewById(R.id.deco_detail_menu_layout);
        decoOverlayBtnLayout = findViewById(R.id.deco_overlay_btn_layout);
        decoMotionDispatcher = new DecoMotionDispatcher();

        // Sets photoViewWidth and photoViewHeight from the model's deco area size before the
        // margin controller is created from the same model.
        adjustImageViewSize();
        marginController = new MarginControllerImpl(this, decoModel);
        decoModel.setMarginController(marginController);

        Size previewSize = decoModel.getPreviewSize();
        edgePhotoView.setImageSize(previewSize.width, previewSize.height);
    }

    /**
     * Walks DecoType in declaration order and stops at the first type whose btnLayoutId is 0, so
     * later types are left untouched. Each button layout is shown when its group is among the
     * arguments and hidden otherwise.
     */
    private void showDecoGroup(DecoGroupType... decoGroupTypes) {
        for (DecoType type : DecoType.values()) {
            if (type.btnLayoutId == 0) {
                break;
            }

            boolean show = false;
            for (DecoGroupType group : decoGroupTypes) {
                if (group == type.decoGroupType) {
                    show = true;
                    break;
                }
            }
            scrollView.findViewById(type.btnLayoutId).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the visibility of a button layout; used after initTabScroll to pick the filter
     * controller variant.
     */
    private boolean isShowGnb(DecoType decoType) {
        return scrollView.findViewById(decoType.btnLayoutId).getVisibility() == View.VISIBLE;
    }

    private void initTabScroll() {
        scrollView = (TabButtonScrollView) findViewById(R.id.menubar_gnb_scrollview);
        leftScrollBtn = (ImageButton) findViewById(R.id.left_scroll_btn);
        rightScrollBtn = (ImageButton) findViewById(R.id.right_scroll_btn);
        rightScrollBtn.setVisibility(View.VISIBLE);

        // Arrows hide when the tab row cannot scroll, and the scroll listener that toggles them is
        // attached only when it can.
        scrollView.setOnSizeChangedListener(new TabButtonScrollView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(boolean scrollEnable) {
                if (!scrollEnable) {
                    leftScrollBtn.setVisibility(View.GONE);
                    rightScrollBtn.setVisibility(View.GONE);
                } else {
                    scrollView.setOnScrollListener(tabBtnScrollListener);
                }
            }
        });

        // Beauty mode shows the beauty group, plus the original group when the memory strategy
        // permits beautify with effects; otherwise it shows the more button instead.
        if (editParam.isBeautyMode()) {
            if (MemoryStrategy.strategy.ableToBeautifyWithFx()) {
                showDecoGroup(DecoGroupType.BEAUTY, DecoGroupType.ORIGINAL);
            } else {
                showDecoGroup(DecoGroupType.BEAUTY);
                scrollView.findViewById(R.id.more_btn_layout).setVisibility(View.VISIBLE);
            }
        } else {
            showDecoGroup(DecoGroupType.ORIGINAL);
        }
    }

    public void onClickLeftScrollBtn(View v) {
        scrollView.fullScroll(TabButtonScrollView.FOCUS_LEFT);
    }

    public void onClickRightScrollBtn(View v) {
        scrollView.fullScroll(TabButtonScrollView.FOCUS_RIGHT);
    }

    /**
     * The deco area size from the model becomes the photo view size, and the same LayoutParams
     * object is given to all five overlay views so they share one width and height.
     */
    private void adjustImageViewSize() {
        Size decoAreaSize = decoModel.getDecoAreaSize();
        photoViewWidth = decoAreaSize.width;
        photoViewHeight = decoAreaSize.height;
        View imageParentView = findViewById(R.id.picture_image_parent);
        View marginSpaceLayout = findViewById(R.id.margin_space_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(photoViewWidth, photoViewHeight);
        imageParentView.setLayoutParams(params);
        edgePhotoView.setLayoutParams(params);
        decoDetailMenuLayout.setLayoutParams(params);
        decoOverlayBtnLayout.setLayoutParams(params);
        marginSpaceLayout.setLayoutParams(params);
    }

    /**
     * onResult does nothing. In stamp mode the selected stamp with a non-blank id is queued first,
     * then all frames and every downloadable stamp.
     */
    private void runBackgroundDownload() {
        backgroundDownloadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public void onResult(boolean result, Exception e) {
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {

                Stamp selectedStamp = stampCtl.getSelectedStamp(decoModel.getCurrentDecoType());
                if (stampCtl.isStampMode() && selectedStamp != null && StringUtils.isNotBlank(selectedStamp.id)) {
                    BackgroundScheduler.runBackgroundDownload(selectedStamp);
                }
                BackgroundScheduler.runBackgroundDownload(frameCtl.getFramePropertyList(), StampHelper.getAllDownloadableStampList());

                return true;
            }
        });
        backgroundDownloadTask.execute();
    }

    /**
     * Only in beauty mode with the hint enabled. Display width is the shorter screen side. With
     * width 720, next button 100 and filter button right edge 500, 620 > 500 so the button fits
     * and the hint is turned off. With right edge 800, dist = 720 - 100 - 800 = -180 and the GNB
     * slides 180 px left and back.
     */
    private void startGnbAnimationForBeauty() {
        if (editParam.isBeautyMode() && enableGNBAnimation) {
            View scrollViewLayout = findViewById(R.id.menubar_gnb_layout);
            View filterBtn = findViewById(R.id.filter_btn);
            int[] location = new int[2];
            filterBtn.getLocationInWindow(location);
            int dist = location[0] + filterBtn.getWidth();

            View nextBtn = findViewById(R.id.next_btn);
            Display display = getWindowManager().getDefaultDisplay();
            int displayWidth = Math.min(display.getWidth(), display.getHeight());
            if (displayWidth - nextBtn.getWidth() > dist) {
                enableGNBAnimation = false;
                DecoPreferenceAsyncImpl.instance().setGNBAnimationEnable(false);
            } else {
                dist = displayWidth - nextBtn.getWidth() - dist;
                TranslateAnimation transAnim = new TranslateAnimation(0, dist, 0, 0);
                transAnim.setDuration(GNB_ANI_DURATION);
                TranslateAnimation reverseTransAnim = new TranslateAnimation(0, -dist, 0, 0);
                reverseTransAnim.setDuration(GNB_ANI_DURATION);
                reverseTransAnim.setStartOffset(GNB_ANI_DURATION);

                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(transAnim);
                animSet.addAnimation(reverseTransAnim);

                scrollViewLayout.startAnimation(animSet);
            }
        }
    }

    /** 크롭 채널 OnActivityResult, InstanceSave */
    private void initCropChannel() {
        // A null result or an empty bitmap deselects the stamp, releasing the wrapper in the
        // second case. Otherwise the border edit is recorded, the bitmap is cached and saved to
        // photo-stamp history, the stamp is selected, the wrapper released, and the stamp placed
        // at the centre.
        AlbumToCropChannel.OnCropResultListener listener = new AlbumToCropChannel.OnCropResultListener() {

            @Override
            public void onResult(SafeBitmap safeBitmap, BorderResult borderResult) {
                if (safeBitmap == null) {
                    stampCtl.selectStamp(null, DecoType.STAMP, true);
                } else {
                    Bitmap bitmap = safeBitmap.getBitmap();
                    if (bitmap == null) {
                        stampCtl.selectStamp(null, DecoType.STAMP, true);
                        safeBitmap.release();
                    } else {
                        decoModel.setBorderLastEdit(borderResult.borderLastEdit);
                        MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);

                        Stamp stampItem = Stamp.valueOf(safeBitmap.uri, borderResult.getDsiaplayScale(), bitmap.getWidth(), bitmap.getHeight());
                        stampCtl.selectStamp(stampItem, DecoType.STAMP, true);

                        MyStampHelper.save(safeBitmap, HistoryType.MYSTAMP_PHOTO, borderResult.getDsiaplayScale(), true);
                        safeBitmap.release();

                        addReservedStamp();
                    }
                }
            }
        };
        cropChannel = new AlbumToCropChannel(this, AlbumToCropChannel.StrategyType.PHOTO_STAMP, listener);
    }

    /**
     * Places the selected stamp at the centre of the deco area, so 720 x 960 gives (360, 480), and
     * clears the reserved flag.
     */
    private void addReservedStamp() {
        Size decoAreaSize = decoModel.getDecoAreaSize();
        stampCtl.addStamp(new Point(decoAreaSize.width / 2, decoAreaSize.height / 2), false);
        decoModel.setStampReserved(false);
    }

    /** 컨트롤러 초기화. */
    private void initController() {
        // Construction order follows dependencies. filterHandler precedes filterCtl, and the
        // filter variant depends on GNB visibility from initTabScroll. frameCtl takes filterCtl.
        // combinePhotoUtil needs every layer controller, scaleUtil is then set back into them, and
        // decoUIChanger, built last, takes all.
        tooltipController = new TooltipControllerImpl(this, decoMainLayout);
        gnbNewMarkUpdater = new GnbNewMarkUpdater(this);
        photoTransformer = new PhotoTransformer(this, decoModel, marginController, onStateChangedListener);
        // After each filter UI update the zoomed combined bitmap is rebuilt if needed.
        filterHandler = new FilterHandlerImpl(photoView, onStateChangedListener, this, editParam.isBeautyMode()).setUpdateUICallback(new Runnable() {
            @Override
            public void run() {
                scaleUtil.combineBitmapIfNecessary();
            }
        });
        // Without a visible filter button, a reduced controller that only covers rotate, flip and
        // crop is used.
        if (isShowGnb(DecoType.FILTER)) {
            filterCtl = new FilterControllerImpl(this, filterHandler, marginController, decoListener,
                    decoListener, onStateChangedListener, decoModel, photoTransformer, gnbNewMarkUpdater,
                    onDecoCropModeListener, tooltipController, editParam.isBeautyMode());
        } else {
            filterCtl = new FilterControllerImplForRotateFlipCrop(this, filterHandler, marginController, decoListener,
                    decoModel, photoTransformer, onDecoCropModeListener, tooltipController);
        }
        // 프레임 초기화
        frameCtl = new FrameController(this, this, decoListener, onStateChangedListener,
                decoModel, filterCtl, gnbNewMarkUpdater, decoLayoutHolder, enableFreeSupportedFrame,
                DecoType.FRAME.nStatAreaCode);

        stampCtl = new StampController(this, this, decoListener, onStateChangedListener,
                marginController, decoModel, decoLayoutHolder, tooltipController, photoView, decoMotionDispatcher);

        textColorCtl = new TextColorController(this, stampCtl, marginController, decoModel, onStateChangedListener);
        brushCtl = new BrushController(this, decoLayoutHolder, decoModel, photoViewWidth, photoViewHeight,
                onStateChangedListener, tooltipController, decoListener);
        // Outside beauty mode a dummy controller takes all beauty calls, so callers never check
        // for null.
        if (editParam.isBeautyMode()) {
            beautyCtl = new BeautyControllerImpl(this, filterHandler, filterCtl, stampCtl, frameCtl, brushCtl,
                    onStateChangedListener, decoModel, decoListener);
        } else {
            beautyCtl = new BeautyControllerDummyImpl();
        }

        combinePhotoUtil = new CombinePhotoUtil(filterCtl, frameCtl, stampCtl, brushCtl, beautyCtl, photoTransformer,
                decoModel);

        scaleUtil = new ScreenScaleUtil(this, decoModel, combinePhotoUtil, decoListener);
        filterCtl.setScaleUtil(scaleUtil);
        stampCtl.setScaleUtil(scaleUtil);
        brushCtl.setScaleUtil(scaleUtil);

        gestureListener = new DecoGestureListener(stampCtl, stampCtl, decoLayoutHolder, photoTransformer, filterCtl);
        // Touches on the main decoration layout go to the gesture listener.
        decoLayoutHolder.getParentLayout().setOnTouchListener(gestureListener);

        decoImageManualEditor = new DecoImageManualEditor(this, frameCtl, stampCtl, decoModel, decoLayoutHolder,
                onStateChangedListener, tooltipController);
        stampCtl.setOnStampAddListener(decoImageManualEditor);

        decoZoomBtnController = new DecoZoomBtnController(this, scaleUtil, decoMotionDispatcher);
        decoUIChanger = new DecoUIChanger(this, filterCtl, decoImageManualEditor, stampCtl, frameCtl,
                brushCtl, textColorCtl, beautyCtl, marginController, decoModel, scaleUtil,
                decoZoomBtnController, editParam.isBeautyMode());

        stampCtl.setStampMode(false);

        beautyCtl.setScaleUtil(scaleUtil);
        beautyCtl.setGestureListener(gestureListener);
        beautyCtl.setZoomButtonController(decoZoomBtnController);
    }

    /**
     * Finds the BeautyType whose DecoType button id matches the tapped view; when none matches,
     * the type stays NONE and NONE's area code is sent.
     */
    public void onClickBeautyBtn(View v) {
        DecoType type = DecoType.NONE;
        int id = v.getId();
        String nStatMenuCode = type.nStatAreaCode;
        for (BeautyType beautyType : BeautyType.values()) {
            DecoType decoType = beautyType.decoType;
            if (decoType.btnId == id) {
                type = decoType;
                nStatMenuCode = beautyType.nStatMenuCode;
                break;
            }
        }
        onClickGnbBtn(v, type, nStatMenuCode);
    }

    public void onClickFilterBtn(View v) {
        onClickGnbBtn(v, DecoType.FILTER, "filterbutton");
    }

    public void onClickFrameBtn(View v) {
        onClickGnbBtn(v, DecoType.FRAME, "framebutton");
    }

    public void onClickStampBtn(View v) {
        onClickGnbBtn(v, DecoType.STAMP, "stampbutton");
    }

    public void onClickBrushBtn(View v) {
        onClickGnbBtn(v, DecoType.BRUSH, "brushbutton");
        tooltipController.checkStampBrushSmartTooltip(v);
    }

    public void onClickTextBtn(View v) {
        onClickGnbBtn(v, DecoType.TEXT, "textbutton");
    }

    /**
     * Taps on buttons that are not clickable are ignored. The zoom is reset before the UI
     * switches, and deco motion is reset after.
     */
    private void onClickGnbBtn(View v, DecoType decoType, String nstatCode) {
        if (v.isClickable()) {
            stampCtl.resetDeleteCount();
            sendEvent(AREA_CODE_MNU, nstatCode);
            scaleUtil.reset();
            decoUIChanger.changeUIByGnb(decoType);
            decoListener.onDecoMotionReset();
        }
    }

    public void onClickMoreBtn(View v) {
        tooltipController.checkTooltip(TooltipType.TOOLTIP_BEAUTY_GNB_MORE, v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The crop channel consumes its own results first. A successful share finishes the
        // activity, yet a share result with data is still dispatched below.
        if (!cropChannel.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == REQ_CODE_SHARE && resultCode == RESULT_OK) {
                LOG.debug("== share completed ==");
                setResultEx(resultCode, null);
                finishWithRefresh();
            }

            if (data == null) {
                return;
            }

            branchActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every branch can read data, because onActivityResult returns early when it is null.
     */
    private void branchActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_CODE_SELECT_BRUSH:
            onBrushResult(resultCode, data);
            break;
        case REQ_CODE_SELECT_FONT:
            onSelectFontResult(resultCode, data);
            break;
        case REQ_CODE_WRITE_TEXT:
            onWriteTextResult(resultCode, data);
            break;
        case REQ_CODE_SHARE:
            reentry = data.getBooleanExtra("reentryImageDeco", false);
            prevCaption = data.getStringExtra("caption");
            break;
        case DecoConst.REQ_CODE_STAMP_DRAW:
            onStampDrawResult(resultCode, data);
            break;
        case DecoConst.REQ_CODE_SELECT_STAMP:
            onStampResult(resultCode, data);
            break;
        default:
            break;
        }
    }

    /**
     * GNB buttons are re-enabled whatever the result. The drawn stamp goes to the returned centre
     * or the view centre, and is selected as BRUSH, which onStampSelected maps to the stamp tab.
     */
    private void onStampDrawResult(int resultCode, final Intent data) {
        decoUIChanger.setGnbBtnEnabled(true);
        if (resultCode == RESULT_OK) {
            final String uri = data.getStringExtra("resultPhotoUri");

            MyStampHelper.getBitmapAsync(this, uri, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

                @Override
                public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                    if (myStampBitmap != null) {
                        Bitmap bitmap = myStampBitmap.getBitmap();
                        if (bitmap != null) {
                            PointF coordF = data.getParcelableExtra("resultStampCenter");
                            Point coord;
                            if (coordF == null) {
                                coord = new Point(photoViewWidth / 2, photoViewHeight / 2);
                            } else {
                                coord = new Point((int) coordF.xPos, (int) coordF.yPos);
                            }

                            Stamp stampItem = Stamp.valueOf(myStampBitmap.uri, 1, myStampBitmap.getWidth(), myStampBitmap.getHeight());
                            stampCtl.selectStamp(stampItem, DecoType.BRUSH, true);
                            stampCtl.addStamp(coord, false);

                            myStampBitmap.release();
                        }
                    }
                }

                @Override
                public boolean isShowingProgress() {
                    return true;
                }

            });
        }
    }

    /**
     * The last stamp tab is stored even on cancel. Photo stamps from history load asynchronously;
     * other stamps are only reserved and get placed by onResume.
     */
    private void onStampResult(int resultCode, Intent data) {
        decoUIChanger.setGnbBtnEnabled(true);
        decoModel.setLastSelectedStampTab((StampTabType) data.getSerializableExtra("stampTapType"));
        if (resultCode == RESULT_OK) {
            if (data.getBooleanExtra("selectedPhotoStamp", false)) {
                onPhotoStampFromHistory((Stamp) data.getSerializableExtra("selectedStamp"));
            } else {
                stampCtl.selectStamp((Stamp) data.getSerializableExtra("selectedStamp"), DecoType.STAMP, true);
                decoModel.setStampReserved(true);
            }
        }
    }

    /**
     * The history bitmap is loaded by its id; once loaded, the stamp is placed now, or reserved
     * for onResume when the activity is paused.
     */
    private void onPhotoStampFromHistory(final Stamp stamp) {
        MyStampHelper.getBitmapAsync(this, stamp.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                if (myStampBitmap != null) {
                    Bitmap bitmap = myStampBitmap.getBitmap();
                    if (bitmap != null) {
                        Stamp stampItem = Stamp.valueOf(myStampBitmap.uri, stamp.getRawScale(), bitmap.getWidth(), bitmap.getHeight());
                        stampCtl.selectStamp(stampItem, DecoType.STAMP, true);

                        myStampBitmap.release();

                        if (paused) {
                            decoModel.setStampReserved(true);
                        } else {
                            addReservedStamp();
                        }
                    }
                }
            }

            @Override
            public boolean isShowingProgress() {
                return true;
            }
        });
    }

    /**
     * The tab is remembered on any result. On OK a non-zero effect image id updates the style
     * button, and the effect is applied.
     */
    private void onBrushResult(int resultCode, Intent data) {
        BrushTabType tabType = (BrushTabType) data.getSerializableExtra("brushTapType");
        if (tabType != null) {
            brushCtl.setLastSelectedBrushTab(tabType);
        }

        if (resultCode == Activity.RESULT_OK) {
            int imageId = data.getIntExtra("brushEffectImageId", 0);
            if (imageId != 0) {
                brushCtl.setStyleBtnImageResource(imageId);
                decoUIChanger.checkBrushStyleBtnBlinkable();
            }
            BrushEffectInfo object = (BrushEffectInfo) data.getSerializableExtra("brushEffect");
            brushCtl.onSelectBrushEffect(object);
        }
    }

    /**
     * On OK the focused text stamp's bitmap is replaced with the new font rendering at the
     * returned scale.
     */
    private void onSelectFontResult(int resultCode, Intent data) {
        decoUIChanger.setGnbBtnEnabled(true);
        TextTabType tabType = (TextTabType) data.getSerializableExtra("textTabType");
        if (tabType != null) {
            decoUIChanger.lastSelectedTextTab = tabType;
        }

        if (resultCode == Activity.RESULT_OK) {
            String bitmapUri = data.getStringExtra("bitmapUri");
            TextInfo textInfo = (TextInfo) data.getSerializableExtra("textInfo");
            float scale = data.getFloatExtra("stampScale", 1.0f);
            stampCtl.changeFocusedBitmap(textInfo, bitmapUri, scale);
            decoZoomBtnController.bringToFront();
        }
    }

    /**
     * Size, scale and the centre point are captured before the asynchronous load. On cancel the
     * stamp focus is cleared and an open colour picker is closed.
     */
    private void onWriteTextResult(int resultCode, Intent data) {
        decoUIChanger.setGnbBtnEnabled(true);
        TextTabType tabType = (TextTabType) data.getSerializableExtra("textTabType");
        if (tabType != null) {
            decoUIChanger.lastSelectedTextTab = tabType;
        }

        if (resultCode == RESULT_OK) {
            final String bitmapUri = data.getStringExtra("bitmapUri");
            final float scale = data.getFloatExtra("stampScale", 1.0f);
            final int width = data.getIntExtra("bitmapWidth", 0);
            final int height = data.getIntExtra("bitmapHeight", 0);
            final TextInfo textInfo = (TextInfo) data.getSerializableExtra("textInfo");
            final Point coord = new Point(photoViewWidth / 2, photoViewHeight / 2);
            final TextInputActivity.TextResultType textResultTepe = (TextInputActivity.TextResultType) data
                    .getSerializableExtra("paramTextResultType");
            MyStampHelper.getBitmapAsync(this, bitmapUri, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

                @Override
                public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                    if (myStampBitmap != null) {
                        Stamp stampItem = Stamp.valueOf(myStampBitmap.uri, scale, width, height);
                        stampCtl.selectStamp(stampItem, DecoType.TEXT, true, textInfo);
                        stampCtl.addStamp(coord, false);

                        myStampBitmap.release();
                    }
                    // The colour UI and zoom buttons are refreshed even when no bitmap was loaded.
                    textColorCtl.showTextColorUI(false, textResultTepe);
                    decoZoomBtnController.bringToFront();
                }

                @Override
                public boolean isShowingProgress() {
                    return true;
                }
            });
        } else {
            stampCtl.setFocusStamp(null);
            if (textColorCtl.isColorPickerShowing()) {
                textColorCtl.hideTextColorUI(false);
            }
        }
    }

    /**
     * Regaining focus restores the photo transform and repositions the stamp trash target.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            photoTransformer.restore();
            setDeleteBtnPosition();
        }
    }

    /**
     * Only in stamp mode. The target is the delete button's centre, its Y offset by the photo view
     * height: left 300 and width 80 give x = 340, and height 960, stamp view top 20 and button
     * height 60 give y = 960 + 20 + 30 = 1010.
     */
    private void setDeleteBtnPosition() {
        if (stampCtl.isStampMode()) {

            View view = findViewById(DecoType.STAMP.viewId);
            if (view != null) {
                View stampDeleteBtn = findViewById(R.id.stamp_delete_btn);
                stampCtl.setDelBtnPosition(stampDeleteBtn.getLeft() + stampDeleteBtn.getWidth() / 2,
                        photoView.getHeight() + view.getTop() + stampDeleteBtn.getHeight() / 2);
            }
        }
    }

    public void onClickDecoSelectBtn(View v) {
        stampCtl.resetDeleteCount();
        decoUIChanger.onClickDecoSelectBtn(v);
        // Reuses the focus handler to restore the transform and re-place the delete target after
        // the switch.
        onWindowFocusChanged(true);
    }

    /**
     * Only a positive answer marks the photo trashed and finishes with RESULT_CANCELED; other
     * answers just log cancel.
     */
    public void onClickDecoTrashBtn(View v) {
        stampCtl.resetDeleteCount();
        sendEvent(AREA_CODE_TRA, "trash");

        CustomAlertDialog.show(this, R.string.delete_image, R.string.alert_delete_image_positive,
                R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            sendEvent(AREA_CODE_TRA, "cancel");
                        } else {
                            sendEvent(AREA_CODE_TRA, "delete");

                            trashed = true;
                            setResultEx(RESULT_CANCELED, null);
                            finishWithRefresh();
                        }
                    }
                }, null);
    }

    /**
     * Each layer gets the back press in turn (tooltips, text colour, brush, manual editor, filter,
     * beauty), and the first that consumes it stops the chain; otherwise leaving may ask for
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        sendEvent(decoModel.getCurrentDecoType().nStatAreaCode, "backbutton");

        if (tooltipController.onBackPressed()) {
            return;
        }

        TextTabType lastSelectedTextTab = decoUIChanger.getLastSelectedTextTab();
        int gridHeight = DecoListHelper.getComputedListHeight(this);
        int leftMargin = marginController.getLeftMargin();
        int topMargin = marginController.getTopMargin();
        // The same left and top margins fill both sides of the Rect.
        Rect margin = new Rect(leftMargin, topMargin, leftMargin, topMargin);
        if (textColorCtl.onBackPressed(4, lastSelectedTextTab, gridHeight, margin)) {
            return;
        }

        if (brushCtl.onBackPressed()) {
            return;
        }

        if (decoImageManualEditor.onBackPressed()) {
            return;
        }

        if (filterCtl.onBackPressed()) {
            return;
        }

        if (beautyCtl.onBackPressed()) {
            return;
        }

        finishDecoWithAlert();
    }

    /**
     * Leaves straight away when calcDecoStateForNextBtn is false; otherwise asks before
     * discarding, unless an alert is already showing.
     */
    private void finishDecoWithAlert() {
        if (!calcDecoStateForNextBtn()) {
            finishWithRefresh();
            return;
        }

        if (isFinishAlertShowing) {
            LOG.warn("== isFinishAlertShowing ==");
            return;
        }

        isFinishAlertShowing = true;
        CustomAlertDialog.show(this, R.string.cancel_message, R.string.alert_cancel_message_positive,
                R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isFinishAlertShowing = false;
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            sendEvent(AREA_CODE_CCL, "no");
                        } else {
                            sendEvent(AREA_CODE_CCL, "yes");
                            setResultEx(RESULT_CANCELED, null);
                            finishWithRefresh();
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isFinishAlertShowing = false;
                    }
                });
    }

    /**
     * When the result is not RESULT_OK and the edit parameters allow it, the camera activity is
     * brought back, reusing an existing instance, before the process refresh and finish.
     */
    private void finishWithRefresh() {
        if (resultCode != Activity.RESULT_OK && editParam.ableToGoToCamera) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("param_trashed", trashed);
            startActivity(intent);
        }

        DecoProcessHelper.refreshProcess();
        finish();
    }

    /**
     * Bitmaps and the progress dialog are released before super.onDestroy, and the controllers are
     * torn down after it.
     */
    @Override
    protected void onDestroy() {
        tooltipController.hideAll();

        if (photoImg != null) {
            photoImg.release();
        }
        photoTransformer.cleanUp();
        ImageCacheHelper.releaseBitmapInImageView(photoView);
        brushCtl.releaseBrushViewBitmap();
        CameraImageCacheHelper.clearMemoryCache(false);

        if (progressDialog != null) {
            progressDialog.release();
        }

        super.onDestroy();

        filterHandler.cleanUp(true);
        filterCtl.cleanUp(true);
        frameCtl.onDestroy();
        stampCtl.onDestory();
        brushCtl.onDestory();
        beautyCtl.onDestroy();

        gnbNewMarkUpdater.release();
    }

    public void onClickStampPhotoBtn(View v) {
        sendEvent(decoModel.getCurrentDecoType().nStatAreaCode, "photobutton");
        // The gallery opens only when no save progress dialog is showing.
        if (null == progressDialog || !progressDialog.isShowing()) {
            stampCtl.resetDeleteCount();
            new GalleryStarter(this, cropChannel, decoModel.getPhotoStampParam()).start();
        }
    }

    public void onClickTextColorBtn(View v) {
        // A selected button means text colour is disabled (setTextStampColorBtnEnabled selects it
        // when disabled), so a tap only shows the tooltip.
        if (v.isSelected()) {
            tooltipController.checkTooltip(TooltipType.TOOLTIP_EDIT_TEXT_COLOR, v);
        } else {
            sendEvent(DecoType.TEXT.nStatAreaCode, "colorbutton");
            decoUIChanger.setGnbBtnEnabled(false);
            textColorCtl.showTextColorUI(true);
        }
    }

    public void onClickTextFontBtn(View v) {
        // As with colour, a selected font button is disabled; otherwise the font tab opens with
        // the focused stamp's text info and the current margins.
        if (v.isSelected()) {
            tooltipController.checkTooltip(TooltipType.TOOLTIP_EDIT_TEXT_FONT, v);
        } else {
            sendEvent(DecoType.TEXT.nStatAreaCode, "fontbutton");
            TextInfo textInfo = stampCtl.getTextInfoFromFocusedStamp();
            int leftMargin = marginController.getLeftMargin();
            int topMargin = marginController.getTopMargin();
            TextTabActivity.startActivityForResult(this, REQ_CODE_SELECT_FONT, editParam.isBeautyMode(),
                    decoUIChanger.getLastSelectedTextTab(), DecoListHelper.getComputedListHeight(this),
                    decoModel.getOriginalImgPixelSize(), textInfo, new Rect(leftMargin, topMargin, leftMargin, topMargin));
        }
    }

    /**
     * An ARGB_8888 bitmap of the deco area is allocated in the background, and an allocation
     * failure shows the out-of-memory toast. On success the photo is drawn onto it with the
     * background colour and margins, the result is cached under one key in the big memory cacher
     * and in the file cacher, and the drawing activity starts.
     */
    public void onClickStampDrawBtn(View v) {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

            SafeBitmap combinePhotoImg;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                Size decoAreaSize = decoModel.getDecoAreaSize();
                combinePhotoImg = CameraBitmapDecoder.createBitmap(decoAreaSize.width, decoAreaSize.height,
                        Bitmap.Config.ARGB_8888, "combinedPhotoURIForStampDraw", 0);
                return SafeBitmap.getBitmapSafely(combinePhotoImg) != null;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (!result) {
                    CustomToastHelper.show(getString(R.string.exception_out_of_memory));
                } else {
                    combinePhotoUtil.combineImageWithBackground(photoView, combinePhotoImg, new Size(photoView.getWidth(), photoView
                            .getHeight()), ImageDecoActivity.this.getResources().getColor(R.color.camera_photo_bg_color), decoModel.getLeftMargin(), decoModel.getTopMargin(),
                            false, false);
                    final BeanContainer container = BeanContainerImpl.instance();
                    ImageMemoryCacherImpl imageMemoryCacher = (ImageMemoryCacherImpl) container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class);
                    imageMemoryCacher.addSafeBitmapToCache("combinedPhotoURIForStampDraw", combinePhotoImg);
                    combinePhotoImg.release();

                    ImageFileCacherImpl fileCacher = (ImageFileCacherImpl) container.getBean("noResourceImageFileCacher", ImageFileCacher.class);
                    fileCacher.addBitmapToCache("combinedPhotoURIForStampDraw", combinePhotoImg.getBitmap());

                    photoView.invalidate();
                    StampDrawActivity.startActivityForResult(ImageDecoActivity.this, photoViewWidth, photoViewHeight, true, editParam.isBeautyMode());
                }
            }

        });
        task.execute();
    }

    /**
     * Undo also resets the count of delete presses.
     */
    public void onClickStampUndoBtn(View v) {
        sendEvent(decoModel.getCurrentDecoType().nStatAreaCode, "undobutton");
        stampCtl.resetDeleteCount();
        stampCtl.undo();
    }

    public void onClickStampDeleteBtn(View v) {
        if (v.isClickable() && !stampCtl.isManualModeAnimating()) {
            sendEvent(decoModel.getCurrentDecoType().nStatAreaCode, "deletebutton");

            // The controller counts delete presses; when incrementAndGetClearAllState reports the
            // clear-all state, all stamps go, otherwise only the focused one.
            if (stampCtl.incrementAndGetClearAllState()) {
                stampCtl.clearAllStamp(v, true);
            } else {
                stampCtl.onClickStampDeleteBtn();
            }
        }
    }

    /**
     * Any touch inside the photo's drawing rect resets the delete-press count before normal
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Rect drawingRect = new Rect();
        photoView.getDrawingRect(drawingRect);

        if (drawingRect.contains((int) event.getX(), (int) event.getY())) {
            stampCtl.resetDeleteCount();
        }

        return super.onTouchEvent(event);
    }

    /**
     * The background download is cancelled even when the save is blocked by a running animation.
     * Saving starts only when not paused and a photo exists, and the button stays unclickable
     * until a save callback restores it.
     */
    public void onClickNextBtn(View v) {
        if (v.isClickable()) {
            BackgroundScheduler.clear(backgroundDownloadTask);

            if (stampCtl.isManualModeAnimating()) {
                return;
            }

            sendEvent(AREA_CODE_MNU, "savebutton", decoModel.getPhotoInputType().nclicksDocId);

            if (!paused && null != photoImg) {
                LOG.debug("=== saving ===");
                nextBtn = v;
                nextBtn.setClickable(false);
                processNextBtnClickAction();
            }
        }
    }

    /**
     * An open filter manual layout or manual edit menu is closed first and the save runs once its
     * animation ends; an animation error only re-enables the next button.
     */
    private void processNextBtnClickAction() {
        if (filterCtl.isManualLayoutVisible()) {
            filterCtl.closeManualEdit(new AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    runSaveAction();
                }

                @Override
                public void onAnimationError() {
                    nextBtn.setClickable(true);
                }
            });
        } else if (decoImageManualEditor.isManualEditMenuVisible()) {
            decoImageManualEditor.closeManualEditMenu(true, true, new AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    runSaveAction();
                }

                @Override
                public void onAnimationError() {
                    nextBtn.setClickable(true);
                }
            });
        } else {
            runSaveAction();
        }
    }

    /**
     * Stamp focus is cleared and overlays are hidden before progress shows, so that they are not
     * combined into the image.
     */
    private void runSaveAction() {
        stampCtl.setFocusStamp(null);
        setOverlapBtnVisibility(false, true);
        showStatusChangeDialog();

        scaleUtil.reset(); // 줌된 상태 그대로 저장하지 않도록
        combineAndSaveImage();
    }

    /**
     * Keeps resultCode in step with setResult, since finishWithRefresh reads it.
     */
    void setResultEx(int resultCode, Intent data) {
        this.resultCode = resultCode;
        setResult(resultCode, data);
    }

    /**
     * Three exits. An external capture request returns RESULT_OK with either a bitmap decoded from
     * the internal photo path or the caller's target URI. Without share permission the activity
     * just returns RESULT_OK. Otherwise the share step starts with the internal photo path and, on
     * reentry, the previous caption.
     */
    private void nextBtnClickAction() {
        if (editParam.isCaptureRequestedFromExternalApp()) {
            LOG.debug("== ImageDecoActivity.transferResult ==");

            Intent intent = new Intent(this, CameraActivity.class);

            if (editParam.getCaptureUriFromExternalApp() == null) {
                Bitmap bitmap = CameraImageCaptureHelper.makeBitmap(
                        CameraImageCaptureHelper.getFilePathFromMediaUri(getContentResolver(), Uri.parse(photoBitmapOperator.getInternalPhotoPath())),
                        100 * 512);

                if (bitmap != null) {
                    intent.putExtra("data", bitmap);
                } else {
                    CustomToastHelper.show(R.string.exception_out_of_memory);
                }
            } else {
                intent.setData(editParam.getCaptureUriFromExternalApp());
            }

            setResultEx(Activity.RESULT_OK, intent);
            finishWithRefresh();
        } else if (!editParam.ableToGoToShare) {
            setResultEx(Activity.RESULT_OK, null);
            finishWithRefresh();
        } else {
            libraryStrategy.onCameraLibraryEnded(this, REQ_CODE_SHARE,
                    new ShareParam(
                            reentry,
                            photoBitmapOperator.getInternalPhotoPath(),
                            editParam.ableToGoToHome,
                            editParam.getCameraLaunchType(), reentry ? prevCaption : ""));
        }
    }

    /**
     * Beauty mode with changes shows the beauty controller's own save progress; in every other
     * case the progress dialog is shown, and it cannot be cancelled.
     */
    private void showStatusChangeDialog() {
        progressDialog = new StatusChangeDialog.Builder(this)
                .setProgressBar(true)
                .create();
        progressDialog.setCancelable(false);

        if (editParam.isBeautyMode() && isDecoChanged()) {
            beautyCtl.showSaveProgress();
        } else {
            progressDialog.show();
        }
    }

    /**
     * In beauty mode the beauty progress is dismissed, and the saved message continues straight to
     * nextBtnClickAction. A delay of zero or less dismisses at once. Otherwise the dialog shows
     * the message and icon, then dismisses after STATUS_CHAGE_DIALOG_DELAY, handing reqCode to the
     * listener.
     */
    private void dismissStatusChangeDialog(int reqCode, int delayTime, int stringResId, int iconResId, OnDialogDismissListener listener) {
        if (editParam.isBeautyMode()) {
            beautyCtl.dismissSaveProgress();

            if (stringResId == R.string.alert_saved) {
                nextBtnClickAction();
                return;
            }
        }

        if (progressDialog != null) {
            if (delayTime <= 0) {
                progressDialog.setDelayMillsBeforeDismiss(0);
                progressDialog.dismiss();
            } else {
                progressDialog.show();
                progressDialog.setDelayMillsBeforeDismiss(STATUS_CHAGE_DIALOG_DELAY);
                progressDialog.setProgress(false);
                progressDialog.setMessage(stringResId);
                progressDialog.setIcon(iconResId);
                progressDialog.setOnDismissListener(listener);
                progressDialog.dismiss(reqCode);
            }
        }
    }

    /** 데코를 조합, 저장한다. */
    private void combineAndSaveImage() {
        // Zoom and transform combine caches are dropped first, which frees memory for the
        // full-size combine.
        photoTransformer.releaseCombineBitmap();
        scaleUtil.releaseCombinedBitmap();

        // When the decorated photo is already saved internally and nothing changed, null is passed
        // instead of a new combined bitmap.
        if (photoBitmapOperator.isInternalDecoSaved() && !isDecoChanged()) {
            ExifInfo exifInfo = new ExifInfo();
            exifInfo.location = gpsLocation;
            photoBitmapOperator.saveDecoratedPhotoAsync(null, this, exifInfo, editParam.ableToSaveImage);
        } else {
            timeToSave.tick();

            // Combining runs on the single save executor, so saves run one at a time; a null
            // result shows the out-of-memory message and restores the button and overlays.
            HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() {
                    HandyProfiler profiler = new HandyProfiler(LOG);
                    boolean result = false;
                    try {
                        combinedSafeBitmap = getCombinedBitmap();
                        result = combinedSafeBitmap != null;
                        return result;
                    } finally {
                        profiler.tockWithDebug("=== combine === " + result);
                    }
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    if (!result) {
                        LOG.warn("fail to save : " + e);
                        dismissStatusChangeDialog(REQ_STATUS_CHANGE_DIALOG, STATUS_CHAGE_DIALOG_DELAY, R.string.exception_out_of_memory,
                                R.drawable.camera_alert_icon_exclam, null);

                        nextBtn.setClickable(true);
                        setOverlapBtnVisibility(true, true);
                    } else {
                        ExifInfo exifInfo = new ExifInfo();
                        exifInfo.location = gpsLocation;
                        photoBitmapOperator.saveDecoratedPhotoAsync(combinedSafeBitmap, ImageDecoActivity.this, exifInfo, editParam.ableToSaveImage);
                    }
                }
            });
            task.executeOnExecutor(PhotoBitmapOperator.SAVE_SINGLE_EXECUTOR);
        }
    }

    /**
     * The full-size original is combined first. On failure with the MEDIUM decorated-resolution
     * preference, null is returned. Otherwise the original is released and a half-size original is
     * combined, and success sets combinedHalfSize.
     */
    private SafeBitmap getCombinedBitmap() {
        SafeBitmap bitmap = null;

        combinedHalfSize = false;
        FlowType flowType = FlowType.getFlowTypeFromAction(getIntent().getAction());
        final SafeBitmap originalPhotoImg = OriginalPhotoLoader.loadOriginalPhotoForCombine(this, photoBitmapOperator,
                decoModel, false, flowType);
        if (SafeBitmapChecker.getBitmapSafely(originalPhotoImg) != null) {
            combinedSafeBitmap = combinePhotoUtil.combineImage(this, originalPhotoImg, marginController);
            if (combinedSafeBitmap == null || combinedSafeBitmap.getBitmap() == null) {
                SavePreference pref = SavePreferenceAsyncImpl.instance();
                if (pref.getPhotoResolution(SavePreference.PhotoType.DECORATED) == ResolutionType.MEDIUM) {
                    if (originalPhotoImg != null) {
                        originalPhotoImg.release();
                    }
                } else {
                    originalPhotoImg.release();
                    final SafeBitmap halfOriginalPhotoImg = OriginalPhotoLoader.loadOriginalPhotoForCombine(this, photoBitmapOperator,
                            decoModel, true, flowType);
                    if (SafeBitmapChecker.getBitmapSafely(halfOriginalPhotoImg) != null) {
                        combinedSafeBitmap = combinePhotoUtil.combineImage(this, halfOriginalPhotoImg, marginController);
                        if (SafeBitmapChecker.getBitmapSafely(combinedSafeBitmap) == null) {
                            if (halfOriginalPhotoImg != null) {
                                halfOriginalPhotoImg.release();
                            }
                        } else {
                            combinedHalfSize = true;
                            bitmap = combinedSafeBitmap;
                        }
                    }
                }
            } else {
                bitmap = combinedSafeBitmap;
            }
        }

        return bitmap;
    }

    /**
     * True when any layer or the transform changed, and also for album photos not yet passed
     * through the share flow.
     */
    @Override
    public boolean isDecoChanged() {
        return filterCtl.isDecoChanged() || frameCtl.isDecoChanged() || stampCtl.isDecoChanged()
                || brushCtl.isDecoChanged() || beautyCtl.isDecoChanged() || photoTransformer.isDecoChanged()
                || (decoModel.getPhotoInputType() == PhotoInputType.ALBUM && !reentry);
    }

    /**
     * True when a stamp is visible, a frame is selected, the filter decorates, or the photo came
     * from the album.
     */
    @Override
    public boolean isDecorated() {
        return !stampCtl.isAllStampHidden() || (frameCtl.getSelectedFrame() != null)
                || filterCtl.isDecorated() || decoModel.getPhotoInputType() == PhotoInputType.ALBUM;
    }

    /**
     * Each controller snapshots its current state after a successful save.
     */
    private void saveCurrentState() {
        filterCtl.saveState();
        frameCtl.saveState();
        stampCtl.saveState();
        brushCtl.saveState();
        beautyCtl.saveState();
        photoTransformer.saveState();
    }

    /**
     * The combined bitmap is released and the button re-enabled first. Errors are handled by
     * handleErrorState; a half-size save shows a resolution warning and continues when that dialog
     * is dismissed.
     */
    @Override
    public void onPhotoSaveComplete(SaveResultType result, int width, int height) {
        if (AppConfig.isDebug()) {
            timeToSave.tockWithDebug(String.format("=== onPhotoSaveComplete (%s, %d*%d) ===", result, width, height));
        }

        if (combinedSafeBitmap != null) {
            combinedSafeBitmap.release();
        }
        nextBtn.setClickable(true);

        OnDialogDismissListener listener = new OnDialogDismissListener() {

            @Override
            public void onDialogDimissed(int dismissRequestCode) {
                if (dismissRequestCode == REQ_STATUS_CHANGE_DIALOG) {
                    nextBtnClickAction();
                }
            }
        };

        boolean isErrorHandled = handleErrorState(result, listener);
        if (!isErrorHandled) {
            if (combinedHalfSize) {
                dismissStatusChangeDialog(REQ_STATUS_CHANGE_DIALOG, STATUS_CHAGE_DIALOG_DELAY, R.string.deco_save_resolution_warning, R.drawable.camera_alert_icon_exclam, listener);
                saveCurrentState();
            } else {
                // When no external copy was saved, the dialog closes at once and the flow
                // continues; otherwise the saved message shows and the flow continues on
                // dismissal.
                if (!photoBitmapOperator.isExternalDecoSaved()) {
                    dismissStatusChangeDialog(-1, -1, 0, 0, null);
                    nextBtnClickAction();
                } else {
                    dismissStatusChangeDialog(REQ_STATUS_CHANGE_DIALOG, STATUS_CHAGE_DIALOG_DELAY, result.getTextResId(), R.drawable.camera_alert_icon_check, listener);
                }
                saveCurrentState();
            }
        }
    }

    /**
     * SYSTEM_ERROR shows its message with no listener, so the flow stops there. Storage-missing or
     * storage-full show their message and continue through the listener on dismissal. Every other
     * result returns false.
     */
    private boolean handleErrorState(SaveResultType result, OnDialogDismissListener listener) {
        boolean isErrorHandled = true;
        if (result == SaveResultType.SYSTEM_ERROR) {
            dismissStatusChangeDialog(REQ_STATUS_CHANGE_DIALOG, STATUS_CHAGE_DIALOG_DELAY, result.getTextResId(), R.drawable.camera_alert_icon_exclam, null);
        } else if (result == SaveResultType.CANNOT_FOUND_STORAGE ||
                result == SaveResultType.STORAGE_MAX) {
            dismissStatusChangeDialog(REQ_STATUS_CHANGE_DIALOG, STATUS_CHAGE_DIALOG_DELAY, result.getTextResId(), R.drawable.camera_alert_icon_exclam, listener);
        } else {
            isErrorHandled = false;
        }
        return isErrorHandled;
    }

    /**
     * The controllers write their state, then the reentry flag and the GNB scroll offset;
     * onRestoreInstanceState reads them back in the same order.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        filterCtl.onSaveInstanceState(outState);
        frameCtl.onSaveInstanceState(outState);
        stampCtl.onSaveInstanceState(outState);
        decoUIChanger.onSaveInstanceState(outState);
        cropChannel.onSaveInstanceState(outState);
        photoTransformer.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_REENTRY, reentry);
        decoZoomBtnController.onSaveInstanceState(outState);
        brushCtl.onSaveInstanceState(outState);
        beautyCtl.onSaveInstanceState(outState);
        outState.putInt(PARAM_GNB_SCROLL_POSITION_X, scrollView.getScrollX());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Throws if the bundle is null, since restoreStateByLocaleChanged also calls this
        // directly.
        AssertException.assertNotNull(savedInstanceState);
        filterCtl.onRestoreInstanceState(savedInstanceState);
        frameCtl.onRestoreInstanceState(savedInstanceState);
        stampCtl.onRestoreInstanceState(savedInstanceState);
        decoUIChanger.onRestoreInstanceState(savedInstanceState);
        cropChannel.onRestoreInstanceState(savedInstanceState);
        photoTransformer.onRestoreInstanceState(savedInstanceState);
        reentry = savedInstanceState.getBoolean(PARAM_REENTRY);
        decoZoomBtnController.onRestoreInstanceState(savedInstanceState);
        brushCtl.onRestoreInstanceState(savedInstanceState);
        beautyCtl.onRestoreInstanceState(savedInstanceState);
        final int scrollPosX = savedInstanceState.getInt(PARAM_GNB_SCROLL_POSITION_X, 0);
        if (scrollPosX > 0) {
            // Scrolling must wait for layout, so a one-shot global layout listener removes itself
            // and then applies the stored offset.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    scrollView.scrollTo(scrollPosX, 0);
                }
            });
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Packs the full instance state into a fresh Bundle so that it survives a locale change.
     */
    @Override
    public Bundle saveStateByLocaleChanged() {
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        return bundle;
    }

    @Override
    public void restoreStateByLocaleChanged() {
        // The locale bundle is applied once, and the extra is then nulled so a later onCreate does
        // not restore it again.
        Bundle bundle = getIntent().getBundleExtra("paramBundleInDeco");

        if (bundle != null) {
            onRestoreInstanceState(bundle);
            getIntent().putExtra("paramBundleInDeco", (Bundle) null);
        }
    }

    public DecoUIChanger getDecoUIChanger() {
        return decoUIChanger;
    }

    /**
     * Queued strategy save tasks are run after a delay on the first call only.
     */
    void runThreadingIfNeedToInit() {
        if (needToInit) {
            DelayedRunner.runDelayed(new Runnable() {

                @Override
                public void run() {
                    LOG.info("== delayed runThreadingIfNeedToInit ==");
                    getStrategy().popAndRunAllSaveTask();
                }
            });
            needToInit = false;
        }
    }

    /**
     * Adds the beauty-mode flag to each nStat event.
     */
    private void sendEvent(String areaCode, String itemCode) {
        DecoNStatHelper.sendEvent(editParam.isBeautyMode(), areaCode, itemCode);
    }

    private void sendEvent(String areaCode, String itemCode, String docId) {
        DecoNStatHelper.sendEvent(editParam.isBeautyMode(), areaCode, itemCode, docId);
    }

}
