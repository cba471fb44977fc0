/*
 * Builds the camera screen's menu buttons. refresh decides which menu types apply to the current
 * camera and assigns them, in queue order, to the fixed top-bar buttons. MorePopupBuilder shares
 * the same type-to-view map and queue, so it receives whatever types the top buttons did not take.
 * After the build, refresh looks up the view for each type in the map and caches it in a field.
 * The update methods then restyle each view: a Button gets text, text color and a top compound
 * drawable, and an ImageButton gets only an image. Until refresh runs, the cached fields are null,
 * so the update methods do nothing and the getters return null.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.shooting.model.CameraModelImpl;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;
import jp.quatenex.pick.android.camera.shooting.view.TopOnClickListener;
import jp.quatenex.pick.android.common.widget.RotatableButton;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.camera.R;

public class TopBtnBuilderImpl implements TopBtnBuilder {
    /**
     * Holds a menu type together with the top image button that shows it; the constructor sets
     * only the type.
     */
    public static class TopMenuItem {
        public TopBtnBuilder.MenuType menuType;
        public RotatableImageButton topMenuButton;

        public TopMenuItem(TopBtnBuilder.MenuType menuType) {
            this.menuType = menuType;
        }
    }

    private RotatableButton gridBtn;
    private RotatableImageButton timerBtn;
    private RotatableImageButton switchBtn;
    private RotatableImageButton flashBtn;
    private RotatableImageButton moreBtn;
    private RotatableButton inclinometerBtn;
    private Resources resources;
    private View mirrorBtn;
    private View muteBtn;
    private View touchShotBtn;
    private CameraPreference cameraPreference;

    /**
     * Maps each assigned menu type to the view that shows it; this same instance is passed to
     * MorePopupBuilder, so refresh clears and refills it rather than replacing it.
     */
    HashMap<TopBtnBuilder.MenuType, View> menuTypeAndBtnMap = new HashMap<TopBtnBuilder.MenuType, View>();
    /**
     * Menu types in display order; top buttons take entries from the head, and the remaining
     * entries stay in this instance, which is shared with MorePopupBuilder.
     */
    Queue<TopBtnBuilder.MenuType> menuQueue = new LinkedList<TopBtnBuilder.MenuType>();

    private MorePopupBuilder builder;
    private RotatableImageButton[] topMenuButtons;
    private ReadableCamera cameraModel;
    private TopOnClickListener topOnClickListener;

    /**
     * Resources are taken from the popup view, and the popup builder is created once here, keeping
     * references to the map and queue for every later refresh.
     */
    public TopBtnBuilderImpl(View morePopupView, RotatableImageButton[] topMenuButtons, ReadableCamera cameraModel, final TopOnClickListener topOnClickListener, RotatableImageButton moreBtn) {
        this.topMenuButtons = topMenuButtons;
        this.cameraModel = cameraModel;
        this.resources = morePopupView.getResources();
        this.topOnClickListener = topOnClickListener;
        this.moreBtn = moreBtn;
        cameraPreference = CameraPreferenceAsyncImpl.instance();
        builder = new MorePopupBuilder(morePopupView, topOnClickListener, menuTypeAndBtnMap, menuQueue);
    }

    public void refresh() {
        // Rebuilds the queue first so the loop below assigns types that match the current camera,
        // for example after a switch between front and rear.
        populateMenuList();

        muteBtn = mirrorBtn = touchShotBtn = topMenuButtons[0];
        // Cleared rather than reallocated because the popup builder holds a reference to this map.
        menuTypeAndBtnMap.clear();


        // Each top button takes the next type in order. For example, with three top buttons on a
        // two-camera device using the rear camera with flash, the buttons get SWITCH_CAMERA, FLASH
        // and TIMER, and TOUCH_SHOT, MUTE, INCLINOMETER and GRID stay in the queue.
        for (RotatableImageButton topMenuButton : topMenuButtons) {
            // Final so that the click listener below captures this iteration's type.
            final MenuType type = menuQueue.poll();

            menuTypeAndBtnMap.put(type, topMenuButton);

            // Replaces the listener set by an earlier refresh, so a click always follows the
            // button's current type.
            topMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    type.onClick(topOnClickListener);
                }
            });

        }

        // Runs after the loop, so the queue it shares holds only the types the top buttons did not
        // take.
        builder.build();

        // Returns null for types not queued for this camera, such as FLASH when flash is
        // unsupported; these casts require that switch, flash and timer are mapped to
        // RotatableImageButtons.
        switchBtn = (RotatableImageButton) menuTypeAndBtnMap.get(MenuType.SWITCH_CAMERA);
        flashBtn = (RotatableImageButton) menuTypeAndBtnMap.get(MenuType.FLASH);
        timerBtn = (RotatableImageButton) menuTypeAndBtnMap.get(MenuType.TIMER);

        touchShotBtn = menuTypeAndBtnMap.get(MenuType.TOUCH_SHOT);
        mirrorBtn = menuTypeAndBtnMap.get(MenuType.MIRROR);
        muteBtn = menuTypeAndBtnMap.get(MenuType.MUTE);
        // Grid and inclinometer are kept only when their view is a RotatableButton; if they landed
        // on a top image button, the field stays null and their update methods skip them.
        inclinometerBtn = checkCasting(menuTypeAndBtnMap.get(MenuType.INCLINOMETER));
        gridBtn = checkCasting(menuTypeAndBtnMap.get(MenuType.GRID));

        updateBtns();
    }

    /**
     * Also returns null for a null view, because instanceof is false for null.
     */
    private RotatableButton checkCasting(View view) {
        if (view instanceof RotatableButton) {
            return (RotatableButton)view;

        } else {
            return null;
        }
    }

    /**
     * The order here is the display order. SWITCH_CAMERA needs more than one camera, FLASH needs
     * flash support, and MIRROR is offered only for the front camera; the other five types are
     * always offered.
     */
    private void populateMenuList() {
        // The queue is reused across refreshes, and leftover entries would shift every assignment.
        menuQueue.clear();

        if (CameraModelImpl.getNumberOfCameras() > 1) {
            menuQueue.offer(MenuType.SWITCH_CAMERA);
        }
        if (cameraModel.isFlashSupported()) {
            menuQueue.offer(MenuType.FLASH);
        }
        menuQueue.offer(MenuType.TIMER);
        menuQueue.offer(MenuType.TOUCH_SHOT);

        if (cameraModel.isFacingFront()) {
            menuQueue.offer(MenuType.MIRROR);
        }

        menuQueue.offer(MenuType.MUTE);
        menuQueue.offer(MenuType.INCLINOMETER);
        menuQueue.offer(MenuType.GRID);
    }

    /**
     * The text color marks the selected state.
     */
    private void updateMoreBtnText(Button btn, boolean selected) {
        btn.setTextColor(selected ? getResources().getColor(R.color.camera_etc_btn_text_selected_color)
                : getResources().getColor(R.color.camera_etc_btn_text_normal_color));
    }

    Resources getResources() {
        return resources;
    }

    /**
     * A Button gets the label, the type's moreResId as its top drawable, and selected-color text
     * when touch-shot mode is on; any other view is cast to ImageButton and shows topResId.
     */
    public void updateTouchShotBtn(TouchShotType touchShotType) {
        if (touchShotBtn != null) {
            View v = touchShotBtn;
            v.setVisibility(View.VISIBLE);

            if (v instanceof Button) {
                Button touchModeBtn = (Button) v;

                touchModeBtn.setText(R.string.btn_touch);
                touchModeBtn.setCompoundDrawablesWithIntrinsicBounds(0, touchShotType.moreResId, 0, 0);

                updateMoreBtnText(touchModeBtn, touchShotType.isTouchShotMode());

            } else {
                ImageButton touchModeBtn = (ImageButton) v;

                touchModeBtn.setImageResource(touchShotType.topResId);
            }
        }
    }

    /**
     * Does nothing on the rear camera, where MIRROR is never queued; the on state comes from the
     * stored self-camera flip flag rather than from the camera model.
     */
    public void updateMirrorBtn() {
        if (mirrorBtn != null && cameraModel.isFacingFront()) {
            boolean mirrorMode = cameraPreference.getFlipFlagForSelfCamera();

            updateTopOrMoreBtn(mirrorBtn,
                    R.string.btn_mirror,
                    mirrorMode,
                    R.drawable.camera_selector_more_mirror_btn_on,
                    R.drawable.camera_selector_more_mirror_btn_off,
                    R.drawable.camera_selector_top_mirror_btn_on,
                    R.drawable.camera_selector_top_mirror_btn_off);
        }
    }

    private void updateMuteBtn() {
        if (muteBtn != null) {
            updateTopOrMoreBtn(muteBtn, R.string.btn_mute,
                    cameraModel.isMuteMode(),
                    R.drawable.camera_selector_more_mute_btn_on,
                    R.drawable.camera_selector_more_mute_btn_off,
                    R.drawable.camera_selector_top_mute_btn_on,
                    R.drawable.camera_selector_top_mute_btn_off);
        }
    }

    /**
     * Always makes the view visible, then picks the more pair of drawables for a Button and the
     * top pair for an ImageButton, each chosen by selected; for example, selected false on an
     * ImageButton shows topOffResourceId.
     */
    private void updateTopOrMoreBtn(View v, int btnStringResId, boolean selected, int moreOnResourceId, int moreOffResourceId, int topOnResourceId, int topOffResourceId) {
        v.setVisibility(View.VISIBLE);

        if (v instanceof Button) {
            Button btn = (Button) v;
            btn.setText(btnStringResId);
            updateMoreBtnText(btn, selected);

            btn.setCompoundDrawablesWithIntrinsicBounds(0, !selected ? moreOffResourceId : moreOnResourceId, 0, 0);

        } else {
            ImageButton btn = (ImageButton) v;
            btn.setImageResource(!selected ? topOffResourceId : topOnResourceId);

        }
    }

    /**
     * Loads the drawable through Resources instead of passing an id, then colors the text by grid
     * mode.
     */
    private void updateGridBtn() {
        if (gridBtn != null) {
            Button btn = gridBtn;
            btn.setText(R.string.btn_grid);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                    .getDrawable(cameraModel.isGridMode() ? R.drawable.camera_selector_grid_btn_on : R.drawable.camera_selector_grid_btn_off), null, null);

            updateMoreBtnText(btn, cameraModel.isGridMode());
        }
    }

    /**
     * Same pattern as the grid button, driven by inclinometer mode.
     */
    private void updateInclinometerBtn() {
        if (inclinometerBtn != null) {
            Button btn = inclinometerBtn;
            btn.setText(R.string.btn_inclinometer);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                    .getDrawable(cameraModel.isInclinometerMode() ? R.drawable.camera_selector_inclinometer_btn_on : R.drawable.camera_selector_inclinometer_btn_off), null, null);

            updateMoreBtnText(btn, cameraModel.isInclinometerMode());
        }
    }

    public RotatableImageButton getFlashBtn() {
        return flashBtn;
    }

    public RotatableImageButton getTimerBtn() {
        return timerBtn;
    }

    public RotatableImageButton getSwitchBtn() {
        return switchBtn;
    }

    public void setOrientation(int orientation, boolean animation) {
        builder.setOrientation(orientation, animation);
    }

    /**
     * The tooltip anchors on the touch-shot view when it is an image button, and on moreBtn when
     * it is a Button.
     */
    public View getTouchBtnTooltipPosition() {
        View v = touchShotBtn;
        if (v instanceof Button) {
            v = moreBtn;
        }

        return v;
    }

    /**
     * Refreshes only mute, grid and inclinometer; the touch-shot and mirror buttons need their own
     * calls, since one takes a TouchShotType and the other depends on camera facing.
     */
    public void updateBtns() {
        updateMuteBtn();
        updateGridBtn();
        updateInclinometerBtn();
    }

    /**
     * Same anchoring rule as the touch-shot tooltip, applied to the mirror view.
     */
    public View getMirrorBtnTooltipPosition() {
        View v = mirrorBtn;
        if (v instanceof Button) {
            v = moreBtn;
        }

        return v;
    }

}
