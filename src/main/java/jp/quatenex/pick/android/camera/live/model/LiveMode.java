/*
 * Enumerates the live camera modes, tying each to a button view id, a drawable, two stats codes
 * and a control height dimension. Each constant overrides getResourceId to pick its button
 * drawable from an active flag.
 */
package jp.quatenex.pick.android.camera.live.model;

import jp.quatenex.pick.camera.R;

public enum LiveMode {
    OFF(R.id.live_reset_btn, R.drawable.camera_take_btn_deco_selected,
            "cmr_lvm", "off", 0) {

        // OFF ignores the flag and always returns the same undo selector.
        @Override
        public int getResourceId(boolean isActive) {
            return R.drawable.camera_selector_live_undo_btn;
        }
    },

    FILTER(R.id.live_filter_btn, R.drawable.camera_take_option_filter_on_pressed,
            "cmr_liv", "livefilterbuttonoff", R.dimen.live_mode_basic_control_height) {

        // The active flag switches between the on selector and the plain selector; FRAME and STAMP
        // follow the same pattern.
        @Override
        public int getResourceId(boolean isActive) {
            return isActive ? R.drawable.camera_selector_live_filter_on_btn
                    : R.drawable.camera_selector_live_filter_btn;
        }

    },

    FRAME(R.id.live_frame_btn, R.drawable.camera_take_option_frame_on_pressed, "cmr_lif",
            "liveframebuttonoff", R.dimen.live_mode_basic_control_height) {

        @Override
        public int getResourceId(boolean isActive) {
            return isActive ? R.drawable.camera_selector_live_frame_on_btn : R.drawable.camera_selector_live_frame_btn;
        }
    },

    STAMP(R.id.live_stamp_btn, R.drawable.camera_take_option_stamp_on_pressed, "cmr_lsp",
            "livestampbuttonoff", R.dimen.live_stamp_control_initial_height) {

        @Override
        public int getResourceId(boolean isActive) {
            return isActive ? R.drawable.camera_selector_live_stamp_on_btn : R.drawable.camera_selector_live_stamp_btn;
        }
    };

    public final int resId;

    public final int liveBtnResId;

    public final String nStatAreaCode;

    public final String nStatLiveOffItemCode;

    /**
     * Dimension resource id for the mode's control area height; OFF passes 0 here, while the other
     * modes pass a dimension resource.
     */
    public final int controlHeightResourceId;

    public abstract int getResourceId(boolean isActive);

    /**
     * The offResourceId argument is stored in liveBtnResId.
     */
    LiveMode(int resId, int offResourceId, String nStatAreaCode, String nStatLiveOffItemCode, int controlHeightResourceId) {
        this.resId = resId;
        this.liveBtnResId = offResourceId;
        this.nStatAreaCode = nStatAreaCode;
        this.nStatLiveOffItemCode = nStatLiveOffItemCode;
        this.controlHeightResourceId = controlHeightResourceId;
    }
}
