/*
 * Drives the live button and its popup of mode buttons, keeping the LiveModel mode, the button
 * icons and the DecoController in step. Turning a mode on goes through activateLiveMode, which
 * first asks the decoration controller to activate and then stores the mode with setLiveMode.
 * Turning a mode off only calls decoController.deactivate, and the mode returns to OFF through
 * onDeactivated. The popup is inflated from a ViewStub the first time it is needed, so methods
 * that touch its views first call initLazily or check isInitedLazily.
 */
package jp.quatenex.pick.android.camera.live.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.AnimatingAwareHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.common.helper.TouchDelegateHelper;
import jp.quatenex.pick.android.camera.live.model.LiveMode;
import jp.quatenex.pick.android.camera.live.model.LiveModel;
import jp.quatenex.pick.android.camera.live.model.OnLiveModeChangedListener;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;
import jp.quatenex.pick.android.camera.shooting.helper.RotatableHelper;
import jp.quatenex.pick.android.camera.shooting.model.CameraResource;
import jp.quatenex.pick.android.camera.shooting.view.CameraControlView;
import jp.quatenex.pick.android.common.widget.Rotatable;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * 라이브 모듈을 제어한다.
 */
public class LiveControllerImpl implements LiveController, ViewFindableById {

    /**
     * Area code for the stat events sent when the popup is toggled and when its buttons are
     * clicked.
     */
    public static final String AREA_CODE = "cmr_lvm";
    @SuppressWarnings("deprecation")
    public static final LogObject LOG = new LogObject("njapp");
    private RotatableImageButton liveBtn;
    /**
     * Stays null until initLazily runs, and isInitedLazily treats a non-null value as the
     * lazy-init flag.
     */
    View liveSelectionView;
    /**
     * Empty until initLazily adds one button per LiveMode, including OFF, whose button is shown
     * only while something is decorated.
     */
    HashMap<LiveMode, RotatableImageButton> liveButtonMap = new HashMap<LiveMode, RotatableImageButton>();
    /**
     * Bundle key under which onSaveState stores the ordinal of the current mode.
     */
    static final String LIVE_MODE_STATE = "liveMode";

    /**
     * Shared by all instances and set only by setContext; getLiveBtnDrawable reads resources from
     * it, so it must be set before any icon update.
     */
    static Context context;

    private final Activity owner;

    private CameraResource cameraResource;

    private OnLiveModeChangedListener onLiveModeChangedListener;
    private LiveModel model;
    private ViewFindableById viewFindableById;
    private NStatModeAware nStatModeAware;
    private DecoController decoController;
    private CameraLayoutComposer composer;
    private CameraControlView cameraControlView;
    /**
     * Holds the last orientation received and starts at 0; initLazily applies it to buttons that
     * are inflated after a rotation.
     */
    private int orientation;

    public LiveControllerImpl(ViewFindableById viewFindableById, CameraControlView cameraControlView, CameraLayoutComposer composer,
            DecoController decoController, CameraResource cameraResource, Activity owner, LiveModel liveModel, NStatModeAware nStatModeAware) {
        this.viewFindableById = viewFindableById;
        this.cameraControlView = cameraControlView;
        this.composer = composer;
        this.decoController = decoController;
        this.cameraResource = cameraResource;
        this.owner = owner;
        this.model = liveModel;
        this.nStatModeAware = nStatModeAware;

        // The live button is resolved at construction, so setEnabled and updateOrientation can use
        // it before the popup exists.
        init();
    }

    boolean isInitedLazily() {
        return liveSelectionView != null;
    }

