/*
 * Wraps the legacy android.hardware.Camera API for a shooting screen: opening and releasing the
 * device, starting and stopping preview, focus, zoom, exposure, flash and capture. User settings
 * live in CameraPreference, and per-camera zoom and exposure live in a CameraState. Open, preview,
 * focus and capture hold one static lock, and a static CameraStatus value tracks the lifecycle so
 * most operations refuse work unless preview is ready. open() runs openThreadSafely, which picks
 * an id, builds and caches parameters, derives support flags and waits for the preview surface,
 * and then starts preview; release() stops preview and frees the device. With the live filter on,
 * frames arrive in two reused byte buffers and go to LiveFilterLib, and onReadyPut, from its
 * ReadyPutCallback, queues a buffer again.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.nhn.android.common.image.filter.LiveFilterLib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.helper.CameraDisplayOrientationHelper;
import jp.quatenex.pick.android.camera.common.helper.OrientationHelper;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.live.controller.LiveFilterController;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;
import jp.quatenex.pick.android.camera.shooting.exception.CameraException;
import jp.quatenex.pick.android.camera.shooting.model.attribute.ZoomParamChangable;
import jp.quatenex.pick.android.camera.shooting.strategy.CameraSDKDependentStrategy;
import jp.quatenex.pick.android.camera.shooting.strategy.CameraSDKStrategyFactory;
import jp.quatenex.pick.android.common.exception.CancelledException;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

/**
 * Also implements ZoomParamChangable and LiveFilterLib.ReadyPutCallback, and passes itself to the
 * SDK strategy factory, so those collaborators hold a reference back to this model.
 */
public class CameraModelImpl implements CameraModel, ZoomParamChangable, LiveFilterLib.ReadyPutCallback {
    private static final LogObject LOG = new LogObject("CameraController");

    /**
     * Marks curCameraId while this instance holds no device; getCurCameraId reports 0 instead, and
     * isOpenedHere tests against it.
     */
    static final int INVALID_CAMERA_ID = -1;
    /**
     * Ratio for 1x in the units of Camera.Parameters zoom ratios, where 100 means 1.0x.
     */
    static final int DEFAULT_ZOOM_RATIO = 100;

    /**
     * Static monitor for device calls, shared by every instance and handed to the SDK strategy so
     * it can lock on the same object.
     */
    static Object sync = new Object();

    /**
     * Static and volatile so every thread and instance sees the current lifecycle state; assigned
     * in this class only through setCameraState.
     */
    static volatile CameraStatus cameraStatus = CameraStatus.NOT_OPENED;
    /**
     * The one opened device, static so every instance sees it; open() releases it first when it is
     * still set.
     */
    private static volatile Camera camera;

    /**
     * Front cameras whose Build.MODEL or Build.DEVICE equals one of these entries, ignoring case,
     * are reported as reversed by isFrontCameraReversed.
     */
    final static String[] FRONT_CAMERA_REVERSED_MODELS = { "eye 2828" };
    final static String[] FRONT_CAMERA_REVERSED_DEVICES = { "SH12C", "SHI12", "imx51_bbg" };

    /**
     * Holds -1 until updateNumberOfCameras fills it; a value of 0 or less is queried again on the
     * next update.
     */
    private static volatile int numberOfCameras = -1;

    /**
     * Parameters read at open and then edited in place by zoom, exposure and focus code;
     * autoFocusThreadSafely writes this same object back to the device. Null before the first
     * open, when getParameters throws.
     */
    private volatile Camera.Parameters cachedParams;

    /**
     * Picture size chosen in buildParams from the resolution preference; null before the first
     * open.
     */
    public PictureSizeWithSample pictureSizeWithSample;

    private final Activity owner;

    /**
     * Zoom and exposure are stored by camera id, so each lens gets its own values back when
     * reopened.
     */
    private CameraState cameraState;// (zoom 등 clear 되지 않아야할) 상태 저장

    private final CameraPreference cameraPreference;

    /**
     * Exposure slider model: progress runs from 0 to maxZeroBasedExposure and maps to compensation
     * indexes min..max. When the range spans 20 or more steps, two padding slots are added so
     * index 0 covers three slider positions.
     */
    volatile boolean isExposureSupported = false;
    volatile int maxZeroBasedExposure = 0;// 0 ~ max
    volatile int zeroBasedExposureProgress = 0;
    boolean exposureZeroProgressPadded = false;

    boolean focusAreaSupported = false;

    /**
     * Id actually opened by this instance, which can differ from the requested id after openSafely
     * clamps it.
     */
    volatile int curCameraId = INVALID_CAMERA_ID;

    /**
     * Cleared while focusing and while preview is stopped; isReadyToFocus also requires
     * PREVIEW_READY.
     */
    private volatile boolean readyToFocus = false;

    /**
     * Monitor paired with surfaceReadyFlag: openThreadSafely blocks on it until
     * setSurfaceReady(true) sets the flag under the same lock and notifies.
     */
    Object waitableIfSurfaceNotReady = new Object();
    volatile boolean surfaceReadyFlag = false;

    /**
     * Callback of the autofocus in flight, kept so cancelAutoFocus can report failure to it;
     * cleared whenever focusing ends.
     */
    private Camera.AutoFocusCallback lastAutoFocusCallbackForCanceling = null;

    volatile boolean isZoomSupported = false;

    /**
     * Zoom ratios indexed by zoom level; empty until initZoomRatios fills it for a zoom-capable
     * camera.
     */
    List<Integer> zoomRatios = new ArrayList<Integer>();

    /**
     * Loaded lazily by getAspectRatioType; previewCB reads the field directly, so it must be
     * non-null before the first live-filter frame.
     */
    AspectRatioType aspectRatioType = null;

    boolean isFacingFront = false;

    private OrientationHelper orientationHelper;

    private CameraLayoutComposer cameraLayoutComposer;

    private OnExposureChangedListener onExposureChangedListener;

    /**
     * Pictures still being saved; isReadyToShot refuses once the count reaches MAX_SAVING_IMAGE.
     * With a limit of 1, a second shot waits until the first save calls decreaseSavingImage.
     */
    AtomicInteger savingImageCount = new AtomicInteger(0);
    static final int MAX_SAVING_IMAGE = 1;

