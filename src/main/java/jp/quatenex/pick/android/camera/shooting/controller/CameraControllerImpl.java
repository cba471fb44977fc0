/*
 * Runs the camera shooting screen by coordinating the camera model, the control view, and helper
 * controllers for focus, overlays, album preview, live decoration and tooltips. Camera opening,
 * preview start and non-UI-thread release run as serial async tasks. The opening and preview task
 * handles are kept in volatile fields so later calls can cancel them. A Handler bound to the
 * creating thread's looper runs the delayed preview retries and the one-second self-timer
 * countdown. A shot starts in takePicture or takePictureWating, goes through the timer or straight
 * to takePictureOnly, and may be reserved while autofocus runs, with the focus callback resuming
 * it through the device strategy. The shared flags isFocused and reserveTakePicture link focusing
 * and capture, and zooming, capturing and releasing clear isFocused so the next shot focuses
 * again.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.gallery.android.camera.CameraHoldable;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.attribute.CameraAccessible;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.model.SavedImageInfo;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.android.camera.common.util.LocationUtil;
import jp.quatenex.pick.android.camera.live.controller.DecoController;
import jp.quatenex.pick.android.camera.live.model.LiveMode;
import jp.quatenex.pick.android.camera.shooting.helper.ShotAnimationHelper;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.CameraIdHolder;
import jp.quatenex.pick.android.camera.shooting.model.CameraModel;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.model.TimerType;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;
import jp.quatenex.pick.android.camera.shooting.strategy.DeviceDependentStrategy;
import jp.quatenex.pick.android.camera.shooting.strategy.DeviceDependentStrategyFactory;
import jp.quatenex.pick.android.camera.shooting.view.AlbumPreviewView;
import jp.quatenex.pick.android.camera.shooting.view.CameraControlView;
import jp.quatenex.pick.android.common.exception.CancelledException;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;
import jp.quatenex.pick.android.common.widget.CustomAlertDialogWithTitle;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * Implements the orientation listener itself so the OrientationHelper built in the constructor
 * reports rotations to onOrientationChanged, which passes each one on to the view, focus, album
 * and overlay controllers.
 */
public class CameraControllerImpl implements CameraController, OrientationHelper.OnOrientationChangedListener {

    private final static LogObject LOG = new LogObject("CameraController");

    private final CameraModel model;

    private final CameraControlView view;

    private final ShotAnimationHelper shotAnimationHelper;

    private final CameraEventListener listener;

    private final CameraLayoutComposer composer;

    /**
     * Assigned from the CameraAccessible argument; onPictureSavedExternal gives it the URI of each
     * successfully saved picture.
     */
    private final CameraHoldable cameraHoldable;

    private final FocusController focusController;

    /**
     * Host activity, used as the dialog parent, as the source of the intent for edit parameters,
     * and as the caller when the decoration editor is started.
     */
    Activity owner;

    private final OrientationType orientationType;

    private final OrientationHelper orientationHelper;

    private final AlbumPreviewController albumController;
    
    
    private final NStatModeAware nStatModeAware;
    
    
    private final TrashImageController trashImageController;

    private TooltipController tooltipController;

    /**
     * A failed preview start is retried until the failure count exceeds this value; counting the
     * first attempt, that allows 21 attempts before the fatal handler is called.
     */
    static final int MAX_PREVIEW_RETRY = 20;

    /**
     * Delay in milliseconds between a failed preview start and the next attempt.
     */
    static final int PREVIEW_RETRY_INTERVAL = 100;

    /**
     * Delay in milliseconds before the first preview attempt queued by startPreviewIfNotReady.
     */
    static final int PREVIEW_DEFAULT_DELAY = 300;

    /**
     * 고화질 사진 픽셀 길이
     */
    public static final int OUT_PHOTO_LENGTH = 640;

    /**
     * The only message type the handler acts on; cancelTimer removes pending messages by this
     * value.
     */
    private static final int MSG_TIMER = 0;

    /**
     * Period of one countdown tick, in milliseconds.
     */
    private static final int TIMER_INTERVAL = 1000;

    private final CameraPreference cameraPreference;

    /**
     * Number of failed preview attempts in the current series; startPreviewIfNotReady sets it back
     * to 0 before the first attempt is queued.
     */
    int startPreviewTryCnt = 0;

    /**
     * Seconds still shown on the countdown; runTimer sets it from the timer type, and each tick
     * shows it and then lowers it by one.
     */
    private int timerRemainedTime = 0;