    private void init() {
        liveBtn = (RotatableImageButton) findViewById(R.id.live_btn);
        TouchDelegateHelper.extendClickRect(liveBtn);

        liveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickLiveBtn(v);
            }
        });
    }

    /**
     * 라이브 버튼 목록은 필요할때만 초기화한다.
     */
    private void initLazily() {
        // Inflating a ViewStub removes it from its parent, so this guard keeps the inflation to
        // the first call.
        if (!isInitedLazily()) {
            HandyProfiler profiler = new HandyProfiler(LOG);
            ViewStub liveBtnStub = (ViewStub) findViewById(R.id.live_popup_stub);
            View includeView = liveBtnStub.inflate();

            liveSelectionView = includeView.findViewById(R.id.live_select_layout);
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickLiveListBtn(v);
                }
            };
            // Each LiveMode needs a button with its resId inside live_select_layout, because a
            // missing view would fail at setOnClickListener.
            for (LiveMode liveMode : LiveMode.values()) {
                RotatableImageButton button = (RotatableImageButton) liveSelectionView.findViewById(liveMode.resId);
                button.setOnClickListener(listener);
                liveButtonMap.put(liveMode, button);
            }

            // Freshly inflated buttons would otherwise show the default orientation, so the stored
            // one is applied without animation.
            if (orientation != 0) {
                updateOrientation(false);
            }

            if (AppConfig.isDebug()) {
                profiler.tockWithInfo("=== LiveControllerImpl.initLazily ===");
            }
        }
    }

    private void onClickLiveBtn(View v) {
        if (AnimatingAwareHelper.isAnimating()) {
            return;
        }

        LiveMode currentLiveMode = getLiveMode();
        // With OFF the button opens or closes the popup; with any other mode it acts as an off
        // switch that logs that mode's off item code and deactivates with animation.
        switch (currentLiveMode) {
            case OFF:
                toggleSelectionView();
                break;
            default:
                sendEvent(currentLiveMode.nStatAreaCode, currentLiveMode.nStatLiveOffItemCode);
                deactivateLiveMode(true);
                break;
        }
    }

    private void sendEvent(String areaCode, String itemCode) {
        NStatHelper.sendEvent(nStatModeAware.getNStatMode(), areaCode, itemCode);
    }

    void setLiveMode(LiveMode liveMode) {
        // Setting the same mode again does nothing, so listeners are not told twice; initLazily
        // runs first so the button map exists for the icon refresh.
        if (!getLiveMode().equals(liveMode)) {
            initLazily();
            hideLiveSelectionViewIfVisible(false);
            model.setLiveMode(liveMode);

            updateLiveButtonsByStatus();
            // Reset is allowed exactly when model.isLiveMode() is false, read after the new mode
            // has been stored.
            cameraResource.setAbleToReset(!model.isLiveMode());

            if (onLiveModeChangedListener != null) {
                onLiveModeChangedListener.onLiveModeChanged(liveMode);
            }
        }
    }

    LiveMode getLiveMode() {
        return model.getLiveMode();
    }

    public void deactivateLiveMode(boolean animated) {
        decoController.deactivate(animated);
    }

    public void deactivateLiveModeIfLiveMode() {
        if (model.isLiveMode()) {
            deactivateLiveMode(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The or short-circuits, so when the popup was open it alone consumes the press and the
        // decoration controller is not asked.
        return hideLiveSelectionViewIfVisible(true) || decoController.onBackPressed();
    }

    public void onOrientationChanged(int newOrientation) {
        this.orientation = newOrientation;
        updateOrientation(true);
    }

    /**
     * Before lazy init the map is empty, so only liveBtn rotates, but the decoration controller is
     * always told the orientation.
     */
    private void updateOrientation(boolean animation) {
        ArrayList<Rotatable> rotatableList = new ArrayList<Rotatable>();
        Rotatable[] rotatables = {liveBtn};
        rotatableList.addAll(Arrays.asList(rotatables));
        rotatableList.addAll(liveButtonMap.values());
        RotatableHelper.setOrientation(rotatableList, orientation, animation);

        decoController.onOrientationChanged(orientation);
    }

    @Override
    public View findViewById(int id) {
        return viewFindableById.findViewById(id);
    }

    public void onClickLiveListBtn(View v) {
        if (AnimatingAwareHelper.isAnimating()) {
            return;
        }

        // The popup is hidden before dispatching, so a click from a view matching none of the four
        // ids below only closes it.
        hideLiveSelectionViewIfVisible(false);
        if (v.getId() == R.id.live_reset_btn) {
            sendEvent(AREA_CODE, "clearall");
            onClickLiveResetBtn(v);
        } else if (v.getId() == R.id.live_stamp_btn) {
            sendEvent(AREA_CODE, "stamp");
            onClickLiveStampBtn(v);
        } else if (v.getId() == R.id.live_frame_btn) {
            sendEvent(AREA_CODE, "frame");
            onClickLiveFrameBtn(v);
        } else if (v.getId() == R.id.live_filter_btn) {
            sendEvent(AREA_CODE, "filter");
            onClickLiveFilterBtn(v);
        }
    }

    private void onClickLiveResetBtn(View v) {
        // A null runnable means the alert only resets, and nothing else runs afterwards.
        showResetAlertAndRunRunnableIfOk(null);
    }

    /**
     * Does nothing when undecorated; otherwise it clears the decorations, deactivates without
     * animation and then refreshes the icons.
     */
    public void reset() {
        if (decoController.isDecorated()) {
            decoController.resetAllDecoration();
            deactivateLiveMode(false);
            updateLiveButtonsByStatus();
        }
    }

    private void onClickLiveFilterBtn(View v) {
        activateLiveMode(LiveMode.FILTER);
    }

    private void onClickLiveFrameBtn(View v) {
        activateLiveMode(LiveMode.FRAME);
    }

    private void onClickLiveStampBtn(View v) {
        activateLiveStamp();
    }

    public void hideLiveSelectionView() {
        hideLiveSelectionViewIfVisible(false);
    }

    /**
     * 카메라의 Selection View를 고려하여 모두 집어 넣은 후 현재 View만 보여준다.
     */
    private void toggleSelectionView() {
        initLazily();
        composer.adjustSelectionViewMargin(liveSelectionView, liveBtn, false);

        // The popup's own visibility is put back after hideAllSelectionView, so showFlag still
        // reflects whether it was open before the click; for example, VISIBLE before gives a
        // showFlag of false, so the popup fades out.
        final int currentVisibilty = liveSelectionView.getVisibility();
        cameraControlView.hideAllSelectionView();
        liveSelectionView.setVisibility(currentVisibilty);
        boolean showFlag = (liveSelectionView.getVisibility() != View.VISIBLE);

        sendEvent(AREA_CODE, showFlag ? "on" : "off");
        
        // Icons are refreshed before the popup appears so they match the current decorations.
        updateLiveButtonsByStatus();

        AlphaAnimationHelper.show(liveSelectionView, showFlag, true);
        liveBtn.setSelected(showFlag);

    }

    /**
     * Before lazy init this is a no-op, so liveBtn keeps its layout drawable until the popup is
     * first built.
     */
    public void updateLiveButtonsByStatus() {
        if (isInitedLazily()) {
            boolean decorated = updateLiveButtonMap();
            liveBtn.setSelected(model.isLiveMode());
            liveBtn.setImageDrawable(getLiveBtnDrawable(decorated));
        }
    }

    /**
     * For example, if only STAMP is decorated, the count is 1, the OFF button becomes visible and
     * the method returns true; with no decoration, OFF is hidden with GONE.
     */
    private boolean updateLiveButtonMap() {
        int decoratedCnt = 0;
        for (LiveMode liveMode : LiveMode.values()) {
            RotatableImageButton button = liveButtonMap.get(liveMode);
            button.setImageResource(liveMode.getResourceId(decoController.isDecorated(liveMode)));
            if (decoController.isDecorated(liveMode)) {
                decoratedCnt++;
            }
        }
        boolean decorated = (decoratedCnt > 0);
        liveButtonMap.get(LiveMode.OFF).setVisibility(decorated ? View.VISIBLE : View.GONE);
        return decorated;
    }

    /**
     * StateListDrawable uses the first state that matches, so disabled wins over pressed, pressed
     * wins over selected, and the empty state set is the fallback. The selected icon is the
     * current mode's liveBtnResId.
     */
    public StateListDrawable getLiveBtnDrawable(boolean decorated) {
        final Resources res = context.getResources();

        StateListDrawable states = new StateListDrawable();

        states.addState(new int[] { -android.R.attr.state_enabled }, res.getDrawable(R.drawable.camera_take_btn_deco_disable));

        states.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(R.drawable.camera_take_btn_deco_pressed));

        states.addState(new int[] { android.R.attr.state_selected }, res.getDrawable(getLiveMode().liveBtnResId));

        states.addState(new int[] {}, res.getDrawable(decorated ? R.drawable.camera_take_btn_deco_on : R.drawable.camera_take_btn_deco_normal));

        return states;
    }

    /**
     * Returns true only when the popup was visible and has been hidden, which lets onBackPressed
     * consume the press.
     */
    private boolean hideLiveSelectionViewIfVisible(boolean animationFlag) {
        boolean visible = false;
        if (isInitedLazily() && liveSelectionView.getVisibility() == View.VISIBLE) {
            updateLiveButtonsByStatus();
            AlphaAnimationHelper.show(liveSelectionView, false, animationFlag);
            visible = true;
        }
        return visible;
    }

    @Override
    public void setEnabled(boolean enabled) {
        liveBtn.setEnabled(enabled);
        updateLiveButtonsByStatus();
    }

    @Override
    public void activateLiveStamp() {
        activateLiveMode(LiveMode.STAMP);
    }

    private void activateLiveMode(LiveMode liveMode) {
        // Ignored while an animation runs or when the mode is already active;
        // decoController.activate runs before setLiveMode updates the model and notifies the
        // listener.
        if (!AnimatingAwareHelper.isAnimating() && !getLiveMode().equals(liveMode)) {
            decoController.activate(liveMode);
            setLiveMode(liveMode);
        }
    }

    public static void setContext(Context context) {
        LiveControllerImpl.context = context;
    }

    @Override
    public void onDeactivated() {
        setLiveMode(LiveMode.OFF);
    }

    public void onRestoreState(Bundle savedState) {
        if (savedState != null) {
            // The mode comes back from the ordinal written by onSaveState, so the LiveMode order
            // must stay the same between save and restore. Because activateLiveMode applies its
            // animation and same-mode checks, the mode switch can be skipped, yet the decoration
            // state below is restored either way.
            int liveModeInt = savedState.getInt(LIVE_MODE_STATE);
            LiveMode mode = LiveMode.values()[liveModeInt];
            activateLiveMode(mode);
            decoController.onRestoreState(savedState);
        }
    }

    public void onSaveState(Bundle outState) {
        outState.putInt(LIVE_MODE_STATE, getLiveMode().ordinal());
        decoController.onSaveState(outState);
    }

    public void onPageChanged(boolean isCameraPage) {
        decoController.onPageChanged(isCameraPage);
    }

    @Override
    public void resetIfReserved() {
        if (cameraResource.isLiveResetReserved()) {
            reset();
        }
        // The reservation is cleared whether or not a reset actually ran.
        cameraResource.setLiveResetReserved(false);
    }

    @Override
    public void showResetAlertAndRunRunnableIfOk(final Runnable runnableIfResetOk) {
        // With nothing decorated the runnable runs at once without a dialog. Otherwise only the
        // positive button resets and then runs the runnable, while cancel does neither.
        if (!decoController.isDecorated()) {
            if (runnableIfResetOk != null) {
                runnableIfResetOk.run();
            }
        } else {
            CustomAlertDialog.show(owner, R.string.alert_reset_all, R.string.alert_alert_reset_all_positive, R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        LiveControllerImpl.this.reset();
                        if (runnableIfResetOk != null) {
                            runnableIfResetOk.run();
                        }
                    }
                }
            }, null);
        }
    }

    @Override
    public void activateLiveFilter() {
        activateLiveMode(LiveMode.FILTER);
        // The scroll position is updated even when FILTER was already active and the activation
        // was skipped.
        decoController.updateLiveFilterListViewScrollPosition();
    }
}