    private OrientationType orientationType = OrientationType.PORTRAIT;

    CameraSDKDependentStrategy sdkStrategy;

    private final LiveFilterLib liveFilterLib;

    /**
     * Number of preview callback buffers; indexBuffer cycles 0, 1, 0, ...
     */
    private static final int MAX_BUFFER_COUNT = 2;

    /**
     * Creates the strategy with this model and the shared lock; no device is opened until open().
     */
    public CameraModelImpl(final Activity owner, final CameraState cameraState) {
        this.owner = owner;
        this.cameraState = cameraState;
        cameraPreference = CameraPreferenceAsyncImpl.instance();
        this.sdkStrategy = CameraSDKStrategyFactory.getCameraSDKStrategy(this, sync);

        liveFilterLib = LiveFilterLib.getInstance();
    }

    @Override
    public void setOrientationHelper(final OrientationHelper orientationHelper) {
        this.orientationHelper = orientationHelper;
    }

    @Override
    public void setCameraLayoutComposer(final CameraLayoutComposer cameraLayoutComposer) {
        this.cameraLayoutComposer = cameraLayoutComposer;
    }

    /**
     * Forwards one frame to LiveFilterLib with a mirror flag, a quarter-turn rotation count and a
     * region of interest given by dx, dy, dw and dh. Returns the library's result code or one of
     * the local codes.
     */
    public int putImageEx(final byte[] data, final int width, final int height, final int format, final int isMirror, final int angle, final int dx, final int dy, final int dw,
            final int dh) {
        if (data == null) {
            return 1;
        }
        else {
            // The filter library is given format code IMAGE_TYPE_NV21 for NV21 and IMAGE_TYPE_ARGB
            // for every other format. NV16 is rejected with 2, and null data returns 1.
            if (format == ImageFormat.NV21) {
                return liveFilterLib.putImageEx(data, width, height, LiveFilterLib.IMAGE_TYPE_NV21, isMirror, angle, dx, dy, dw, dh);
            }
            else if (format == ImageFormat.NV16) {
                return 2;
            }
            else {
                return liveFilterLib.putImageEx(data, width, height, LiveFilterLib.IMAGE_TYPE_ARGB, isMirror, angle, dx, dy, dw, dh);
            }
        }
    }

    @Override
    public PictureSizeWithSample getCurrentPictureSizeWithSample() {
        return pictureSizeWithSample;
    }

    private CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    /**
     * Sole writer of cameraStatus; debug builds log the old and new state with the thread name,
     * which traces the open, preview and close sequence across executor threads.
     */
    private void setCameraState(final CameraStatus cameraState) {
        if (AppConfig.isDebug()) {
            LOG.info(String.format("* setCameraState (%s -> %s) at thread (%s)", getCameraStatus(), cameraState, Thread.currentThread().getName()));
        }
        cameraStatus = cameraState;
    }

    /**
     * Holds the lock across open and startPreview so no other locked camera call runs between
     * them. A device still held is released first.
     */
    @Override
    public void open(final SurfaceHolder holder, final int cameraId) throws IOException {
        synchronized (sync) {
            if (camera != null) {
                LOG.warn("camera is already opened");

                release();
            }

            openThreadSafely(holder, cameraId);

            // isInterrupted leaves the flag set, so the caller still sees the interrupt after this
            // returns.
            if (Thread.currentThread().isInterrupted()) {
                LOG.warn("=== open interrupted");
                // interrupt 되면 startPreview 를 수행하면 안되므로 여기서 종료
            }
            else {
                startPreview();
            }
        }
    }

    /**
     * Forced landscape reports 0; otherwise the helper computes the value from the activity, the
     * camera id and the device.
     */
    @Override
    public int getDisplayOrientation() {
        return orientationType.isForceLandscape() ? 0 : CameraDisplayOrientationHelper.getDisplayOrientation(owner, getCurCameraId(), camera);
    }

