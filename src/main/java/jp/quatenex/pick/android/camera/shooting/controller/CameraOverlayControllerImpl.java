/*
 * Runs the camera screen's zoom and exposure slider overlays. It wires each seek bar and the
 * layout's gesture detector to a CameraController and mirrors model changes back into the sliders,
 * labels and status overlay. A user drag goes from the seek bar to the controller and then to the
 * model, and the model calls onZoomChanged or onExposureChanged to redraw. Each overlay hides by
 * posting a Runnable on a Handler, which then runs a fade animation whose end hides the view
 * unless a show cancelled it. init must run first: until it sets inited, hide and orientation
 * calls do nothing and enabled() reports false.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.SeekBar;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.shooting.model.CameraModel;
import jp.quatenex.pick.android.camera.shooting.model.OnExposureChangedListener;
import jp.quatenex.pick.android.camera.shooting.model.OnZoomChangedListener;
import jp.quatenex.pick.android.common.widget.RotatableTextView;
import jp.quatenex.pick.android.common.widget.VerticalSeekBar;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class CameraOverlayControllerImpl implements CameraOverlayController, OnZoomChangedListener, OnExposureChangedListener {
    private static final LogObject LOG = new LogObject("CameraController");
    /**
     * Milliseconds before the fade runnable runs. Add the fade's 1000 ms start offset and 500 ms
     * duration, and a control disappears about 3500 ms after a hide...WithDelay call.
     */
    static final int HIDE_DELAY = 2000;

    CameraModel cameraModel;
    CameraController cameraController;
    private StatusOverlayController statusOverlayController;
    private View cameraControlLayout;
    private View zoomControlView;
    private View exposureControlView;

    /**
     * Set only at the end of init's view lookup, so guarded methods never touch the view fields
     * while they are still null.
     */
    boolean inited = false;

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs this
     * object.
     */
    Handler handler = new Handler();

    /**
     * Each flag turns true only when its fade animation really starts and is reset by
     * enable...Control, so a fade ending after a show has cancelled it does not hide the control
     * that was just shown.
     */
    boolean zoomFadeOutStarted = false;
    boolean exposureFadeOutStarted = false;

    /**
     * Posted by hideZoomControlWithDelay and removed by enableZoomControl, so any show or hide
     * cancels a pending fade.
     */
    Runnable fadeOutZoomRunnable = new Runnable() {

        public void run() {
            fadeOutZoomControl();
        }
    };

    Runnable fadeOutExposureRunnable = new Runnable() {

        public void run() {
            fadeOutExposureControl();
        }
    };

    private VerticalSeekBar exposureSeekBar;
    private SeekBar zoomSeekBar;
    private RotatableTextView zoomRatioText;
    private RotatableTextView exposureRatioText;

    /**
     * User switch; enabled() also requires inited.
     */
    private boolean enabled = true;
    private CameraGestureDetector gestureDetector;
    private OnGestureListenerForCamera gestureListener;
    private NStatModeAware nStatModeAware;

    /**
     * The model is read from the controller before initZoom and initExposure, which register this
     * object as its listener. inited is set before refresh, because refresh calls the hide methods
     * and those do nothing until inited is true.
     */
    public void init(ViewFindableById viewFinder, Context context, CameraController cameraController, StatusOverlayController statusOverlayController, NStatModeAware nStatModeAware) {
        this.cameraController = cameraController;
        this.cameraModel = cameraController.getCameraModel();
        this.statusOverlayController = statusOverlayController;
        this.nStatModeAware = nStatModeAware;

        cameraControlLayout = viewFinder.findViewById(R.id.camera_control_layout);

        gestureListener = new OnGestureListenerForCameraImpl(cameraController, this, statusOverlayController, nStatModeAware);
        gestureDetector = new CameraGestureDetector(context, gestureListener);
        cameraControlLayout.setLongClickable(true);

        initZoom(viewFinder, cameraController);
        initExposure(viewFinder, cameraController);

        inited = true;

        updateOnTouchListener();

        refresh();
    }

    /**
     * Detaching the listener with null stops all gesture handling on the layout while disabled.
     */
    private void updateOnTouchListener() {
        if (enabled) {
            cameraControlLayout.setOnTouchListener(gestureDetector);
        } else {
            cameraControlLayout.setOnTouchListener(null);
        }
    }

    /**
     * Always hides the control first. The slider range, position and label are synced from the
     * model only when exposure is supported; otherwise they are left as they are.
     */
    private void initExposureView() {
        hideExposureControl();

        if (cameraModel.isExposureSupported()) {
            // 초기화도 컨트롤러에서 책임지고 한다.

            exposureSeekBar.setMax(cameraModel.getMaxZeroBasedExposure());
            // Seek bar progress starts at 0, hence the zero-based exposure values from the model.
            exposureSeekBar.setProgress(cameraModel.getZeroBasedExposure());
            updateExposureTextView();
        }

    }

    private void initExposure(ViewFindableById viewFinder, final CameraController cameraController) {
        exposureControlView = viewFinder.findViewById(R.id.exposure_control);
        exposureSeekBar = (VerticalSeekBar) viewFinder.findViewById(R.id.exposure_seek_bar);
        exposureRatioText = (RotatableTextView) viewFinder.findViewById(R.id.exposure_ratio_text);
        
        // Starting a drag shows the control, which also cancels any pending fade. Ending a drag
        // sends a stat event and schedules the delayed hide. beginTouch and endTouch bracket the
        // drag for the status overlay.
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                NStatHelper.sendEvent(CameraOverlayControllerImpl.this.nStatModeAware.getNStatMode(), "cmr_tap", "exposureslider");
                hideExposureControlWithDelay();
                CameraOverlayControllerImpl.this.statusOverlayController.endTouch();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                CameraOverlayControllerImpl.this.statusOverlayController.beginTouch();
                showExposureControl();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by onExposureChanged arrives with fromUser false, so the model's
                // own updates are not sent back to the controller.
                if (fromUser) {
                    cameraController.setZeroBasedExposure(progress);
                }
            }
        });

        // Registered only after the views are found, because the callback writes to the seek bar
        // and label.
        cameraModel.setOnExposureChangedListener(this);
    }

    private void initZoom(ViewFindableById viewFinder, final CameraController cameraController) {
        // find

        zoomControlView = viewFinder.findViewById(R.id.zoom_control);
        zoomSeekBar = (SeekBar) viewFinder.findViewById(R.id.zoom_seek_bar);
        zoomRatioText = (RotatableTextView) viewFinder.findViewById(R.id.zoom_ratio_text);
        exposureRatioText = (RotatableTextView) viewFinder.findViewById(R.id.exposure_ratio_text);

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                NStatHelper.sendEvent(CameraOverlayControllerImpl.this.nStatModeAware.getNStatMode(), "cmr_tap", "slider");
                hideZoomControlWithDelay();
                CameraOverlayControllerImpl.this.statusOverlayController.endTouch();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                CameraOverlayControllerImpl.this.statusOverlayController.beginTouch();
                showZoomControl();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only requests the change; the slider label and the deco controller are
                    // updated later through the model's onZoomChanged callback.
                    cameraController.setZoom(progress);
                }
            }
        });

        cameraModel.setOnZoomChangedListener(this);
    }

    /**
     * Both show and hide pass through here, so each call resets the fade flag, drops a pending
     * fade runnable and stops any running animation before setting the visibility. GONE removes
     * the view from layout, not just from sight.
     */
    private void enableZoomControl(boolean visible) {
        if (AppConfig.isDebug()) {
            LOG.debug("enableZoomControl " + visible);
        }

        zoomFadeOutStarted = false;
        handler.removeCallbacks(fadeOutZoomRunnable);
        zoomControlView.clearAnimation();
        zoomControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Progress runs from 0 to getMaxZoom(); a max of 30, for example, gives 31 positions.
     */
    void initZoomView() {
        hideZoomControl();

        if (cameraModel.isZoomSupported()) {
            zoomSeekBar.setMax(cameraModel.getMaxZoom());
            zoomSeekBar.setProgress(cameraModel.getZoom());
            zoomRatioText.setText(cameraModel.getZoomString());
        }
    }

    /**
     * Ignored while disabled or before init. The slider and label read the values back from the
     * model rather than from the arguments.
     */
    public void onZoomChanged(int zoom, int zoomRatio) {
        if (enabled()) {
            zoomSeekBar.setProgress(cameraModel.getZoom());
            zoomRatioText.setText(cameraModel.getZoomString());
            cameraController.getDecoController().onZoomChanged(zoom, zoomRatio);
            statusOverlayController.refreshContent();
        }
    }

    public void showZoomControl() {
        // Shows nothing when the camera lacks zoom, so showZoomControlForAWhile then has nothing
        // to fade.
        if (enabled() && cameraModel.isZoomSupported()) {
            enableZoomControl(true);
        }
    }


    public void hideZoomControl() {
        if (inited) {
            enableZoomControl(false);
        }
    }

    public void hideZoomControlWithDelay() {
        // Schedules only for a visible control. Removing the runnable before posting restarts the
        // 2000 ms timer on each call rather than queueing a second fade.
        if (inited && cameraModel.isZoomSupported() && zoomControlView.getVisibility() == View.VISIBLE) {
            LOG.debug("hideZoomControlWithDelay");
            handler.removeCallbacks(fadeOutZoomRunnable);
            handler.postDelayed(fadeOutZoomRunnable, HIDE_DELAY);
        }
    }


    /**
     * Alpha goes from 1 to 0, starting 1000 ms after the animation begins and lasting 500 ms, so
     * the control stays opaque for another second first.
     */
    void fadeOutZoomControl() {
        LOG.debug("fadeOutZoomControl BEGIN");

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(500);

        zoomControlView.startAnimation(fadeOut);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                zoomFadeOutStarted = true;

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                LOG.debug("fadeOutZoomControl END");
                // False if enableZoomControl ran after the fade started, so a control shown again
                // is not hidden here.
                if (zoomFadeOutStarted) {
                    hideZoomControl();
                }
            }
        });
    }

    /**
     * Same flow as fadeOutZoomControl, using the exposure view and its flag.
     */
    private void fadeOutExposureControl() {
        LOG.debug("fadeOutExposureControl BEGIN");

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(500);

        exposureControlView.startAnimation(fadeOut);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                exposureFadeOutStarted = true;

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                LOG.debug("fadeOutExposureControl END");
                if (exposureFadeOutStarted) {
                    hideExposureControl();
                }
            }
        });
    }


    /**
     * Rotates only the two labels; the seek bars are left as they are.
     */
    public void onOrientationChanged(int rotation) {
        if (inited){
            zoomRatioText.setOrientation(rotation, true);
            exposureRatioText.setOrientation(rotation, true);
        }
    }

    public void showExposureControl() {
        if (enabled() && cameraModel.isExposureSupported()) {
            enableExposureControl(true);
        }
    }


    public void hideExposureControl() {
        if (inited) {
            enableExposureControl(false);
        }
    }

    public void hideExposureControlWithDelay() {
        // Same rule as hideZoomControlWithDelay: only a visible, supported control gets a
        // restarted timer.
        if (inited && cameraModel.isExposureSupported() && exposureControlView.getVisibility() == View.VISIBLE) {
            LOG.debug("hideExposureControlWithDelay");
            handler.removeCallbacks(fadeOutExposureRunnable);
            handler.postDelayed(fadeOutExposureRunnable, HIDE_DELAY);
        }
    }


    /**
     * Mirror of enableZoomControl: it clears the flag, the pending runnable and the animation
     * before changing visibility.
     */
    private void enableExposureControl(boolean visible) {
        if (AppConfig.isDebug()) {
            LOG.debug("enableExposureControl " + visible);
        }

        exposureFadeOutStarted = false;
        handler.removeCallbacks(fadeOutExposureRunnable);
        exposureControlView.clearAnimation();

        exposureControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides both controls at once, with no delay or fade.
     */
    public void hideOverlayControl() {
        hideZoomControl();
        hideExposureControl();
    }


    /**
     * Unlike onZoomChanged, this does not notify the deco controller.
     */
    public void onExposureChanged() {
        if (enabled()){
            exposureSeekBar.setProgress(cameraModel.getZeroBasedExposure());
            updateExposureTextView();
            statusOverlayController.refreshContent();
        }
    }


    private void updateExposureTextView() {
        exposureRatioText.setText(cameraModel.getExposureString());
    }

    /**
     * Each control is scheduled to fade only if its show call made it visible.
     */
    public void showOverlayControlForAWhile() {
        showZoomControlForAWhile();
        showExposureControlForAWhile();
    }

    public void hideOverlayControlWithDelay() {
        hideZoomControlWithDelay();
        hideExposureControlWithDelay();
    }

    /**
     * False before init, whatever setEnabled was given.
     */
    public boolean enabled() {
        return enabled && inited;
    }

    /**
     * Before init only the flag is stored, and init applies it later. Disabling does not hide
     * controls that are already visible; it only detaches gestures and makes the callbacks and
     * show methods skip their work.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (inited) {
            updateOnTouchListener();
        }
    }

    public OnGestureListenerForCamera getGestureListener() {
        return gestureListener;
    }

    /**
     * Hides both controls, then resyncs them from the model. Called at the end of init and usable
     * whenever the model's limits or values need to be reloaded.
     */
    public void refresh() {
        initZoomView();
        initExposureView();
        statusOverlayController.refreshContent();
    }

    /**
     * Shows the control and starts its 2000 ms hide timer in one call.
     */
    public void showZoomControlForAWhile() {
        showZoomControl();
        hideZoomControlWithDelay();
    }

    /**
     * Same pairing for exposure: show, then the delayed fade.
     */
    public void showExposureControlForAWhile() {
        showExposureControl();
        hideExposureControlWithDelay();
    }
}
