/*
 * Shows and hides two kinds of popup over mainView. One is a one-shot tooltip, shown while its
 * preference flag is set and retired by its close button; the other is a smart tooltip, shown by
 * type when the preference store says it is time. Every show path first calls hideAll, so at most
 * one of the two popups is showing after any check. The arguments of the last show of each kind
 * are kept so that setOrientation can rebuild the popup. While a popup is up, a pager scroll
 * listener keeps the smart tooltip aligned and dismisses the tooltip, and the gallery smart
 * tooltip can bounce the pager on a timer.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import android.content.Context;
import android.support.v4.view.StoppableViewPager;
import android.view.View;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.widget.SlidableCameraButton;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;

public class TooltipControllerImpl implements TooltipController {

    static final LogObject LOG = new LogObject("njapp");

    /**
     * Wait in ms before checkCameraSmartTooltip re-checks the page and shows the popup.
     */
    static final int PAGING_DELAY = 100;
    /**
     * Length in ms of the window after a hide during which onBackPressed swallows the press.
     */
    static final int TOOLTIP_HIDE_DELAY = 300;

    /**
     * Frame period in ms of the pager bounce; it is also the time step that turns speed into
     * pixels per frame.
     */
    final static long ANIMATION_INTERVAL = 33;
    /**
     * Number of times the bounce returns to scroll 0 before it stops.
     */
    private static final int START_BOUNCE_COUNT = 5;
    private static final float DEFAULT_ACCEL = 1.0f;

    /**
     * Snapshot of a smart tooltip request, replayed on rotation and used to re-anchor the popup
     * horizontally.
     */
    static class SmartTooltipParam {
        SmartTooltipType smartTooltipType;
        View tooltipPosition;
        int yPopupBaseLocation;

        public SmartTooltipParam(SmartTooltipType smartTooltipType, View tooltipPosition, int yPopupBaseLocation) {
            this.smartTooltipType = smartTooltipType;
            this.tooltipPosition = tooltipPosition;
            this.yPopupBaseLocation = yPopupBaseLocation;
        }
    }

    /**
     * Snapshot of a one-shot tooltip request, replayed by updateTooltipOrientation when the
     * orientation changes.
     */
    static class TooltipParam {
        int tooltipId;
        View tooltipPosition;
        int iconResId;
        int stringResId;
        TooltipPopup.PickerType type;
        boolean showCloseBtn;
        int backgroundAlpha;
        int duration;

        public TooltipParam(int tooltipId, View tooltipPosition, int iconResId, int stringResId,
                TooltipPopup.PickerType type, boolean showCloseBtn, int backgroundAlpha, int duration) {
            this.tooltipId = tooltipId;
            this.tooltipPosition = tooltipPosition;
            this.iconResId = iconResId;
            this.stringResId = stringResId;
            this.type = type;
            this.showCloseBtn = showCloseBtn;
            this.backgroundAlpha = backgroundAlpha;
            this.duration = duration;
        }
    }

    private Context context;
    private View mainView;
    /**
     * Replaced for each shown tooltip; it closes over that tooltip's id, so the close button
     * clears the right flag.
     */
    OnClickCloseBtnListener onClickCloseBtnListener;
    TooltipPopup tooltipPopup;
    SmartTooltipPopup smartTooltipPopup;
    TooltipParam lastTooltipParam;
    SmartTooltipParam lastSmartTooltipParam;
    private StoppableViewPager pager;

    View.OnClickListener onClickHomeSmartTooltipListener;
    private SlidableCameraButton cameraButton;

    /**
     * Registered on the camera button by setCameraButton; it reacts to shot mode changes and to
     * button moves.
     */
    SlidableCameraButton.OnButtonStatusChangedListener onButtonStatusChangedListener = new SlidableCameraButton.OnButtonStatusChangedListener() {

        @Override
        public void onButtonStatusChanged() {
            if (cameraButton != null) {
                // A mode change shows the matching single or continuous tooltip over the button.
                // Any mode other than SingleShot also clears the continuous smart tooltip's
                // preference flag.
                final boolean singleShotModeFlag = ShotType.SingleShot.equals(cameraButton.getShotType());
                checkTooltip(singleShotModeFlag ? TooltipType.TOOLTIP_CAMERA_SINGLE : TooltipType.TOOLTIP_CAMERA_CONTINUOUS, cameraButton.getButton());
                if (!singleShotModeFlag) {
                    clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_CAMERA_CONTINUOUS);
                }
            }
        }

        @Override
        public void OnButtonPositionChanged() {
            if (cameraButton != null && smartTooltipPopup != null && lastSmartTooltipParam != null) {
                // Only the continuous smart tooltip is anchored to the camera button, so only it
                // follows the button; offset 0 applies no pager scroll correction.
                if (lastSmartTooltipParam.smartTooltipType.equals(SmartTooltipType.SMART_TOOLTIP_CAMERA_CONTINUOUS)
                        && smartTooltipPopup.isShowing()) {
                    smartTooltipPopup.updateXPopupLocation(lastSmartTooltipParam.tooltipPosition, 0);
                }
            }
        }
    };

    /**
     * Popups receive this through their constructor, so setOrientation rebuilds the shown ones to
     * apply a new value.
     */
    private int orientation = 0;

    public TooltipControllerImpl(Context context, View mainView) {
        this.context = context;
        this.mainView = mainView;
    }

    @Override
    public void setCameraButton(SlidableCameraButton cameraButton) {
        // The field is set before the listener is registered, because the listener reads
        // cameraButton and does nothing while it is null.
        this.cameraButton = cameraButton;
        cameraButton.setOnButtonStatusChangedListener(onButtonStatusChangedListener);
    }

    @Override
    public void setViewPager(StoppableViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void checkTooltip(final int tooltipId, final View tooltipPosition, final int iconResId, final int stringResId,
            final TooltipPopup.PickerType type, final boolean showCloseBtn, int backgroundAlpha, int duration) {
        // Stored before the flag check, so it is kept even when nothing ends up shown.
        lastTooltipParam = new TooltipParam(tooltipId, tooltipPosition, iconResId, stringResId, type, showCloseBtn,
                backgroundAlpha, duration);
        checkTooltip(lastTooltipParam);
    }

    @Override
    public void checkTooltip(TooltipType tooltipType, final View tooltipPosition) {
        checkTooltip(tooltipType.tooltipId, tooltipPosition,
                tooltipType.iconResId, tooltipType.stringResId,
                tooltipType.pickerType, tooltipType.showCloseBtn, tooltipType.backgroundAlpha, tooltipType.duration);
    }

    private void checkTooltip(final TooltipParam holder) {
        // Clears both popups, the pager listener and any bounce first. This runs even when the
        // flag is already cleared, so checking a seen tooltip still dismisses whatever was
        // showing.
        hideAll();

        if (TooltipPreferenceBoImpl.instance().getNeedToShowTooltipFlag(holder.tooltipId)) {
            onClickCloseBtnListener = new OnClickCloseBtnListener() {

                @Override
                public void onClickCloseBtn() {
                    TooltipPreferenceBoImpl.instance().clearNeedToShowTooltipFlag(holder.tooltipId);
                }
            };

            // A fresh popup is created for each show and takes the current orientation.
            tooltipPopup = new TooltipPopup(context, mainView, orientation);
            tooltipPopup.setOnClickCloseBtnListener(onClickCloseBtnListener);

            tooltipPopup.show(holder.tooltipPosition, holder.iconResId, holder.stringResId, holder.type,
                    holder.showCloseBtn, holder.backgroundAlpha, holder.duration);

            // Re-attached because hideAll has just detached the pager listener.
            bindPager();
        }
    }

    @Override
    public void hideAll() {
        hideTooltip();
        hideSmartTooltip();
    }

    private void hideTooltip() {
        tryToHidePopup(tooltipPopup);
    }

    private void hideSmartTooltip() {
        // The pager listener is shared with the one-shot tooltip, so detaching it here also ends
        // the scroll-driven dismissal of that tooltip; hideAll relies on this before each new
        // show.
        cancelPagerBounceAnimation();
        unbindPager();

        tryToHidePopup(smartTooltipPopup);
    }

    public boolean tryToHidePopup() {
        // Short-circuits: it hides the one-shot tooltip if that is showing, and only otherwise the
        // smart one, so one call hides at most one popup and reports whether it did.
        return tryToHidePopup(tooltipPopup) || tryToHidePopup(smartTooltipPopup);
    }

    private boolean tryToHidePopup(HidablePopup popup) {
        if (popup != null && popup.isShowing()) {
            // Set before hide and cleared TOOLTIP_HIDE_DELAY ms later, marking the window while
            // the popup goes away.
            hiding = true;
            popup.hide();
            mainView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    hiding = false;
                }
            }, TOOLTIP_HIDE_DELAY);
            return true;
        }
        return false;
    }

    /**
     * True for TOOLTIP_HIDE_DELAY ms after a popup was hidden; it lets onBackPressed absorb a back
     * press in that window.
     */
    boolean hiding = false;

    @Override
    public boolean onBackPressed() {
        // A back press during the hide window is consumed and ends the window early. Otherwise a
        // press is consumed only if a popup was actually hidden. For example, a first press closes
        // the tooltip, a quick second press is swallowed, and a third goes to the caller when
        // nothing else is showing.
        if (hiding) {
            hiding = false;
        } else if (!tryToHidePopup()) {
            return false;
        }
        return true;
    }

    void updateTooltipOrientation() {
        // Only a tooltip that is still showing is rebuilt. checkTooltip re-reads the preference
        // flag, so a tooltip whose flag was cleared in the meantime is not shown again.
        if (lastTooltipParam != null && tooltipPopup != null && tooltipPopup.isShowing()) {
            checkTooltip(lastTooltipParam);
        }
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // Stored first, because the rebuilt popups read it at construction.
        this.orientation = orientation;
        updateTooltipOrientation();
        updateSmartTooltipOrientation();
    }

    private void updateSmartTooltipOrientation() {
        // lastSmartTooltipParam becomes non-null only in checkSmartTooltip, which then creates
        // smartTooltipPopup, so the popup needs no null check here.
        if (lastSmartTooltipParam != null && smartTooltipPopup.isShowing()) {
            checkSmartTooltip(lastSmartTooltipParam);
            // The pager scroll offset is applied in a posted runnable, after the rebuilt popup has
            // been shown in this message.
            mainView.post(new Runnable() {

                @Override
                public void run() {
                    updateSmartTooltipPosition();
                }
            });
        }
    }

    @Override
    public void checkSmartTooltip(SmartTooltipType smartTooltipType, final View tooltipPosition,
            int yPopupBaseLocation) {
        // Kept for rotation and for re-anchoring on pager scroll and on camera button moves.
        lastSmartTooltipParam = new SmartTooltipParam(smartTooltipType, tooltipPosition, yPopupBaseLocation);
        checkSmartTooltip(lastSmartTooltipParam);
    }

    /**
     * This overload does not store its argument in lastSmartTooltipParam, so a popup shown
     * directly through it is rebuilt on rotation from whatever was last stored.
     */
    public void checkSmartTooltip(SmartTooltipParam smartTooltipParam) {
        hideAll();

        // Unlike the one-shot tooltip, no preference is consulted here; callers decide whether it
        // is time.
        smartTooltipPopup = new SmartTooltipPopup(context, mainView, smartTooltipParam.smartTooltipType.pickerType,
                orientation);
        // Captured so the body click acts on this popup's type, not on whatever
        // lastSmartTooltipParam holds later.
        final SmartTooltipType type = smartTooltipParam.smartTooltipType;

        smartTooltipPopup.setOnClickBodyListener(new SmartTooltipPopup.OnClickBodyListener() {

            @Override
            public void onClickBody() {
                LOG.info("=== onClickBody ===");
                // Clicking the body bounces the camera button or the pager; for the home type it
                // calls the registered listener with a null view, and other types do nothing.
                switch (type) {
                    case SMART_TOOLTIP_CAMERA_CONTINUOUS:
                        cameraButton.startBounceAnimation();
                        break;
                    case SMART_TOOLTIP_SLIDE_GALLERY:
                        startPagerBounceAnimation();
                        break;
                    case SMART_TOOLTIP_HOME:
                        if (onClickHomeSmartTooltipListener != null) {
                            onClickHomeSmartTooltipListener.onClick(null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        smartTooltipPopup.show(smartTooltipParam.tooltipPosition, smartTooltipParam.yPopupBaseLocation,
                type.iconResId,
                type.stringResId);

        // Attached so that pager scrolling moves this popup with the page.
        bindPager();
    }

    /**
     * The pager takes one scroll listener through this setter, so this replaces any earlier one.
     * Each scroll then hides the one-shot tooltip and shifts the smart one.
     */
    private void bindPager() {
        if (pager != null) {
            pager.setOnPagerScrollChangedListener(new StoppableViewPager.OnPagerScrollChangedListener() {

                @Override
                public void onScrollChanged() {
                    updateToolTipPosition();
                }
            });
        }
    }

    private void unbindPager() {
        if (pager != null) {
            pager.setOnPagerScrollChangedListener(null);
        }
    }

    private void updateToolTipPosition() {
        // The one-shot tooltip is not moved; it is dismissed on the first scroll.
        tryToHidePopup(tooltipPopup);
        updateSmartTooltipPosition();
    }

    private void updateSmartTooltipPosition() {
        // The offset is the negated scroll; for example, with scrollX 300 the popup gets offset
        // -300 from its anchor view.
        if (lastSmartTooltipParam != null && smartTooltipPopup.isShowing()) {
            int offset = 0;
            if (pager != null) {
                offset = -pager.getScrollX();
            }
            smartTooltipPopup.updateXPopupLocation(lastSmartTooltipParam.tooltipPosition, offset);
        }
    }

    /**
     * Shared timer step: posting and removing the same instance lets cancelPagerBounceAnimation
     * stop a running bounce.
     */
    Runnable runnableForBounce = new Runnable() {

        @Override
        public void run() {
            onAnimationTimer();
        }
    };

    /**
     * Bounce state: returns left to go, current peak in px, and speed and accel in px per ms, with
     * accel added each frame.
     */
    int remainedBounceCount = START_BOUNCE_COUNT;
    private int leftMaxForAnimation;
    private float accel = DEFAULT_ACCEL;
    private float speed = 0f;

    public void startPagerBounceAnimation() {
        // Cancelled first so two timers never run at once. The scroll restarts from 0 with a
        // quarter of the client width as the first peak; for example, 800 px gives 200.
        cancelPagerBounceAnimation();

        remainedBounceCount = START_BOUNCE_COUNT;
        leftMaxForAnimation = pager.getClientWidth() / 4;
        accel = DEFAULT_ACCEL;
        pager.scrollTo(0, 0);
        pager.postDelayed(runnableForBounce, ANIMATION_INTERVAL);

    }

    private void cancelPagerBounceAnimation() {
        if (pager != null) {
            pager.removeCallbacks(runnableForBounce);
        }
    }

    // bounces the pager with a halving amplitude until the bounce count runs out
    void onAnimationTimer() {
        // With a 200 px peak the scroll goes 33, 99, 198, then clamps at 200 and accel turns
        // negative. Speed falls back through zero and the scroll runs down until it clamps at 0,
        // where speed resets, the count drops and the peak halves to 100, then 50, 25 and 12.
        int left = pager.getScrollX();
        speed += accel;
        int move = (int) (speed * ANIMATION_INTERVAL);
        // Clamped to the range 0 to peak, so any overshoot lands exactly on a bound, which the
        // equality tests below rely on.
        int leftNew = Math.max(0, Math.min(left + move, leftMaxForAnimation));

        pager.scrollTo(leftNew, 0);

        if (leftNew == leftMaxForAnimation) {
            // The peak can be hit for several frames while speed is still positive; each hit just
            // keeps accel negative.
            accel = -DEFAULT_ACCEL;
        } else if (leftNew == 0) {
            speed = 0f;
            --remainedBounceCount;
            accel = DEFAULT_ACCEL;
            leftMaxForAnimation /= 2;

            // Returning without reposting ends the animation and leaves the pager at scroll 0.
            if (remainedBounceCount <= 0) {
                return;
            }
        }

        pager.postDelayed(runnableForBounce, ANIMATION_INTERVAL);
    }

    boolean isCameraPage() {
        // Without a pager it counts as the camera page; otherwise only page index 0 does.
        return pager == null || pager.getCurrentItem() == 0;
    }

    private boolean isSmartTooltipShowing() {
        return smartTooltipPopup == null ? false : smartTooltipPopup.isShowing();
    }

    @Override
    public void checkCameraSmartTooltip() {
        // Checked now and again inside the delayed runnable, because the page or the popup state
        // may change during PAGING_DELAY.
        if (cameraButton != null && isCameraPage() && !isSmartTooltipShowing()) {
            SmartTooltipType type = SmartTooltipType.SMART_TOOLTIP_CAMERA_CONTINUOUS;
            if (TooltipPreferenceBoImpl.instance().isTimeToShowSmartTooltip(type.tooltipId, type.baseThresholdCount,
                    type.countOffset)) {
                cameraButton.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isCameraPage() && !isSmartTooltipShowing()) {
                            int[] xyLocation = new int[2];
                            // The button's window y becomes the popup's vertical base.
                            cameraButton.getLocationInWindow(xyLocation);
                            checkSmartTooltip(SmartTooltipType.SMART_TOOLTIP_CAMERA_CONTINUOUS,
                                    cameraButton.getButton(), xyLocation[1]);
                        }
                    }
                }, PAGING_DELAY);
            }
        }
    }

    @Override
    public boolean checkGallerySmartToooltip() {
        // Without a pager there is no anchor, so false is returned and no preference is updated.
        return pager == null ? false : checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_SLIDE_GALLERY,
                pager);
    }

    @Override
    public void checkStampBrushSmartTooltip(View brushMenu) {
        final int smartTooltipId = SmartTooltipType.SMART_TOOLTIP_STAMP_BRUSH.tooltipId;
        // With default false, the brush hint shows only if its flag was set elsewhere. The flag is
        // cleared right after showing, so the hint appears once per set.
        if (TooltipPreferenceBoImpl.instance().getNeedToShowSmartTooltipFlag(smartTooltipId, false)) {
            LOG.info("=== ok time to show SMART_TOOLTIP_STAMP_BRUSH ===");
            checkSmartTooltip(SmartTooltipType.SMART_TOOLTIP_STAMP_BRUSH, brushMenu, 0);
            TooltipPreferenceBoImpl.instance().setNeedToShowSmartTooltipFlag(smartTooltipId, false);
        }
    }

    @Override
    public boolean checkGenericSmartTooltip(SmartTooltipType smartTooltipType, View tooltipPosition) {
        boolean shown = false;
        final int tooltipId = smartTooltipType.tooltipId;
        // Updated before the query, so isTimeToShowSmartTooltip sees this call's own update. The
        // method returns true exactly when the popup was shown.
        TooltipPreferenceBoImpl.instance().updateTimeToShowSmartTooltip(tooltipId);
        if (TooltipPreferenceBoImpl.instance().isTimeToShowSmartTooltip(tooltipId, smartTooltipType.baseThresholdCount,
                smartTooltipType.countOffset)) {
            checkSmartTooltip(smartTooltipType, tooltipPosition, 0);
            shown = true;
        }
        return shown;
    }

    @Override
    public void clearNeedToShowSmartTooltipFlag(SmartTooltipType type) {
        TooltipPreferenceBoImpl.instance().clearNeedToShowSmartTooltipFlag(type.tooltipId);
    }

    @Override
    public void checkHomeBtnSmartTooltip(View homeBtn) {
        final SmartTooltipType smartTooltipType = SmartTooltipType.SMART_TOOLTIP_HOME;
        final int smartTooltipId = SmartTooltipType.SMART_TOOLTIP_HOME.tooltipId;
        // Default true: the home hint is wanted until its flag is cleared. With a checked count of
        // zero it is shown at once after one update; later calls go through the threshold check in
        // checkGenericSmartTooltip.
        if (TooltipPreferenceBoImpl.instance().getNeedToShowSmartTooltipFlag(smartTooltipId, true)) {
            if (TooltipPreferenceBoImpl.instance().getCheckedSmartTooltipCount(smartTooltipId) == 0) {
                TooltipPreferenceBoImpl.instance().updateTimeToShowSmartTooltip(smartTooltipId);
                checkSmartTooltip(smartTooltipType, homeBtn, 0);
            } else {
                checkGenericSmartTooltip(SmartTooltipType.SMART_TOOLTIP_HOME, homeBtn);
            }
        }
    }

    @Override
    public void setOnClickHomeSmartTooltipListener(View.OnClickListener listener) {
        onClickHomeSmartTooltipListener = listener;
    }

}