    /**
     * Handles timer ticks on the looper of the thread that built this controller;
     * startPreviewRunnable is also posted here for delayed preview attempts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER:
                    handleTimer();
                    break;
            }
        }

        // With a three-second timer, ticks at 0 s, 1 s and 2 s show 3, 2 and 1, and the tick at 3
        // s finds 0, hides the countdown and shoots. A timer of zero or less shoots on the first
        // tick.
        private void handleTimer() {
            if (timerRemainedTime <= 0) {
                view.hideTimerUI();
                takePictureOnly();
            } else {
                view.showTimerUIByRemainedTime(timerRemainedTime);
                timerRemainedTime--;
                sendTimerMsg(TIMER_INTERVAL);
            }
        }
    };

    /**
     * Volatile because the task's result callback and the cancel path both read and write this
     * handle; it is set to null when the task is cancelled.
     */
    volatile HandySerialAsyncTaskEx startPreviewTask = null;

    /**
     * Posted through the handler both for the first attempt and for each retry; each run builds
     * and starts a fresh serial task.
     */
    Runnable startPreviewRunnable = new Runnable() {
        public void run() {
            startPreviewTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    // Preview must be running before the saved flash type is applied, so that the
                    // stored choice takes effect on the new preview.
                    model.startPreview();
                    model.setFlashMode(cameraPreference.getFlashType());
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    // Any false result counts as a failed attempt. Once the count passes
                    // MAX_PREVIEW_RETRY the fatal handler is called and no further retry is
                    // posted.
                    if (!result) {
                        startPreviewTryCnt++;
                        LOG.info("== retry startPreviewTask " + startPreviewTryCnt);
                        if (startPreviewTryCnt > MAX_PREVIEW_RETRY) {
                            listener.onFatalCameraException(e);
                            return;
                        }
                        handler.postDelayed(startPreviewRunnable, PREVIEW_RETRY_INTERVAL);
                    }
                    // Reached after a success and after a failure that queued a retry, so the shot
                    // button follows the model's readiness in both cases.
                    updateCameraBtn();
                }
            });
            startPreviewTask.execute();
        }
    };

    /**
     * True once an autofocus callback has finished. Capture, zooming and release clear it so the
     * next shot focuses first.
     */
    private boolean isFocused = false;

    /**
     * Set when a shot is waiting for autofocus. The focus callback then continues the shot instead
     * of only re-enabling the buttons.
     */
    private boolean reserveTakePicture;

    /**
     * Supplies per-device behaviour: whether the camera must be released on the UI thread, and how
     * a reserved shot continues after focus.
     */
    DeviceDependentStrategy deviceDependentStrategy = DeviceDependentStrategyFactory.getStrategy();

    BeanContainer container = BeanContainerImpl.instance();

    /**
     * Non-null while an open is running. open ignores new requests until OpenCommand's finally
     * block clears it.
     */
    volatile HandySerialAsyncTaskEx openingTask = null;

    private final CameraIdHolder cameraIdHolder;

    final CameraOverlayController overlayController;

    /**
     * Counts opens still in flight. The loading animation stops only when the last of them
     * finishes, so overlapping opens do not stop it early.
     */
    AtomicInteger loadingCount = new AtomicInteger(0);

    /**
     * Current live decoration mode. OFF means ordinary shooting, and STAMP also disables single
     * tap and touch shot.
     */
    LiveMode liveMode = LiveMode.OFF;
    
    private final StatusOverlayController statusOverlayController;
    

    private final CameraLaunchType cameraLaunchType;

    private final DecoController decoController;

    /**
     * Wires the controller together. The focus controller is created and initialised first, and
     * the same orientation type is then given to the composer, orientation helper and model so
     * layout, rotation compensation and capture agree.
     */
    public CameraControllerImpl(CameraModel model, CameraControlView view,
            AlbumPreviewView albumPreviewView, CameraEventListener listener,
            Activity owner, CameraLayoutComposer composer, AlbumToCropChannel channel,
            OrientationType orientationType, ViewFindableById viewFindableById,
            CameraAccessible cameraAccessible, CameraControlView cameraControlView,
            CameraOverlayController cameraOverlayController, DecoController decoController,
            CameraIdHolder cameraIdHolder, TrashImageController trashImageController,
            TooltipController tooltipController, CameraLaunchType cameraLaunchType,
            StatusOverlayController statusOverlayController, NStatModeAware nStatModeAware) {

        this.cameraPreference = CameraPreferenceAsyncImpl.instance();
        this.model = model;
        this.view = view;
        this.shotAnimationHelper = view.getShotAnimationHelper();
        this.listener = listener;
        this.composer = composer;
        this.cameraHoldable = cameraAccessible;
        this.focusController = new FocusControllerImpl(owner, model, composer, viewFindableById);
        this.focusController.init();
        this.owner = owner;
        this.orientationType = orientationType;
        this.nStatModeAware = nStatModeAware;

        orientationHelper = new OrientationHelper(owner, this);

        composer.setOrientationType(this.orientationType);
        orientationHelper.setOrientationType(this.orientationType);
        model.setOrientationType(this.orientationType);
        // The model is given the orientation helper and the layout composer so it can use them
        // directly.
        model.setOrientationHelper(orientationHelper);
        model.setCameraLayoutComposer(composer);

        // The album preview controller is built here rather than injected, and receives the camera
        // resource from the CameraAccessible argument.
        albumController = new AlbumPreviewControllerImpl(owner, channel, albumPreviewView, view,
                viewFindableById, cameraAccessible, cameraAccessible.getCameraResource(), nStatModeAware);

        this.overlayController = cameraOverlayController;

        this.decoController = decoController;
        this.cameraIdHolder = cameraIdHolder;
        this.trashImageController = trashImageController;
        this.tooltipController = tooltipController;
        this.cameraLaunchType = cameraLaunchType;
        this.statusOverlayController = statusOverlayController;
    }
    

    
    /**
     * Records a tap event under the fixed category cmr_tap, using the current statistics mode of
     * the host.
     */
    private void sendEvent(String value) {
        final String category = "cmr_tap";
        NStatHelper.sendEvent(nStatModeAware.getNStatMode(), category, value);
    }

    @Override
    public void startPreviewSafely() {
        // While the FILTER decoration is active, preview is not started here; the call only logs.
        if(decoController.isDecorated(LiveMode.FILTER)) {
            LOG.info("=== delay to run start preview ===");
        } else {
            startPreviewIfNotReady();
        }
    }

    private void startPreviewIfNotReady() {
        // Does nothing if the model already reports it is ready to preview, so repeated calls do
        // not queue a second series. Otherwise the retry count is reset and the first attempt runs
        // after 300 ms.
        if (!model.isReadyToPreview()) {
            startPreviewTryCnt = 0;
            handler.postDelayed(startPreviewRunnable, PREVIEW_DEFAULT_DELAY);
        }
    }

    /**
     * Queues one timer tick; a delay of 0 runs the first tick as soon as the looper gets to it.
     */
    private void sendTimerMsg(int delayMillis) {
        Message msg = new Message();
        msg.what = MSG_TIMER;

        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Cancels the open first and then the preview start, so that neither pending task acts on the
     * camera after the caller moves on.
     */
    private void cancelIfTaskRunning() {
        cancelOpening();
        cancelStartPreview();
    }

    private void cancelOpening() {
        if (openingTask != null) {
            openingTask.cancel(true);
            openingTask = null;
        }
    }

    private void cancelStartPreview() {
        if (startPreviewTask != null) {
            startPreviewTask.cancel(true);
            startPreviewTask = null;
        }

        // Also removes a queued retry, so no new preview task starts after cancellation.
        handler.removeCallbacks(startPreviewRunnable);
    }

    /**
     * Tears down shooting state before the camera itself. Animations, pending tasks and focus
     * indicators are cleared and the controls are disabled, then the model is released.
     */
    @Override
    public void release() {
        LOG.info("=== release reserved");
        shotAnimationHelper.reset();

        cancelIfTaskRunning();

        focusController.clear();

        overlayController.hideOverlayControl();
        view.setBtnEnabled(false);

        // Some devices need the release on the UI thread, so it runs synchronously there.
        // Otherwise it runs on the serial task, and isFocused is cleared only when that task
        // reports back.
        if (deviceDependentStrategy.needToReleaseCameraInUIThread()) {
            model.release();
            isFocused = false;
        } else {
            HandySerialAsyncTaskEx handySerialAsyncTaskEx =
                    new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

                        @Override
                        public boolean executeExceptionSafely() throws Exception {
                            model.release();
                            return true;
                        }

                        @Override
                        public void onResult(boolean result, Exception exception) {
                            isFocused = false;
                        }
                    });
            handySerialAsyncTaskEx.execute();
        }
    }

    /**
     * Starts focusing at the touch point, or with a null point when triggered by a key or a
     * reserved shot. The tap event is sent before the readiness checks, so it is recorded even
     * when focusing is skipped.
     */
    @Override
    public void runAutoFocus(boolean fromTouch, Point touchPoint) {
        
        sendEvent("focus");
        
        LOG.info("=== runAutoFocus BEGIN ===");
        view.hideAllSelectionView();

        boolean readyToFocus = model.isReadyToFocus();
        if (!readyToFocus) {
            LOG.debug("runAutoFocus not ready");
            return;
        }

        // Only a touch re-lays out the control area for the current live mode and briefly shows
        // the overlay controls.
        if (fromTouch) {
            composer.adjustCameraControlLayout(isLiveMode(), liveMode.controlHeightResourceId);
            overlayController.showOverlayControlForAWhile();
        }

        // If the camera cannot autofocus, the method stops here. The buttons stay as they were and
        // no focus callback follows.
        if (!model.canAutoFocus()) {
            return;
        }

        focusController.autoFocus(fromTouch, touchPoint);

        // Buttons stay disabled until the focus callback or the error path below updates them.
        view.setBtnEnabled(false);

        try {
            // A new listener is made for each request, so its consumed flag only guards the
            // callbacks of that one request.
            model.autoFocus(new OnAutoFocusListener(), focusController.getFocusRect());
            LOG.info("=== runAutoFocus END ===");
        } catch (Exception e) {
            model.setReadyToFocus(true);
            focusController.clear();
            if (reserveTakePicture) {
                reserveTakePicture = false;
                resetViewAndModel();
                view.setPageable(true);
                overlayController.setEnabled(true);
            } else {
                updateCameraBtn();
            }
            listener.onException(R.string.failed_to_auto_focus, e);
        }
    }

    /**
     * Enables the shot button only when the model says a shot can be taken now.
     */
    protected void updateCameraBtn() {
        view.setBtnEnabled(model.isReadyToShot());
    }

    /**
     * Takes a shot without the timer. Controls are locked first, and the locks are undone if the
     * model was not ready, or in the catch block if anything throws.
     */
    @Override
    public void takePictureOnly() {

        try {
            LOG.info("=== takePicture ===");

            view.hideAllSelectionView();

            view.setBtnEnabled(false);
            view.setCloseable(false);

            // The memory cache is cleared before capture, and orientation changes in the
            // decoration layer stay paused until resetViewAndModel or the not-ready path resumes
            // them.
            ImageCacheHelper.clearMemoryCache(false);
            decoController.pauseChangeOrientation();

            // Paging and the overlay are locked only for a real single shot; mute test shots leave
            // them usable.
            if (ShotType.SingleShot.equals(view.getShotType()) && !model.isTestMode()) {
                view.setPageable(false);
                overlayController.setEnabled(false);
            }
            overlayController.hideOverlayControl();

            // A false result means the model was not ready and nothing was started, so the
            // controls are re-enabled at once. A true result means focus or capture is now in
            // progress.
            boolean result = takePictureWithException();
            if (!result) {
                view.setBtnEnabled(true);
                view.setCloseable(true);
                decoController.resumeChangeOrientation();
            }

        } catch (Exception e) {
            listener.onException(R.string.failed_to_take_a_photo, e);
            MemoryProfileHelper.infoHeapMemoryInfo("takePicture exception");
            resetViewAndModel();

            view.setPageable(true);
            overlayController.setEnabled(true);
        }
    }

    /**
     * Chooses one of three steps: not ready returns false; a focusable camera that is unfocused
     * and has no reserved shot reserves the shot and starts autofocus; any other case captures
     * now. A shot that starts focus is reserved, so a later call with the reservation or focus set
     * falls through to capture.
     */
    private boolean takePictureWithException() throws Exception {
        boolean beforeTakePictureOrAfterFocus = false;
        if (!model.isReadyToShot()) {
            beforeTakePictureOrAfterFocus = false;
        } else if (model.canAutoFocus() && !isFocused && !reserveTakePicture) {
            reserveTakePicture = true;
            runAutoFocus(false, null);
            beforeTakePictureOrAfterFocus = true;
        } else {
            // Both flags are cleared before capture so the next shot starts unfocused and
            // unreserved.
            reserveTakePicture = false;
            isFocused = false;

            // Rotation compensation is read at the moment of capture and passed into the picture
            // callback, so the saved image matches the device pose when the shutter fired.
            int orientation = orientationHelper.getOrientationCompensation();
            LOG.info("=== takePictureWithException : " + orientation);
            Camera.PictureCallback pictureCallback = new CameraPictureCallback(this, owner, model, composer,
                    listener, view, orientation, orientationType, trashImageController);
            view.setPageable(false);
            model.takePicture(getShutterCallback(), null, pictureCallback);
            beforeTakePictureOrAfterFocus = true;
        }
        return beforeTakePictureOrAfterFocus;
    }

    /**
     * With the mute flag set, the shutter effects run immediately and null is returned, so no
     * shutter callback is registered. Otherwise the effects run when the camera reports the
     * shutter.
     */
    private Camera.ShutterCallback getShutterCallback() {
        Camera.ShutterCallback shutterCallback = null;
        if (cameraPreference.getCameraSoundMuteFlag()) {
            runOnShutter();
        } else {
            shutterCallback = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    runOnShutter();
                }
            };
        }
        return shutterCallback;
    }

    /**
     * Clears the focus indicator and overlay. A single shot shows the loading animation and only
     * the flash, while other shot types run the full flash animation.
     */
    void runOnShutter() {
        focusController.clear();
        overlayController.hideOverlayControl();

        if (ShotType.SingleShot.equals(view.getShotType())) {
            view.startLoadingAnimation();
            shotAnimationHelper.runFlashedAnimationOnly();
        } else {
            shotAnimationHelper.runFlashedAnimation();
        }
    }

    @Override
    public void setFlashMode(FlashType flashType) {
        // The model is switched first, and the preference is saved only if that succeeds, so a
        // failed switch does not store the new type.
        try {
            model.setFlashMode(flashType);
            cameraPreference.setFlashType(flashType);
        } catch (Exception e) {
            LOG.warn(e);
            listener.onException(R.string.failed_to_switch_flash, e);
        }
    }

    @Override
    public void switchCamera(SurfaceHolder holder) {
        // Toggles between back- and front-facing. Any current id other than back-facing switches
        // to back-facing.
        final int newCameraId = model.getCurCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        view.hideAllSelectionViewExceptAlbumList();
        // The new id is stored for this launch type before the open is requested.
        cameraIdHolder.updateCameraId(cameraLaunchType, newCameraId);
        open(holder, newCameraId);
    }

    @Override
    public void open(SurfaceHolder holder, int cameraId) {
        // Only one open may run at a time; a second request is ignored until the running
        // OpenCommand clears openingTask.
        if (openingTask != null) {
            return;
        }

        view.hideAllSelectionViewExceptAlbumList();
        view.updateUI();
        view.setBtnEnabled(false);
        view.startLoadingAnimation();
        view.setPageable(false);

        // Paired with the decrement in OpenCommand.onResult, which stops the loading animation
        // when the count returns to zero.
        loadingCount.incrementAndGet();
        LOG.info("=== open reserved");
        openingTask = new HandySerialAsyncTaskEx(new OpenCommand(holder, cameraId));
        openingTask.execute();
    }

    @Override
    public CameraModel getCameraModel() {
        return model;
    }

    @Override
    public void setZoom(int newZoom) {
        // Zooming changes what is in frame, so the previous focus result is discarded. This slider
        // path keeps the zoom control shown, unlike the key paths below, which show it only for a
        // while.
        isFocused = false;

        overlayController.showZoomControl();
        model.setZoom(newZoom);
    }

    /**
     * Called for each zoom-in key down, including repeats, and stopped by the matching key up
     * through model.stopZoom.
     */
    void doZoomIn() {
        isFocused = false;

        overlayController.showZoomControlForAWhile();
        model.doZoomIn();
    }

    void doZoomOut() {
        isFocused = false;

        overlayController.showZoomControlForAWhile();
        model.doZoomOut();
    }

    @Override
    public void switchAspectRatio() {
        // Ignored unless a shot can be taken. 4:3 becomes 1:1, and any other ratio becomes 4:3;
        // the event name sent reflects the ratio being left.
        if (model.isReadyToShot()) {
            AspectRatioType newAspectRatioType = AspectRatioType.FOUR_TO_THREE;
            if (model.getAspectRatioType().equals(AspectRatioType.FOUR_TO_THREE)) {
                sendEvent("ratio34button");
                newAspectRatioType = AspectRatioType.ONE_TO_ONE;
            } else {
                sendEvent("ratio11button");
            }

            model.setAspectRatioType(newAspectRatioType);

            view.updateUI();
            view.hideAllSelectionView();
        }
    }

    /**
     * A single shot hands the bitmap to the decoration editor along with edit parameters from the
     * launching intent and the current location as Exif data. Other shot types release the bitmap,
     * restore the controls and restart preview if it stopped.
     */
    @Override
    public void onReadyToTakeNextPicture(SafeBitmap picture, ShotType shotType) {
        if (ShotType.SingleShot.equals(shotType)) {
            CameraParam param = CameraParam.build(owner.getIntent());
            LocationUtil locationUtil = new LocationUtil();
            Location curLocation = locationUtil.getCurrentLocation();
            ExifLocation exifLocation = new ExifLocation(curLocation);

            // Stamp pausing is blocked and orientation changes resume before the editor opens.
            decoController.blockStampPaused();
            decoController.resumeChangeOrientation();

            ImageDecoActivity.startActivityForResult(owner, picture, ImageDecoActivity.PhotoInputType.CAMERA,
                    null, new EditParam(param, true), exifLocation, false);

        } else {
            picture.release();
            resetViewAndModel();
            startPreviewIfNotReady();
        }
    }

    /**
     * Returns controls to their idle state after a shot or a failure. Focus readiness is restored,
     * and the shot button follows the model's current readiness.
     */
    @Override
    public void resetViewAndModel() {
        model.setReadyToFocus(true);
        view.setCloseable(true);
        view.setBtnEnabled(model.isReadyToShot());
        view.stopLoadingAnimation();
        decoController.resumeChangeOrientation();
    }

    @Override
    public void onPictureSavedExternal(boolean isSucceed, SavedImageInfo result) {
        // A failed save or a null result is ignored, so neither the holder nor the album preview
        // sees an entry without a URI.
        if (isSucceed && result != null) {
            cameraHoldable.onPictureAdded(result.uri);
            albumController.onPictureAdded(result);
        }
    }

    /**
     * Maps hardware keys to camera actions. Returning true marks the key as handled, and the
     * default branch returns false so other keys keep their normal handling.
     */
    @Override
    public boolean processOnKeyDown(int keyCode, KeyEvent event) {
        if (AppConfig.isDebug()) {
            LOG.debug("processOnKeyDown - code : " + keyCode + ", event : " + event);
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_FOCUS:
            // Focus runs only on the first key-down event, so holding the key does not restart
            // focusing on each repeat.
            if (event.getRepeatCount() == 0) {
                runAutoFocus(false, null);
            }
            break;

        case KeyEvent.KEYCODE_VOLUME_UP:
        // Key code 115 is handled together with volume up and zoom in, as 116 is with volume down
        // and zoom out below.
        case 115:
        case KeyEvent.KEYCODE_ZOOM_IN:
            sendEvent("keydown");
            doZoomIn();
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case 116:
        case KeyEvent.KEYCODE_ZOOM_OUT:
            sendEvent("keydown");
            doZoomOut();
            break;
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_ENTER:
            onClickShot();
            break;

        default:
            return false;
        }
        return true;
    }

    @Override
    public boolean processOnKeyUp(int keyCode, KeyEvent event) {
        if (AppConfig.isDebug()) {
            LOG.debug("processOnKeyUp - code : " + keyCode + ", event : " + event);
        }

        // Releasing any of the six zoom-related keys stops a running zoom, matching the keys that
        // start it in processOnKeyDown.
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case 115:
        case 116:
        case KeyEvent.KEYCODE_ZOOM_OUT:
        case KeyEvent.KEYCODE_ZOOM_IN:
            model.stopZoom();
            break;

        default:
            return false;
        }

        return true;
    }

    @Override
    public void setTouchShotType(TouchShotType touchShotType, boolean maintainAlbumListView) {
        LOG.debug("setTouchShotMode " + touchShotType);

        overlayController.hideOverlayControl();

        hideAllSelectionView(maintainAlbumListView);

        // In stamp mode the UI is forced to OFF but the model keeps its stored type, so
        // onLiveModeChanged can restore that type after stamp mode ends.
        if (isLiveStampMode()) {
            touchShotType = TouchShotType.OFF;
        } else {
            model.setTouchShotType(touchShotType);
        }
        updateTouchShotModeUI(touchShotType);
    }

    private void hideAllSelectionView(boolean maintainAlbumListView) {
        if (maintainAlbumListView) {
            view.hideAllSelectionViewExceptAlbumList();
        } else {
            view.hideAllSelectionView();
        }
    }

    private void updateTouchShotModeUI(TouchShotType touchShotType) {
        view.updateTouchShotModeUI(touchShotType);
    }

    /**카메라뷰 상단 그리드 추가/삭제*/
    @Override
    public void setGridMode(boolean isToggleView, boolean maintainAlbumListView) {
        LOG.debug("setGridMode " + isToggleView);

        hideAllSelectionView(maintainAlbumListView);

        model.setGridMode(isToggleView);
        view.updateGridModeUI();
    }

    @Override
    public void setMuteMode(boolean muteMode) {
        view.hideAllSelectionView();

        // The warning appears only when mute is turned on. The model, button and status overlay
        // are updated in either direction.
        if (muteMode) {
            showMuteWarnAlert();
        }

        model.setMuteMode(muteMode);
        view.updateMuteBtn();
        statusOverlayController.refreshContent();
    }

    /**
     * The left button leads to the shutter test dialog, and both buttons dismiss this dialog
     * first.
     */
    private void showMuteWarnAlert() {
        CustomAlertDialogWithTitle.Builder builder = new CustomAlertDialogWithTitle.Builder(owner);
        builder.setTitle(R.string.mute_title) //
               .setMessage(R.string.mute_message) //
               .setLeftButton(R.string.mute_test, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       AlertDialogHelper.dismissDialogSafely(dialog);
                       showMuteTestAlert();
                   }
               }).setRightButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       AlertDialogHelper.dismissDialogSafely(dialog);
                   }
               }).setLandscaped(orientationType.isLandscape());

        CustomAlertDialogWithTitle dialog = builder.create();
        AlertDialogHelper.showDialogSafely(dialog);
    }

    /**
     * Offers test shots while muted. The shutter button sets test mode and shoots without closing
     * the dialog, so several tests can be taken; dismissing the dialog turns test mode off.
     */
    private void showMuteTestAlert() {
        CustomAlertDialogWithTitle.Builder builder = new CustomAlertDialogWithTitle.Builder(owner);
        builder.setTitle(R.string.mute_test_title) //
               .setMessage(R.string.mute_test_message) //
               .setLeftButton(R.string.general_close, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       AlertDialogHelper.dismissDialogSafely(dialog);
                   }
               }).setRightButton(R.string.mute_test_shutter, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       model.setTestMode(true);
                       onClickShot();
                   }
               }).setLandscaped(orientationType.isLandscape());

        CustomAlertDialogWithTitle dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                model.setTestMode(false);
            }
        });
        AlertDialogHelper.showDialogSafely(dialog);
    }

    /**수평기 모드 온/오프**/
    @Override
    public void setInclinometerMode(boolean isToggleView, boolean maintainAlbumListView) {
        LOG.debug("setInclinometerMode " + isToggleView);

        hideAllSelectionView(maintainAlbumListView);

        model.setInclinometerMode(isToggleView);
        view.updateInclinometerModeUI();
    }

    @Override
    public void onClickShot() {
        view.onClickShot();
    }

    @Override
    public void onClickWatingShot(TimerType timerType) {
        view.onClickWatingShot(timerType);
    }

    /**
     * Passes each rotation to the view and to the focus, album and overlay controllers so all
     * rotated elements stay in step.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        view.onOrientationChanged(orientation);
        focusController.onOrientationChanged(orientation);
        albumController.onOrientationChanged(orientation);
        overlayController.onOrientationChanged(orientation);
    }

    @Override
    public void increaseSavingImage() {
        model.increaseSavingImage();
    }

    /**
     * The shot button is refreshed after the count of images being saved drops, since readiness to
     * shoot is read again from the model.
     */
    @Override
    public void decreaseSavingImage() {
        model.decreaseSavingImage();
        updateCameraBtn();
    }

    /**
     * Re-enables orientation tracking and interactive controls when the screen returns. The shot
     * button follows the model's readiness.
     */
    @Override
    public void onResume() {
        orientationHelper.enable();

        view.setBtnEnabled(model.isReadyToShot());
        view.setPageable(true);

        view.updateTimerBtn();

        overlayController.setEnabled(true);
        
        albumController.onResume();

        decoController.onResume();
    }

    /**
     * A pending countdown is cancelled so it cannot fire a shot while the screen is paused.
     */
    @Override
    public void onPause() {
        cancelTimer();
        orientationHelper.disable();

        albumController.onPause();

        decoController.onPause();
    }

    @Override
    public void updatePreview() {
        this.albumController.updatePreview();
    }

    @Override
    public void setZeroBasedExposure(int value) {
        overlayController.showExposureControl();

        this.model.setZeroBasedExposure(value);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return decoController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        focusController.release();
        albumController.release();

        decoController.onDestroy();
    }

    @Override
    public void setSurfaceReady(boolean surfaceReadyFlag) {
        model.setSurfaceReady(surfaceReadyFlag);
    }

    /**
     * Opens the camera on the serial task thread, then restores the UI and refreshes
     * model-dependent layout from onResult.
     */
    private final class OpenCommand implements HandyAsyncCommandEx {

        private final SurfaceHolder holder;
        private final int cameraId;

        private OpenCommand(SurfaceHolder holder, int cameraId) {
            this.holder = holder;
            this.cameraId = cameraId;
        }

        public boolean executeExceptionSafely() throws Exception {
            model.open(holder, cameraId);
            return true;
        }

        public void onResult(boolean result, Exception exception) {
            try {
                // Paging, loading count and closeability are restored before the result is
                // checked, so a failed open does not leave the screen locked.
                view.setPageable(true);
                if (loadingCount.decrementAndGet() == 0) {
                    view.stopLoadingAnimation();
                }

                view.setCloseable(true);

                // A rejected or cancelled open is only logged. Any other failure is reported as
                // fatal.
                if (!result) {
                    if (exception instanceof RejectedExecutionException) {
                        LOG.warn("== rejected ==");
                    } else if (exception instanceof CancelledException) {
                        LOG.warn("== cancelled ==");
                    } else {
                        listener.onFatalCameraException(exception);
                    }
                    return;
                }

                // Only the back-facing camera adjusts the layout to its current picture size.
                if (!model.isFacingFront()) {
                    composer.adjustLayoutByPictureSize(model.getCurrentPictureSizeWithSample()
                            .getPictureSize());
                }
                overlayController.refresh();
                
                // The decoration layer receives the overlay's gesture listener, which is read
                // again after the overlay refresh.
                decoController.setOverlayGestureListener(overlayController.getGestureListener());
                
                view.updateModelDependentUI();
            } catch (Exception e) {
                LOG.warn(e);
            } finally {
                // Cleared in finally so that a later open is accepted even if the UI updates above
                // throw.
                openingTask = null;
            }
        }
    }

    /**
     * Handles the result of one autofocus request. If a shot is reserved, the callback continues
     * it through the device strategy; otherwise it only re-enables the buttons.
     */
    private final class OnAutoFocusListener implements Camera.AutoFocusCallback {
        /**
         * Guards against a second callback for the same request, which would otherwise apply the
         * result and continue a reserved shot twice.
         */
        private boolean consumed = false;

        public void onAutoFocus(boolean success, Camera camera) {
            if (consumed) {
                LOG.warn("== onAutoFocus is already consumed");
                return;
            }

            consumed = true;
            if (AppConfig.isDebug()) {
                LOG.debug(String
                        .format(
                                "=== runAutoFocus.onAutoFocus at thread(= %s), success (%s), isFocused (= %s)",
                                Thread.currentThread().getName(), success, isFocused));
            }

            // Focus feedback is shown only if the camera can still autofocus, but readiness and
            // isFocused are set in either case.
            if (model.canAutoFocus()) {
                focusController.onAutoFocus(success);
            }

            model.setReadyToFocus(true);
            isFocused = true;

            if (!reserveTakePicture) {
                updateCameraBtn();
            } else {
                deviceDependentStrategy.takePicture(CameraControllerImpl.this);
            }
        }
    }

    @Override
    public DecoController getDecoController() {
        return decoController;
    }

    boolean isLiveMode() {
        return !LiveMode.OFF.equals(liveMode);
    }

    /**
     * Cancels any countdown, stores the mode, and locks paging while a live mode is active. Single
     * tap is disabled only in stamp mode.
     */
    @Override
    public void onLiveModeChanged(LiveMode liveMode) {
        cancelTimer();
        this.liveMode = liveMode;
        view.setPageable(!isLiveMode());

        OnGestureListenerForCamera listener = overlayController.getGestureListener();
        listener.setSingleTabEnabled(!isLiveStampMode());
        
        if (isLiveMode()) {
            view.hideAllSelectionView();
            overlayController.hideOverlayControl();

            // Stamp mode shows touch shot as OFF without changing the model. Other live modes and
            // OFF reapply the stored touch shot type.
            if (isLiveStampMode()) {
                updateTouchShotModeUI(TouchShotType.OFF);
            } else {
                final TouchShotType touchShotType = model.getTouchShotType();
                setTouchShotType(touchShotType, false);
            }
        } else {
            final TouchShotType touchShotType = model.getTouchShotType();
            setTouchShotType(touchShotType, false);
        }

        // The top transparent control is hidden only in stamp mode, and the control area is sized
        // from the mode's height resource.
        composer.hideTopTransparentControl(isLiveStampMode());
        composer.adjustCameraControlLayout(isLiveMode(), liveMode.controlHeightResourceId);
    }

    boolean isLiveStampMode() {
        return LiveMode.STAMP.equals(liveMode);
    }

    @Override
    public void setTimerType(TimerType timerType) {
        model.setTimerType(timerType);

        view.updateTimerBtn();
    }

    @Override
    public void takePicture() {
        TimerType timerType = model.getTimerType();
        takePictureWating(timerType);
    }

    /**
     * Cancels any running countdown first, so a new press restarts it instead of running two. Test
     * mode and SEC_OFF shoot at once.
     */
    @Override
    public void takePictureWating(TimerType timerType) {
        view.hideAllSelectionView();

        cancelTimer();

        if (timerType == TimerType.SEC_OFF || model.isTestMode()) {
            takePictureOnly();
        } else {
            runTimer(timerType);
        }
    }

    /**
     * Starts the countdown from the timer type's second value, with the first tick sent without
     * delay.
     */
    private void runTimer(TimerType timerType) {
        timerRemainedTime = timerType.second;
        sendTimerMsg(0);
    }

    /**
     * Removes queued ticks so the countdown stops before it reaches the shot.
     */
    @Override
    public void cancelTimer() {
        handler.removeMessages(MSG_TIMER);
    }

    /**
     * Toggles the mirror preference and refreshes its button. The tooltip is checked only when
     * mirroring is turned on.
     */
    @Override
    public void switchMirrorMode(View mirrorModeBtn) {
        view.hideAllSelectionView();

        cameraPreference.setFlipFlagForSelfCamera(!cameraPreference.getFlipFlagForSelfCamera());
        view.updateMirrorModeBtn();

        if (cameraPreference.getFlipFlagForSelfCamera()) {
            tooltipController.checkTooltip(TooltipType.TOOLTIP_CAMERA_MIRROR, mirrorModeBtn);
        }
    }


}