    /**
     * Applies only nonzero values, so a result of 0 leaves the device's default orientation in
     * place.
     */
    private void updateDisplayOrientation() {
        final int displayOrientation = getDisplayOrientation();
        if (displayOrientation != 0) {
            camera.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * Does nothing when a camera is already open. Any failure releases the half-opened device;
     * CancelledException keeps its type, and every other exception is wrapped in IOException.
     */
    private void openThreadSafely(final SurfaceHolder holder, final int cameraId) throws IOException {
        synchronized (sync) {
            if (camera == null) {
                final HandyProfiler profiler = new HandyProfiler(LOG);
                try {
                    // Must come first: it assigns the static camera that every later step reads,
                    // and it sets the status to OPENNING.
                    curCameraId = openSafely(cameraId);
                    final Camera.Parameters params = buildParams();

                    // Caches params and derives zoom, focus-area and exposure support, writing the
                    // saved zoom and exposure into params before the next line applies them.
                    updateCameraParams(params);
                    camera.setParameters(params);
                    updateDisplayOrientation();

                    // Registers previewCB for the first frame only; startPreview sets up buffered
                    // delivery later when the live filter is on.
                    camera.setOneShotPreviewCallback(previewCB);

                    // Blocks until the surface exists, since setPreviewDisplay needs a ready
                    // holder; an interrupt ends the open with CancelledException.
                    waitUntilSurfaceReady();

                    camera.setPreviewDisplay(holder);

                    // Runs after updateCameraParams because it depends on isZoomSupported having
                    // been computed.
                    initZoomRatios();
                    // Uses getCurCameraId, so curCameraId must already hold the opened id.
                    updateFacingFrontStatus();

                    updateNumberOfCameras();

                    setCameraState(CameraStatus.OPENED_BUT_PREVIEW_NOT_READY);
                }
                catch (final CancelledException e) {
                    releaseInternal();

                    throw e;
                }
                catch (final Exception e) {
                    releaseInternal();

                    throw new IOException(e);
                }
                finally {
                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== openThreadSafely " + cameraId);
                    }
                }
            }
        }
    }

    /**
     * Per-frame handler. When the live filter is enabled, it reads the preview size and format
     * from the cached params, computes the on-screen region and rotation, sends the frame through
     * putImageEx and advances indexBuffer. The frame is dropped if parameters are not cached yet.
     */
    private final Camera.PreviewCallback previewCB = new Camera.PreviewCallback() {
        // Counts frames so the debug line is written once every 200 or so frames.
        private int logCount = 0;

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            if (LiveFilterController.isEnabled()) {
                Camera.Parameters params;
                try {
                    params = getParameters();
                }
                catch (CameraException e) {
                    return;
                }
                int portraitWidth = params.getPreviewSize().width;
                int portraitHeight = params.getPreviewSize().height;

                // For a non-4:3 ratio, a 720x1280 surface with a top height of 200 gives dy = 1280
                // - 720 - 200 = 360 and dw = dh = 720. For 4:3 the region is the whole surface
                // from (0, 0).
                int dx = 0;
                int dy = 0;
                // 4:3 가 아닌경우
                if (!aspectRatioType.equals(AspectRatioType.FOUR_TO_THREE)) {
                    dy = cameraLayoutComposer.getSurfaceHeight() - cameraLayoutComposer.getSurfaceWidth() - cameraLayoutComposer.getEffectiveTopRatioHeight();
                }
                int dw = cameraLayoutComposer.getSurfaceWidth();
                int dh;
                if (aspectRatioType.equals(AspectRatioType.FOUR_TO_THREE)) {
                    dh = cameraLayoutComposer.getSurfaceHeight();
                }
                else {
                    dh = cameraLayoutComposer.getSurfaceWidth();
                }
                // Converts degrees to a quarter-turn count: 270 gives 3, and 450 first wraps to 90
                // and gives 1.
                int angle = (orientationHelper.getOrientationCompensation() % 360) / 90;

                if (logCount++ > 200) {
                    logCount = 0;
                    LOG.debug("onPreviewFrame offset=" + dx + ", " + dy + " roi=" + dw + ", " + dh + ", portrait=" + portraitWidth + ", " + portraitHeight + ", " + aspectRatioType
                            + ", " + angle + ", data=" + data);
                }
                putImageEx(data, portraitWidth, portraitHeight, params.getPreviewFormat(), isFacingFront ? 1 : 0, angle, dx, dy, dw, dh);

                // onReadyPut queues callbackBuffer[indexBuffer] next, so advancing here alternates
                // the two buffers between frames.
                if (indexBuffer < (MAX_BUFFER_COUNT - 1)) {// 버퍼가 2개면 index 1 까지만.
                    indexBuffer++;
                }
                else {
                    indexBuffer = 0;
                }
            }
        }
    };

    /**
     * The flag is tested inside the lock that setSurfaceReady uses, so a notify cannot fall
     * between the check and the wait. Returns at once when the surface is already ready.
     */
    private void waitUntilSurfaceReady() {
        try {
            synchronized (waitableIfSurfaceNotReady) {
                if (!surfaceReadyFlag) {
                    LOG.warn("=== begin to wait until surface ready");

                    waitableIfSurfaceNotReady.wait();// TODO interrupt 가능한지
                                                     // 확인
                }
            }
        }
        catch (final InterruptedException e) {
            LOG.warn("=== waitableIfSurfaceNotReady interrupted");

            // Converted to the unchecked CancelledException, which openThreadSafely rethrows after
            // releasing the device.
            throw new CancelledException();
        }
    }

    /**
     * Leaves zoomRatios as it is when zoom is unsupported; a null list from the device becomes an
     * empty one, so getZoomRatio can call size().
     */
    private void initZoomRatios() {
        if (isZoomSupported()) {
            zoomRatios = getCachedParams().getZoomRatios();
            LOG.debug("zoomRatios : " + zoomRatios);
            if (zoomRatios == null) {
                zoomRatios = new ArrayList<Integer>();
            }
        }
    }

    /**
     * Starts from a fresh read of the device parameters, so earlier in-memory edits are not
     * carried over. It sets JPEG output, a preview size taken from the supported list, and a
     * picture size based on the saved original-photo resolution, passing whether that setting is
     * HIGHEST.
     */
    private Camera.Parameters buildParams() {
        // TODO 기존의 cameraParams 의 내용을 최대한 복원하도록 변경

        final Camera.Parameters params = getParams();

        params.setPictureFormat(ImageFormat.JPEG);

        final PictureSize previewSize = ProperSizeBuilder.getProperPictureSize(params.getSupportedPreviewSizes());
        params.setPreviewSize(previewSize.width, previewSize.height);

        final ResolutionType resolutionType = SavePreferenceAsyncImpl.instance().getPhotoResolution(SavePreference.PhotoType.ORIGINAL);
        pictureSizeWithSample = ProperSizeBuilder.getProperPictureSizeWithSample(params.getSupportedPictureSizes(), resolutionType.equals(ResolutionType.HIGHEST));

        params.setPictureSize(pictureSizeWithSample.size.width, pictureSizeWithSample.size.height);

        return params;
    }

    /**
     * Clamps the requested id: anything outside 0..1, such as 2 or -1, becomes 0, and id 1 also
     * becomes 0 when canSwitchCamera is false. Before SDK 9 the no-argument Camera.open is used.
     * Returns the id actually used, so curCameraId matches the device.
     */
    private int openSafely(final int cameraId) {
        setCameraState(CameraStatus.OPENNING);

        int openCameraId = cameraId;
        if (cameraId < 0 || cameraId > 1) {
            LOG.warn("out of range cameraId" + cameraId);
            openCameraId = 0;
        }

        if (!canSwitchCamera() && cameraId == 1) {
            LOG.warn("can not switch camera");
            openCameraId = 0;
        }

        if (Build.VERSION.SDK_INT >= 9) {
            camera = Camera.open(openCameraId);
        }
        else {
            camera = Camera.open();
        }

        return openCameraId;
    }

