/*
 * Turns touches on the camera preview into shots, autofocus, exposure changes and zoom changes. A
 * pointer-down records a baseline: the start point and current exposure for a one-finger touch, or
 * the finger spread and current zoom for a two-finger touch. Each move then sets the camera to
 * that baseline plus a delta scaled by the static display size. A pointer-up sends an analytics
 * event for each gesture that took effect and clears all baselines. The status overlay is told
 * when a touch begins and ends so it can keep its buttons steady during a gesture.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;
import jp.quatenex.pick.android.camera.shooting.view.OverlayControlView;
import jp.quatenex.pick.android.common.helper.ViewPagerHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class OnGestureListenerForCameraImpl extends GestureDetector.SimpleOnGestureListener implements OnGestureListenerForCamera {
    /**
     * Compared against the scaled weight, not raw pixels: with a display height of 800, a drag
     * must cover about 27 px (0.05 * 800 / 1.5) before exposure starts to follow.
     */
    static final float VERTICAL_EXPOSURE_THRESHOLD = 0.05f;
    private static final LogObject LOG = new LogObject("CameraController");
    /**
     * Shared by every instance. Width holds the shorter screen side and height the longer, so the
     * scaling is the same in either orientation. These defaults stay in use until setContext runs.
     */
    static int displayWidth = 480;
    static int displayHeight = 800;

    /**
     * Set by any two-finger move that reaches setZoom, even when the computed delta is zero; read
     * at pointer-up to decide whether to send the pinch event.
     */
    boolean zoomedByPinch = false;

    /**
     * Once true, moves adjust exposure without checking the threshold again until reset.
     */
    boolean exposureControlledByTouch = false;

    /**
     * Baselines captured at pointer-down; moves add a delta to these values and do not accumulate
     * onto the last value applied.
     */
    double curDistance = 0;
    int curZoom = 0;
    PointF exposureBeginPoint = null;
    int curExposure = 0;

    /**
     * When false, taps neither shoot nor focus.
     */
    boolean singleTabEnabled = true;

    private final ReadableCamera readableCamera;

    private final OverlayControlView overlayControlView;

    private final CameraController cameraController;

    private final StatusOverlayController statusOverlayController;

    private final NStatModeAware nStatModeAware;

    public OnGestureListenerForCameraImpl(CameraController cameraController, OverlayControlView overlayControlView,
            StatusOverlayController statusOverlayController, NStatModeAware nStatModeAware) {
        this.cameraController = cameraController;
        this.statusOverlayController = statusOverlayController;
        this.readableCamera = cameraController.getCameraModel();
        this.overlayControlView = overlayControlView;
        this.nStatModeAware = nStatModeAware;
        reset();
    }

    /**
     * Call before gestures arrive so zoom and exposure scaling matches the real screen.
     */
    public static void setContext(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        LOG.debug("displayWidth : " + displayWidth);
    }

    /**
     * Clearing exposureBeginPoint means later moves change no exposure until a new pointer-down
     * sets a start point.
     */
    private void reset() {
        curDistance = 0;
        curZoom = 0;
        curExposure = 0;
        exposureBeginPoint = null;
        exposureControlledByTouch = false;
        zoomedByPinch = false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!singleTabEnabled) {
            return super.onSingleTapUp(e);
        }

        LOG.debug("=== onSingleTapUp ===");

        TouchShotType touchShotType = readableCamera.getTouchShotType();

        // In touch-shot mode a tap shoots, and TWO_SEC_ON goes through the timed shot with its own
        // timer type. Otherwise the tap focuses at the touch point in view pixels.
        if (touchShotType.isTouchShotMode()) {
            if (touchShotType == TouchShotType.TWO_SEC_ON) {
                cameraController.onClickWatingShot(touchShotType.timerType);
            } else {
                cameraController.onClickShot();
            }
        } else {
            cameraController.runAutoFocus(true, new Point((int) e.getX(), (int) e.getY()));
        }

        return super.onSingleTapUp(e);
    }

    @Override
    public void onActionMove(View v, MotionEvent e) {
        // No exposure or zoom changes are made unless the overlay controls are enabled.
        if (overlayControlView.enabled()) {
            processExposure(e);
            processZoom(v, e);
        }
    }

    private void processExposure(MotionEvent e) {
        // Only single-finger drags that began with a recorded start point can change exposure.
        if (e.getPointerCount() == 2 || exposureBeginPoint == null || !readableCamera.isExposureSupported()) {
            return;
        }

        final int maxExposureFromZero = readableCamera.getMaxZeroBasedExposure();

        PointF newPoint = new PointF(e.getX(), e.getY());
        float verticalDistance = getVerticalDistance(newPoint, exposureBeginPoint);
        // Upward drags are positive because screen y grows downward. Example: display height 800
        // and a 100 px upward drag give weight 0.1875.
        float weight = verticalDistance * 1.5f / displayHeight;

        // On the first drag past the threshold, the start point moves to the current point and the
        // weight drops to zero, so exposure starts changing from there and does not jump by the
        // threshold distance.
        if (!exposureControlledByTouch) {
            if (Math.abs(weight) < VERTICAL_EXPOSURE_THRESHOLD) {
                LOG.warn("exposure ignored by VERTICAL_EXPOSURE_THRESHOLD");
                return;
            }

            exposureBeginPoint = newPoint;
            exposureControlledByTouch = true;
            weight = 0;
        }

        // The cast truncates toward zero: weight 0.1875 with a maximum of 12 gives 2, and drags
        // too small for one step change nothing either way.
        final int deltaZeroBasedExposure = (int) (weight * maxExposureFromZero);
        final int exposure = curExposure + deltaZeroBasedExposure;

        cameraController.setZeroBasedExposure(exposure);

        if (AppConfig.isDebug()) {
            LOG.info(String.format("exposure (%d) = curExposure + deltaExposure(%d)", exposure, curExposure,
                    deltaZeroBasedExposure));
        }
    }

    private float getVerticalDistance(PointF newPoint, PointF beginPoint) {
        return beginPoint.y - newPoint.y;
    }

    /**
     * Example: display width 480, maximum zoom 30, fingers spread 64 px further apart than at
     * pointer-down gives (int)(1.5 * 64 / 480 * 30) = 6, so zoom becomes curZoom + 6. Pinching
     * inward gives a negative delta.
     */
    private void processZoom(View v, MotionEvent e) {
        if (e.getPointerCount() != 2 || !readableCamera.isZoomSupported()) {
            return;
        }

        ViewPagerHelper.disableViewPager(v, e);

        double distance = getTwoPointDistance(e);
        double delta = distance - curDistance;

        final int max_zoom = readableCamera.getMaxZoom();

        final int deltaZoom = (int) (1.5 * delta / displayWidth * max_zoom);

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("zoom (%d) = delta (%f) * 1.5 / displayWidth (%d) * maxZoom (%d) ", deltaZoom,
                    delta, displayWidth, max_zoom));
        }

        final int zoom = curZoom + deltaZoom;
        cameraController.setZoom(zoom);

        zoomedByPinch = true;
    }

    /**
     * Returns 0 unless exactly two pointers are down.
     */
    private double getTwoPointDistance(MotionEvent e) {
        if (e.getPointerCount() != 2) {
            return 0;
        }
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);

        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public void onActionPointerDown(View v, MotionEvent e) {

        // Marks the touch as started before the baselines are taken, so the status overlay holds
        // its zoom and exposure buttons while the gesture runs.
        statusOverlayController.beginTouch();

        beginToCheckExposure(e);
        beginToCheckZoom(e);
    }

    private void beginToCheckZoom(MotionEvent e) {
        if (e.getPointerCount() != 2 || !readableCamera.isZoomSupported()) {
            return;
        }

        zoomedByPinch = false;

        curDistance = getTwoPointDistance(e);
        curZoom = readableCamera.getZoom();
    }

    private void beginToCheckExposure(MotionEvent e) {
        if (e.getPointerCount() == 2 || !readableCamera.isExposureSupported()) {
            return;
        }

        exposureBeginPoint = new PointF(e.getX(), e.getY());
        curExposure = readableCamera.getZeroBasedExposure();
    }

    /**
     * The analytics events must be sent before reset clears the flags they read.
     */
    @Override
    public void onActionPointerUp(View v, MotionEvent e) {

        LOG.info("onActionPointerUp " + e);

        if (exposureControlledByTouch) {
            NStatHelper.sendEvent(nStatModeAware.getNStatMode(), "cmr_tap", "exposuremove");
        }
        if (zoomedByPinch) {
            NStatHelper.sendEvent(nStatModeAware.getNStatMode(), "cmr_tap", "pinch");
        }

        reset();

        // endTouch comes last, after reset, so the status overlay may hide buttons whose values
        // ended at zero.
        overlayControlView.hideOverlayControlWithDelay();

        statusOverlayController.endTouch();
    }

    @Override
    public void setSingleTabEnabled(boolean singleTabEnabled) {
        this.singleTabEnabled = singleTabEnabled;
    }
}
