/*
 * Shows small status buttons for a non-default zoom, exposure, live filter or mute setting, and
 * each button opens the matching control. The layout is inflated from a view stub only when at
 * least one of these settings is non-default, so the default state never inflates it.
 * refreshContent updates labels and visibility, and hides the whole layout when the status
 * preference is off or the live model is in detail mode. Between beginTouch and endTouch, zoom and
 * exposure buttons are not hidden; hiding waits until the touch ends. setOverlayControlView must
 * be called before the zoom or exposure button is clicked.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.activity.attribute.AbleToShowMoreSelectionView;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.live.controller.LiveFilterActivatable;
import jp.quatenex.pick.android.camera.live.model.LiveFilterType;
import jp.quatenex.pick.android.camera.live.model.OnLiveDetailChangedListener;
import jp.quatenex.pick.android.camera.live.model.ReadableLiveModel;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.camera.shooting.view.OverlayControlView;
import jp.quatenex.pick.camera.R;

public class StatusOverlayControllerImpl implements StatusOverlayController, OnLiveDetailChangedListener {
    static final LogObject LOG = new LogObject("njapp");

    /**
     * Null until initLazily inflates the stub; every user checks initLazily first.
     */
    Button statusZoomBtn, statusExposureBtn, statusFilterBtn, statusMuteBtn;

    View cameraStatusLayout;

    private boolean inited;
    /**
     * Set by beginTouch and cleared by endTouch.
     */
    boolean touchStarted = false;

    private OverlayControlView overlayControlView;

    private final ViewFindableById viewFindableById;

    final ReadableCamera cameraModel;

    private ReadableLiveModel liveModel;

    private LiveFilterActivatable liveFilterActivatable;

    private AbleToShowMoreSelectionView ableToShowEtcSelectionView;

    public StatusOverlayControllerImpl(ViewFindableById viewFindableById, ReadableCamera cameraModel,
            ReadableLiveModel liveModel, LiveFilterActivatable liveFilterActivatable,
            AbleToShowMoreSelectionView ableToShowEtcSelectionView) {
        this.viewFindableById = viewFindableById;
        this.cameraModel = cameraModel;
        this.liveModel = liveModel;
        this.liveFilterActivatable = liveFilterActivatable;
        this.ableToShowEtcSelectionView = ableToShowEtcSelectionView;
    }

    public void setOverlayControlView(OverlayControlView overlayControlView) {
        this.overlayControlView = overlayControlView;
    }

    /**
     * True if any one of the four settings differs from its default.
     */
    private boolean needToShowOverlay() {
        boolean ret = false;

        ret |= cameraModel.getZoom() != 0;
        ret |= cameraModel.getExposure() != 0;
        ret |= !liveModel.getLiveFilterType().equals(LiveFilterType.ORIGINAL);
        ret |= CameraPreferenceAsyncImpl.instance().getCameraSoundMuteFlag();

        return ret;
    }

    /**
     * The inited flag keeps the stub from being inflated twice, which a ViewStub does not allow. A
     * false return means the views do not exist, and callers must stop.
     */
    private boolean initLazily() {
        if (inited) {
            return true;
        }

        if (!needToShowOverlay()) {
            return false;
        }

        HandyProfiler profiler = new HandyProfiler(LOG);

        ViewStub stub = (ViewStub) viewFindableById.findViewById(R.id.status_overlay_stub);
        View inflated = stub.inflate();

        cameraStatusLayout = inflated.findViewById(R.id.camera_status_layout);

        statusZoomBtn = (Button) cameraStatusLayout.findViewById(R.id.status_zoom_btn);
        statusExposureBtn = (Button) cameraStatusLayout.findViewById(R.id.status_exposure_btn);
        statusFilterBtn = (Button) cameraStatusLayout.findViewById(R.id.status_filter_btn);
        statusMuteBtn = (Button) cameraStatusLayout.findViewById(R.id.status_mute_btn);

        statusZoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickZoomBtn();
            }
        });

        statusExposureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickExposureBtn();
            }
        });
        statusFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFilterBtn();
            }
        });
        statusMuteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMuteBtn();
            }
        });

        // All buttons start hidden, then those with non-default values are shown.
        statusZoomBtn.setVisibility(View.GONE);
        statusExposureBtn.setVisibility(View.GONE);
        statusFilterBtn.setVisibility(View.GONE);
        statusMuteBtn.setVisibility(View.GONE);

        showBtnsIfUsable();

        inited = true;

        if (AppConfig.isDebug()) {
            profiler.tockWithInfo("=== StatusOverlayControllerImpl.initLazily ===");
        }

        return true;
    }

    protected void onClickMuteBtn() {
        ableToShowEtcSelectionView.showMoreSelectionView();
    }

    protected void onClickFilterBtn() {
        liveFilterActivatable.activateLiveFilter();
    }

    protected void onClickExposureBtn() {
        overlayControlView.showExposureControlForAWhile();
    }

    protected void onClickZoomBtn() {
        overlayControlView.showZoomControlForAWhile();
    }

    /**
     * Only zoom and exposure are hidden here; showBtnsIfUsable sets filter and mute both ways.
     * While a touch is in progress nothing is hidden, so a value passing through zero mid-gesture
     * keeps its button.
     */
    private void hideBtnsIfUseless() {
        if (touchStarted) {
            return;
        }

        if (!initLazily()) {
            return;
        }

        if (cameraModel.getZoom() == 0 && statusZoomBtn.getVisibility() == View.VISIBLE) {
            hideBtn(statusZoomBtn);
        }

        if (cameraModel.getExposure() == 0 && statusExposureBtn.getVisibility() == View.VISIBLE) {
            hideBtn(statusExposureBtn);
        }
    }

    @Override
    public void refreshContent() {
        if (!initLazily()) {
            return;
        }

        if (CameraPreferenceAsyncImpl.instance().getShowCameraStatusFlag() && !liveModel.isDetailModeFlag()) {
            cameraStatusLayout.setVisibility(View.VISIBLE);

            statusZoomBtn.setText(cameraModel.getZoomString());
            statusExposureBtn.setText(cameraModel.getExposureString());
            statusFilterBtn.setText(liveModel.getLiveFilterType().filterNameResId);

            // Showing runs before hiding, so a button becomes visible whenever its value is
            // non-zero and hides only when the value is zero and no touch is in progress.
            showBtnsIfUsable();
            hideBtnsIfUseless();
        } else {
            cameraStatusLayout.setVisibility(View.GONE);
        }
    }

    void showBtn(Button btn) {
        btn.setVisibility(View.VISIBLE);
    }

    void hideBtn(Button btn) {
        btn.setVisibility(View.GONE);
    }

    /**
     * Zoom and exposure buttons are only ever shown here, never hidden.
     */
    private void showBtnsIfUsable() {
        if (cameraModel.getZoom() != 0) {
            showBtn(statusZoomBtn);
        }

        if (cameraModel.getExposure() != 0) {
            showBtn(statusExposureBtn);
        }

        statusFilterBtn.setVisibility(liveModel.getLiveFilterType().equals(LiveFilterType.ORIGINAL) ? View.GONE
                : View.VISIBLE);
        statusMuteBtn.setVisibility(CameraPreferenceAsyncImpl.instance().getCameraSoundMuteFlag() ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void beginTouch() {
        touchStarted = true;
    }

    @Override
    public void endTouch() {
        touchStarted = false;
        // Hides buttons held back during the touch now that it is over.
        hideBtnsIfUseless();
    }

    @Override
    public void onLiveDetailChanged() {
        // Refreshes the overlay when the live detail changes, so it is hidden while detail mode is
        // on.
        refreshContent();
    }

}