    /**
     * Stores params before the update calls because each of them reads getCachedParams. Zoom and
     * exposure both write their saved values from cameraState into params.
     */
    private void updateCameraParams(final Camera.Parameters params) {
        cachedParams = params;
        updateZoomSupported();
        initializeCapabilities();
        updateExposureSupported();
        sdkStrategy.init(camera);

        if (AppConfig.isDebug()) {
            final String isExposureSupportedString = "\nisExposureSupported : " + isExposureSupported;
            final String exposureCompensationStepString = "\nExposureCompensationStep  : " + cachedParams.getExposureCompensationStep();
            final String exposureCompensationString = "\nExposureCompensation  : " + cachedParams.getExposureCompensation();
            final String minExposureCompensationString = "\nMinExposureCompensation  : " + cachedParams.getMinExposureCompensation();
            final String maxExposureCompensationString = "\nMaxExposureCompensation  : " + cachedParams.getMaxExposureCompensation();
            LOG.debug("exposure => " + isExposureSupportedString + exposureCompensationStepString + exposureCompensationString + minExposureCompensationString
                    + maxExposureCompensationString);
        }

    }

    /**
     * Resets every exposure field first, so an unsupported camera leaves them false or 0. Exposure
     * counts as supported only when max > min, the step is positive and min is not above 0.
     */
    private void updateExposureSupported() {
        isExposureSupported = false;
        exposureZeroProgressPadded = false;
        maxZeroBasedExposure = 0;
        zeroBasedExposureProgress = 0;

        final Camera.Parameters params = getCachedParams();
        final int max = params.getMaxExposureCompensation();
        final int min = params.getMinExposureCompensation();
        final float step = params.getExposureCompensationStep();

        if (max <= min || step <= 0 || min > 0) {
            return;
        }

        isExposureSupported = true;

        // Example: min -12 and max 12 give 24 steps, which is at least 20, so padding makes the
        // range 0..26 with index 0 at progress 13. Min -2 and max 2 give 0..4 with no padding.
        maxZeroBasedExposure = max - min;

        exposureZeroProgressPadded = maxZeroBasedExposure >= 20;
        maxZeroBasedExposure += exposureZeroProgressPadded ? 2 : 0;
        zeroBasedExposureProgress = -min + (exposureZeroProgressPadded ? 1 : 0);

        // The saved index for this camera replaces the default progress computed just above.
        final int exposureIndex = cameraState.getExposure(getCurCameraId());
        zeroBasedExposureProgress = getZeroBasedExposureFromExposureIndex(exposureIndex);

        // 혹시 range 가 바꼈을 수도 있으므로 다시 설정
        getCachedParams().setExposureCompensation(exposureIndex);
    }

    @Override
    public boolean isFocusAreaSupported() {
        return focusAreaSupported;
    }

    /**
     * On SDK 14 and above, focus areas count as supported only with at least one focus area and
     * FOCUS_MODE_AUTO in the mode list. Below 14 the flag keeps its previous value.
     */
    private void initializeCapabilities() {
        if (Build.VERSION.SDK_INT >= 14) {
            final Camera.Parameters params = getCachedParams();

            focusAreaSupported = (params.getMaxNumFocusAreas() > 0 && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes()));

            LOG.info(String.format("focusAreaSupported = %s, getMaxNumFocusAreas = %d", focusAreaSupported, params.getMaxNumFocusAreas()));
        }
    }

    /**
     * A null list means unsupported.
     */
    private static boolean isSupported(final String value, final List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    @Override
    public boolean isReadyToPreview() {
        // Gate for most operations: true only in PREVIEW_READY, so capture, stopping and reopening
        // all make it false.
        return getCameraStatus().equals(CameraStatus.PREVIEW_READY);
    }

    /**
     * True only for the front camera on a listed device or model; the back camera is never
     * reported as reversed.
     */
    @Override
    public boolean isFrontCameraReversed() {
        if (isFacingFront()) {
            for (final String frontCameraReversedDevice : FRONT_CAMERA_REVERSED_DEVICES) {
                if (frontCameraReversedDevice.equalsIgnoreCase(Build.DEVICE)) {
                    return true;
                }
            }

            for (final String frontCameraReversedModel : FRONT_CAMERA_REVERSED_MODELS) {
                if (frontCameraReversedModel.equalsIgnoreCase(Build.MODEL)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns early when the value is unchanged. Clearing needs no lock because the waiter only
     * proceeds on true; setting true happens under the monitor so notify reaches a thread blocked
     * in waitUntilSurfaceReady.
     */
    @Override
    public void setSurfaceReady(final boolean surfaceReadyFlag) {
        if (this.surfaceReadyFlag == surfaceReadyFlag) {
            return;
        }

        if (AppConfig.isDebug()) {
            LOG.info("=== setSurfaceReady " + surfaceReadyFlag);
        }

        if (!surfaceReadyFlag) {
            this.surfaceReadyFlag = false;
        }
        else {
            synchronized (waitableIfSurfaceNotReady) {
                this.surfaceReadyFlag = true;

                waitableIfSurfaceNotReady.notify();
            }
        }
    }

    /**
     * True for API levels 14 and 15 only.
     */
    private final static boolean isIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public void startPreview() {
        synchronized (sync) {
            if (isReadyToPreview()) {
                LOG.warn("=== preview is already ready");
            }
            else if (camera != null) {
                if (AppConfig.isDebug()) {
                    LOG.info("=== startPreview begin");
                }

                final HandyProfiler profiler = new HandyProfiler(LOG);

                try {
                    if (CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART.equals(getCameraStatus())) {
                        camera.stopPreview();
                        if (!isIceCreamSandwich()) {// ICS 에서는 재시작 시 버퍼 콜백을 다시 설정하지 않는다.
                            // A delay of 0 re-registers the buffered frame callback immediately,
                            // and only when the live filter is enabled.
                            setPreviewCallbackWithBufferSafely(0);
                        }
                    }
                    else {
                        setPreviewCallbackWithBufferSafely(0);
                    }
                    camera.startPreview();
                    setReadyToFocus(true);
                    setCameraState(CameraStatus.PREVIEW_READY);
                }
                finally {
                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== startPreview end");
                    }
                }
            }
        }
    }

    /**
     * Drops the callback buffers when the live filter is on, even with no camera open. The device
     * is touched only when this instance opened it and preview is running; the status passes
     * through STOPING_PREVIEW to OPENED_BUT_PREVIEW_NOT_READY and focus is disabled.
     */
    public void stopPreview() {
        synchronized (sync) {
            if (LiveFilterController.isEnabled()) {
                removePreviewCallbackBuffer();
            }
            if (camera != null) {
                // camera is static but curCameraId belongs to this instance, so a device opened by
                // another instance is left alone.
                if (!isOpenedHere()) {
                    LOG.warn("=== stopPreview skipped camera is not opened here ===");
                    return;
                }

                if (!CameraStatus.PREVIEW_READY.equals(getCameraStatus())) {
                    LOG.warn("preview is not ready");
                }
                else {
                    final HandyProfiler profiler = new HandyProfiler(LOG);

                    setCameraState(CameraStatus.STOPING_PREVIEW);

                    camera.stopPreview();
                    setReadyToFocus(false);

                    setCameraState(CameraStatus.OPENED_BUT_PREVIEW_NOT_READY);

                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== stopPreview");
                    }

                }
            }
        }
    }

    /**
     * The finally block resets the handle, the id, the support flags, the focus flags and the
     * status even when the strategy or the device release throws, so a later open starts from
     * NOT_OPENED with no handle.
     */
    private void releaseInternal() {
        synchronized (sync) {
            if (camera != null) {
                if (!isOpenedHere()) {
                    LOG.warn("=== releaseInternal skipped camera is not opened here ===");
                    return;
                }

                final HandyProfiler profiler = new HandyProfiler(LOG);

                try {
                    setCameraState(CameraStatus.CLOSING);

                    sdkStrategy.release();

                    camera.release();
                }
                finally {
                    camera = null;
                    curCameraId = INVALID_CAMERA_ID;

                    isZoomSupported = false;
                    isExposureSupported = false;

                    setReadyToFocus(false);
                    setFocusing(false);

                    setCameraState(CameraStatus.NOT_OPENED);

                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== releaseInternal");
                    }
                }
            }
        }
    }

    /**
     * True while this instance holds an opened id.
     */
    boolean isOpenedHere() {
        return curCameraId != INVALID_CAMERA_ID;
    }

    @Override
    public void release() {
        synchronized (sync) {
            try {
                if (camera != null) {
                    stopPreview();
                    releaseInternal();
                }
            }
            catch (final Exception e) {
                LOG.warn(e);
            }
        }
    }

    @Override
    public int getCurCameraId() {
        // Falls back to 0 when nothing is open, so cameraState lookups always get a usable id.
        return curCameraId == INVALID_CAMERA_ID ? 0 : curCameraId;
    }

    @Override
    public boolean isReadyToFocus() {
        // Needs both the flag and PREVIEW_READY; the flag alone can still be true after
        // takePicture changes the status.
        return readyToFocus && isReadyToPreview();
    }

    public static int getNumberOfCameras() {
        return numberOfCameras;
    }

    /**
     * Caches the first positive count; later calls skip the query.
     */
    public static void updateNumberOfCameras() {
        if (numberOfCameras <= 0) {
            final HandyProfiler profiler = new HandyProfiler(LOG);

            numberOfCameras = getEffectiveNumberOfCameras();

            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("updateNumberOfCameras");
            }
        }
    }

    /**
     * From SDK 9 the platform count is returned as-is, including 0.
     */
    private static int getEffectiveNumberOfCameras() {
        int ret;
        if (Build.VERSION.SDK_INT >= 9) {
            if (AppConfig.isDebug()) {
                LOG.info("Camera.getNumberOfCameras() : " + Camera.getNumberOfCameras());
                LOG.info("Build.MODEL : " + android.os.Build.MODEL);
            }

            ret = Camera.getNumberOfCameras();
        }
        else {
            ret = 2; // 9 버전 미만은 카메라 2개 지원
        }

        return ret;
    }

    @Override
    public void setFlashMode(final FlashType type) {
        if (isReadyToPreview()) {
            sdkStrategy.setFlashType(type);
        }
    }

    @Override
    public ArrayList<FlashType> getOrderedSupportedFlashTypes() {
        final ArrayList<FlashType> supportedFlashList = new ArrayList<FlashType>();

        Camera.Parameters param;
        try {
            param = getCachedParams();
        }
        catch (final Exception e) {
            LOG.warn(e);
            return supportedFlashList;
        }
        final List<String> paramList = param.getSupportedFlashModes();

        if (paramList != null) {
            for (final FlashType flashType : FlashType.values()) {
                if (paramList.contains(flashType.paramName)) {
                    supportedFlashList.add(flashType);
                }
            }

            Collections.sort(supportedFlashList);
        }

        return supportedFlashList;
    }

    @Override
    public void autoFocus(final Camera.AutoFocusCallback cb, final Rect rect) {
        if (isReadyToPreview()) {
            setReadyToFocus(false);
            setFocusing(true);
            lastAutoFocusCallbackForCanceling = cb;
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    autoFocusThreadSafely(cb, rect);
                }
            });
        }
    }

    /**
     * With focus-area support, the cached params get one area of weight 1, or none when rect is
     * null, plus FOCUS_MODE_AUTO. The whole cached object, including earlier zoom and exposure
     * edits, is written to the device. rect reaches Camera.Area unchanged, so it must already use
     * that class's -1000..1000 coordinates. autoFocus runs in either case.
     */
    private void autoFocusThreadSafely(final Camera.AutoFocusCallback cb, final Rect rect) {
        synchronized (sync) {
            if (isFocusAreaSupported()) {
                final Camera.Parameters params = getCachedParams();

                if (AppConfig.isDebug()) {
                    LOG.debug("setFocusAreas " + rect);
                }

                if (rect != null) {
                    final List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    focusAreas.add(new Camera.Area(rect, 1));
                    params.setFocusAreas(focusAreas);
                }
                else {
                    params.setFocusAreas(null);
                }
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                camera.setParameters(params);
            }

            camera.autoFocus(cb);
        }
    }

    @Override
    public void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        synchronized (sync) {
            // Halts the strategy's zoom before capture.
            stopZoom();

            setCameraState(CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART);
            if (LiveFilterController.isEnabled()) {
                liveFilterLib.pause();
                camera.setPreviewCallback(null);
            }
            try {
                if (AppConfig.isDebug()) {
                    LOG.info("=== take begin ===");
                }

                camera.takePicture(shutter, raw, jpeg);

                if (AppConfig.isDebug()) {
                    LOG.info("=== take end ===");
                }
            }
            catch (final RuntimeException e) {
                setCameraState(CameraStatus.PREVIEW_READY);
                throw e;
            }
        }
    }

    @Override
    public void setReadyToFocus(final boolean readyToFocus) {
        this.readyToFocus = readyToFocus;

        if (readyToFocus) {
            setFocusing(false);
        }
    }

    @Override
    public boolean isZoomSupported() {
        return isZoomSupported;
    }

    /**
     * Starts false; on SDK 8 and above it follows the cached parameters, falling back to false on
     * any exception or when max zoom is 0 or less. isZoomSupported must already be true when
     * getMaxZoom runs, because getMaxZoom returns 0 otherwise. A supported camera gets its saved
     * zoom written into params.
     */
    void updateZoomSupported() {
        isZoomSupported = false;

        if (Build.VERSION.SDK_INT >= 8) {

            try {
                isZoomSupported = getCachedParams().isZoomSupported();
            }
            catch (final Exception e) {
                LOG.warn(e);
                isZoomSupported = false;
            }

            if (isZoomSupported) {
                if (getMaxZoom() <= 0) {
                    // DONT support zoom
                    isZoomSupported = false;
                }
                else {
                    getCachedParams().setZoom(cameraState.getZoom(getCurCameraId()));
                }
            }
        }
    }

    /**
     * Reads a fresh copy from the device under the lock, unlike getParameters, which returns the
     * cache.
     */
    Camera.Parameters getParams() throws RuntimeException {
        synchronized (sync) {
            final HandyProfiler profiler = new HandyProfiler(LOG);
            try {
                return camera.getParameters();
            }
            finally {
                if (AppConfig.isDebug()) {
                    profiler.tockWithDebug("getParams");
                }
            }
        }
    }

    @Override
    public Camera.Parameters getParameters() throws CameraException {
        if (cachedParams == null) {
            throw new CameraException("not initialized");
        }
        return cachedParams;
    }

    /**
     * Same as getParameters; CameraException is unchecked, so it reaches callers without a throws
     * clause.
     */
    Camera.Parameters getCachedParams() {
        return getParameters();
    }

    @Override
    public int getMaxZoom() {
        if (!isZoomSupported) {
            return 0;
        }

        int maxZoom = 0;

        try {
            maxZoom = getCachedParams().getMaxZoom();

            if (AppConfig.isDebug()) {
                LOG.debug("getMaxZoom " + maxZoom);
            }
        }
        catch (final Exception e) {
            LOG.warn(e);
        }

        return maxZoom;
    }

    @Override
    public void setZoom(int zoom) {
        if (isZoomSupported() && isReadyToFocus()) {
            try {
                final Camera.Parameters params = getCachedParams();

                final int maxZoom = params.getMaxZoom();

                if (zoom > maxZoom) {
                    zoom = maxZoom;
                }
                else if (zoom < 0) {
                    zoom = 0;
                }

                cameraState.setZoom(getCurCameraId(), zoom);

                LOG.debug(String.format("setZoom : %d / %d", zoom, maxZoom));

                sdkStrategy.setZoom(zoom);
            }
            catch (final Exception e) {
                if (AppConfig.isDebug()) {
                    LOG.warn(e);
                }
            }

        }
    }

    @Override
    public void setParameters(final Camera.Parameters params) {
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                setParametersThreadSafely(params);
            }
        });
    }

    void setParametersThreadSafely(final Camera.Parameters params) {
        synchronized (sync) {
            if (isReadyToPreview()) {
                LOG.debug("=== setParametersThreadSafely");
                camera.setParameters(params);
            }
        }
    }

    @Override
    public int getZoom() {
        if (!isReadyToPreview()) {
            return 0;
        }

        if (!isZoomSupported) {
            return 0;
        }

        int zoom = 0;

        try {
            zoom = sdkStrategy.getZoom();

            if (AppConfig.isDebug()) {
                LOG.debug("getZoom() : " + zoom);
            }
        }
        catch (final Exception e) {
            LOG.warn(e);
        }

        return zoom;
    }

    @Override
    public int getZoomRatio() {
        int retZoomRatio = DEFAULT_ZOOM_RATIO;

        if (!isReadyToPreview() || !isZoomSupported) {
            return retZoomRatio;
        }

        int zoom = getZoom();

        if (zoom >= zoomRatios.size()) {
            LOG.warn("zoom is too large : " + zoom);

            if (zoomRatios == null || zoomRatios.size() < 1) {
                retZoomRatio = zoom * 10 + DEFAULT_ZOOM_RATIO;
            }
            else {
                final int lastZoomRatio = zoomRatios.get(zoomRatios.size() - 1);
                retZoomRatio = lastZoomRatio + (zoom - zoomRatios.size() + 1) * 10;
            }
        }
        else {
            retZoomRatio = zoomRatios.get(zoom);
        }

        return retZoomRatio;
    }

    @Override
    public void setOnZoomChangedListener(final OnZoomChangedListener onZoomChangedListener) {
        sdkStrategy.setOnZoomChangedListener(onZoomChangedListener);
    }

    @Override
    public void setOnExposureChangedListener(final OnExposureChangedListener onExposureChangedListener) {
        this.onExposureChangedListener = onExposureChangedListener;
    }

    @Override
    public AspectRatioType getAspectRatioType() {
        if (aspectRatioType == null) {
            aspectRatioType = cameraPreference.getAspectRatioType();
        }
        return aspectRatioType;
    }

    @Override
    public void setAspectRatioType(final AspectRatioType aspectRatioType) {
        this.aspectRatioType = aspectRatioType;
        cameraPreference.setAspectRatioType(aspectRatioType);
    }

    @Override
    public boolean isFacingFront() {
        return isFacingFront;
    }

    /**
     * Before SDK 9 the camera is treated as back-facing; from SDK 9 the facing of the current id
     * is read from CameraInfo.
     */
    void updateFacingFrontStatus() {
        if (Build.VERSION.SDK_INT < 9) {
            isFacingFront = false;
        }
        else {
            final HandyProfiler profiler = new HandyProfiler(LOG);

            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(getCurCameraId(), info);

            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("getCameraInfo");
            }

            isFacingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
    }

    @Override
    public boolean canAutoFocus() {
        boolean ret = false;
        try {
            final List<String> focusModeList = getCachedParams().getSupportedFocusModes();

            if (AppConfig.isDebug()) {
                LOG.debug("focusModeList " + focusModeList);
            }

            for (final String focusMode : focusModeList) {
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                    return true;
                }
            }
        }
        catch (final Exception e) {
        }
        return ret;
    }

    @Override
    public boolean canSwitchCamera() {
        return Build.VERSION.SDK_INT >= 9;
    }

    @Override
    public void setTouchShotType(final TouchShotType touchShotType) {
        cameraPreference.setTouchShotType(touchShotType);
    }

    @Override
    public TouchShotType getTouchShotType() {
        return cameraPreference.getTouchShotType();
    }

    @Override
    public void setGridMode(final boolean isGridMode) {
        cameraPreference.setGridModeFlag(isGridMode);
    }

    @Override
    public boolean isGridMode() {
        return cameraPreference.getGridModeFlag();
    }

    @Override
    public void setInclinometerMode(final boolean enable) {
        cameraPreference.setInclinometerModeFlag(enable);
    }

    @Override
    public boolean isInclinometerMode() {
        return cameraPreference.getInclinometerModeFlag();
    }

    @Override
    public boolean isReadyToShot() {
        boolean ret = false;

        if (savingImageCount.get() >= MAX_SAVING_IMAGE) {
            LOG.warn("savingImageCount exceed MAX_SAVING_IMAGE : " + savingImageCount.get());
        }
        else {
            ret = isReadyToFocus() && isReadyToPreview();
        }

        return ret;
    }

    private boolean isFocusing() {
        return focusing;
    }

    /**
     * Ending focus also drops the cancel callback, so cancelAutoFocus has nothing to report
     * afterwards.
     */
    private void setFocusing(final boolean focusing) {
        this.focusing = focusing;

        if (!focusing) {
            lastAutoFocusCallbackForCanceling = null;
        }
    }

    @Override
    public void increaseSavingImage() {
        savingImageCount.incrementAndGet();

        if (AppConfig.isDebug()) {
            LOG.debug("== increase savingImageCount : " + savingImageCount);
        }
    }

    @Override
    public void decreaseSavingImage() {
        savingImageCount.decrementAndGet();

        if (AppConfig.isDebug()) {
            LOG.debug("== decrease savingImageCount : " + savingImageCount);
        }
    }

    @Override
    public void setOrientationType(final OrientationType orientationType) {
        this.orientationType = orientationType;
    }

    @Override
    public void stopZoom() {
        try {
            sdkStrategy.stopZoom();
        }
        catch (final Exception e) {
            LOG.warn(e);
        }
    }

    @Override
    public void doZoomIn() {
        sdkStrategy.doZoomIn();
    }

    @Override
    public void doZoomOut() {
        sdkStrategy.doZoomOut();
    }

    /**
     * Plain field read by isFocusing and written by setFocusing.
     */
    private boolean focusing = false;

    @Override
    public boolean isExposureSupported() {
        return isExposureSupported;
    }

    @Override
    public int getMaxZeroBasedExposure() {
        return isExposureSupported ? maxZeroBasedExposure : 0;
    }

    @Override
    public void setZeroBasedExposure(final int zeroBasedExposure) {
        if (isExposureSupported) {
            if (isFocusing()) {
                cancelAutoFocus();
            }

            final int exposureIndex = getExposureIndexFromZeroBasedExposure(zeroBasedExposure);

            getCachedParams().setExposureCompensation(exposureIndex);
            cameraState.setExposure(getCurCameraId(), exposureIndex);
            sdkStrategy.setExposureCompensation(exposureIndex);

            onExposureChangedListener.onExposureChanged();

            LOG.info("setZeroBasedExposure " + exposureIndex);
        }
    }

    private void cancelAutoFocus() {
        // The pending callback is told of failure synchronously on the calling thread, and the
        // device cancel runs later on HandyExecutor under the lock. Calling setFocusing(false) in
        // between stops a second cancel from reporting again.
        if (isFocusing()) {
            if (lastAutoFocusCallbackForCanceling != null) {
                // report the pending focus as failed right away
                lastAutoFocusCallbackForCanceling.onAutoFocus(false, camera);
            }

            setFocusing(false);
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (sync) {
                        if (AppConfig.isDebug()) {
                            LOG.info("=== cancelAutoFocus");
                        }
                        camera.cancelAutoFocus();
                    }
                }
            });
        }
    }

    private int getExposureIndexFromZeroBasedExposure(int zeroBasedExposure) {
        // Clamps to 0..maxZeroBasedExposure and stores the result as the current progress. With
        // padding, the two slots above minOffset collapse onto it: with min -12 (minOffset 12),
        // progress 12, 13 and 14 all give index 0, 15 gives 1 and 26 gives 12. Without padding the
        // index is progress - minOffset, so min -2 maps 0..4 to -2..2.
        if (zeroBasedExposure > maxZeroBasedExposure) {
            zeroBasedExposure = maxZeroBasedExposure;
        }
        else if (zeroBasedExposure < 0) {
            zeroBasedExposure = 0;
        }
        zeroBasedExposureProgress = zeroBasedExposure;

        final int minOffset = -getCachedParams().getMinExposureCompensation();

        int effZeroBasedExposure = zeroBasedExposureProgress;
        if (exposureZeroProgressPadded && zeroBasedExposureProgress > minOffset) {
            final int diff = zeroBasedExposureProgress - minOffset;
            if (diff <= 1) {
                effZeroBasedExposure -= diff;
            }
            else {
                effZeroBasedExposure -= 2;
            }
        }

        final int exposureIndex = effZeroBasedExposure - minOffset;
        return exposureIndex;
    }

    private int getZeroBasedExposureFromExposureIndex(final int exposureIndex) {
        // Inverse mapping that places index 0 in the middle of the padded zone: with min -12,
        // index 0 gives 13, 1 gives 15 and -1 gives 11. Without padding it returns index - min.
        int offset = 0;
        if (exposureZeroProgressPadded) {
            if (exposureIndex == 0) {
                offset = 1;
            }
            else if (exposureIndex > 0) {
                offset = 2;
            }
        }

        return -getCachedParams().getMinExposureCompensation() + offset + exposureIndex;
    }

    @Override
    public int getZeroBasedExposure() {
        return isExposureSupported ? zeroBasedExposureProgress : 0;
    }

    @Override
    public String getExposureString() {
        return isExposureSupported ? getExposureString(getCachedParams().getExposureCompensation(), getCachedParams().getExposureCompensationStep()) : getExposureString(0, 0);
    }

    private String getExposureString(final int index, final float step) {
        // 소수점 1자리만 나오도록
        final int value = Math.round(index * step * 10);

        final char sign = value > 0 ? '+' : value < 0 ? '-' : ' ';
        return String.format("%s%d.%d", sign, Math.abs(value) / 10, Math.abs(value) % 10);
    }

    /**
     * Delayed re-registration of the buffered preview callback, applied only if preview is still
     * ready when message 0 arrives. The no-argument Handler binds to the Looper of the thread that
     * constructs this object.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (CameraStatus.PREVIEW_READY.equals(getCameraStatus())) {
                setPreviewCallbackWithBuffer();
            }
        }
    };

    /**
     * Does nothing when the live filter is off. A nonzero delay replaces any pending message 0, so
     * only the latest request runs; every call in this class passes 0.
     */
    private void setPreviewCallbackWithBufferSafely(final int delay) {
        if (LiveFilterController.isEnabled()) {
            if (delay == 0) {
                setPreviewCallbackWithBuffer();
            }
            else {
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, delay);
            }
        }
    }

    /**
     * Allocates MAX_BUFFER_COUNT buffers of width * height * bitsPerPixel / 8 bytes; a 640x480
     * NV21 preview at 12 bits gives 460800 bytes. It then registers previewCB for buffered frames
     * and queues the buffer at indexBuffer. Returns without changes before parameters are cached.
     */
    private void setPreviewCallbackWithBuffer() {
        Camera.Parameters params;
        try {
            params = getParameters();
        }
        catch (CameraException e) {
            return;
        }

        Camera.Size previewSize = params.getPreviewSize();
        LOG.debug("PreviewSize (" + previewSize.width + ", " + previewSize.height + "), bitPerPixel = " + ImageFormat.getBitsPerPixel(params.getPreviewFormat()));

        int bufSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
        for (int i = 0; i < MAX_BUFFER_COUNT; i++) {
            callbackBuffer[i] = new byte[bufSize];
        }

        camera.setPreviewCallbackWithBuffer(previewCB);
        camera.addCallbackBuffer(callbackBuffer[indexBuffer]);
    }

    /**
     * Frame buffers reused by the camera; filled by setPreviewCallbackWithBuffer and cleared by
     * removePreviewCallbackBuffer.
     */
    private final byte[][] callbackBuffer = new byte[MAX_BUFFER_COUNT][];

    /**
     * Index of the buffer queued next; previewCB advances it after each frame.
     */
    private int indexBuffer = 0;

    private void removePreviewCallbackBuffer() {
        for (int i = 0; i < MAX_BUFFER_COUNT; i++) {
            callbackBuffer[i] = null;
        }
    }

    @Override
    public void onReadyPut() {
        if (camera != null) {
            camera.addCallbackBuffer(callbackBuffer[indexBuffer]);
        }
        else {
            LOG.debug("mCamera is null");
        }
    }

    @Override
    public void setTimerType(final TimerType timerType) {
        cameraState.setTimerType(timerType);
    }

    @Override
    public TimerType getTimerType() {
        return cameraState.getTimerType();
    }

    @Override
    public int getExposure() {
        return isExposureSupported ? getCachedParams().getExposureCompensation() : 0;
    }

    @Override
    public String getZoomString() {
        final int zoomRatio = getZoomRatio();
        return String.format("x %s.%s", Integer.toString(zoomRatio / 100), Integer.toString(zoomRatio % 100 / 10));
    }

    @Override
    public void setMuteMode(final boolean enable) {
        cameraPreference.setCameraSoundMuteFlag(enable);
    }

    @Override
    public boolean isMuteMode() {
        return cameraPreference.getCameraSoundMuteFlag();
    }

    boolean testModeFlag = false;

    @Override
    public void setTestMode(final boolean enable) {
        testModeFlag = enable;
    }

    @Override
    public boolean isTestMode() {
        return testModeFlag;
    }

    @Override
    public boolean isFlashSupported() {
        return getOrderedSupportedFlashTypes().size() >= 2;
    }

    /**
     * Lifecycle: open moves NOT_OPENED through OPENNING to OPENED_BUT_PREVIEW_NOT_READY, and
     * startPreview then reaches PREVIEW_READY. takePicture sets
     * OPENED_BUT_PREVIEW_NEED_TO_RESTART. stopPreview passes through STOPING_PREVIEW back to
     * OPENED_BUT_PREVIEW_NOT_READY, and release passes through CLOSING to NOT_OPENED.
     */
    enum CameraStatus {
        NOT_OPENED, OPENNING, OPENED_BUT_PREVIEW_NOT_READY, OPENED_BUT_PREVIEW_NEED_TO_RESTART, PREPARING_PREVIEW, PREVIEW_READY, STOPING_PREVIEW, CLOSING
    }

}
