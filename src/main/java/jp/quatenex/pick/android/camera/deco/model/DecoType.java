/*
 * Lists the deco screen's tools plus NONE. Each tool carries the ids of its bottom layout
 * (inflated id and ViewStub id), its button layout and button, a short area code, an optional
 * NewMarkType and a group. STAMP and TEXT share the stamp bottom layout. Five beauty types share
 * the beauty bottom layout, while BEAUTY_COLOR has its own. The activate and deactivate methods
 * look up the bottom layout in an Activity by viewId and show or hide it, with optional horizontal
 * animation. getDecoTypeFromNewMarkType maps a NewMarkType back to its tool.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.app.Activity;
import android.view.View;

import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.camera.R;

public enum DecoType {
    /* DecoBottomLayout / layout */
    /** フィルターボタン */
    FILTER(
            R.id.deco_filter_bottom_list_layout_inflated_id, 
            R.id.deco_filter_bottom_list_layout_stub, 
            R.id.filter_btn_layout, 
            R.id.filter_btn, "cmr_flt", NewMarkType.FILTER, DecoGroupType.ORIGINAL), 

    /** フレームボタン */
    FRAME(
            R.id.deco_frame_bottom_list_layout_inflated_id,
            R.id.deco_frame_bottom_list_layout_stub,
            R.id.frame_btn_layout,
            R.id.frame_btn, "cmr_frm", NewMarkType.FRAME, DecoGroupType.ORIGINAL),

    /** スタンプボタン */
    STAMP(
            R.id.deco_stamp_bottom_btn_layout_inflated_id,
            R.id.deco_stamp_bottom_btn_layout_stub,
            R.id.stamp_btn_layout,
            R.id.stamp_btn, "cmr_stp", NewMarkType.STAMP, DecoGroupType.ORIGINAL),

    /** ブラシボタン */
    BRUSH(
            R.id.deco_brush_bottom_btn_layout_inflated_id,
            R.id.deco_brush_bottom_btn_layout_stub,
            R.id.brush_btn_layout,
            R.id.brush_btn, "cmr_brs", NewMarkType.BRUSH, DecoGroupType.ORIGINAL),

    /** テキストボタン */
    TEXT(
            R.id.deco_stamp_bottom_btn_layout_inflated_id,
            R.id.deco_stamp_bottom_btn_layout_stub,
            R.id.text_btn_layout,
            R.id.text_btn, "cmr_txt", NewMarkType.TEXT, DecoGroupType.ORIGINAL),

    /** 肌美化ボタン */
    BEAUTY_SKIN(
            R.id.deco_beauty_bottom_layout_inflated_id,
            R.id.deco_beauty_bottom_layout_stub,
            R.id.beauty_skin_btn_layout,
            R.id.beauty_skin_btn, "bty_skn", null, DecoGroupType.BEAUTY),

    /** シェープボタン */
    BEAUTY_FACE(
            R.id.deco_beauty_bottom_layout_inflated_id,
            R.id.deco_beauty_bottom_layout_stub,
            R.id.beauty_face_btn_layout,
            R.id.beauty_face_btn, "bty_fac", null, DecoGroupType.BEAUTY),

    /** 目の鮮明ボタン */
    BEAUTY_EYES(
            R.id.deco_beauty_bottom_layout_inflated_id,
            R.id.deco_beauty_bottom_layout_stub,
            R.id.beauty_eyes_btn_layout,
            R.id.beauty_eyes_btn, "bty_eye", null, DecoGroupType.BEAUTY),

    /** タッチシェープボタン */
    BEAUTY_TOUCH_SHAPE(
            R.id.deco_beauty_bottom_layout_inflated_id,
            R.id.deco_beauty_bottom_layout_stub,
            R.id.beauty_touch_shape_btn_layout,
            R.id.beauty_touch_shape_btn, "bty_tch", null, DecoGroupType.BEAUTY),

    /** タッチ美肌ボタン */
    BEAUTY_TOUCH_SKIN(
            R.id.deco_beauty_bottom_layout_inflated_id,
            R.id.deco_beauty_bottom_layout_stub,
            R.id.beauty_touch_skin_btn_layout,
            R.id.beauty_touch_skin_btn, "bty_skc", null, DecoGroupType.BEAUTY),

    /** 色補正ボタン */
    BEAUTY_COLOR(
            R.id.deco_beauty_color_layout_inflated_id,
            R.id.deco_beauty_color_layout_stub,
            R.id.beauty_color_btn_layout,
            R.id.beauty_color_btn, "bty_col", null, DecoGroupType.BEAUTY),
            
    /**
     * Placeholder with zero ids, an empty code and null mark and group, so isBeautyType and
     * hasDecoZoomBtnLayout are both false for it.
     */
    NONE(0, 0, 0, 0, "", null, null);

    /**
     * Id of the inflated bottom layout; activate and deactivate look the view up by it.
     */
    public final int viewId;

    /**
     * Stub that inflates into viewId.
     */
    public final int viewStubId;

    public final int btnLayoutId;

    public final int btnId;

    /**
     * Code string, empty only for NONE.
     */
    public final String nStatAreaCode;
    
    /**
     * Null for every beauty type and for NONE; only FILTER through TEXT can be found by
     * getDecoTypeFromNewMarkType.
     */
    public final NewMarkType newMarkType;
    
    /**
     * Read by isBeautyType.
     */
    public final DecoGroupType decoGroupType;

    private DecoType(int id, int stubId, int btnLayoutId, int btnId, String nStatAreaCode, 
                    NewMarkType newMarkType, DecoGroupType decoGroupType) {
        this.viewId = id;
        this.viewStubId = stubId;
        this.btnLayoutId = btnLayoutId;
        this.btnId = btnId;
        this.nStatAreaCode = nStatAreaCode;
        this.newMarkType = newMarkType;
        this.decoGroupType = decoGroupType;
    }
    
    /**
     * Returns the first type in declaration order whose newMarkType equals the argument, or FILTER
     * when none matches. Calling equals on the argument means a null argument throws, while null
     * fields on constants simply fail to match.
     */
    public static DecoType getDecoTypeFromNewMarkType(NewMarkType newMarkType){
        DecoType ret = FILTER; // デフォルト値
        for(DecoType type : DecoType.values()){
            if(newMarkType.equals(type.newMarkType)) {
                ret = type;
                break;
            }
        }
        return ret;
    }
    
    /**
     * The stub must already be inflated so findViewById returns the layout. The animation is
     * started before the view is set to GONE.
     */
    public void deactivateUIWithHorizontalityAni(Activity activity, boolean isAniSupport, boolean isSettledScaleRatio) {
        View subView = activity.findViewById(viewId);
        if (isAniSupport) {
            AnimationHelper.switchHorizontalityAnimation(subView, false, isSettledScaleRatio, null);
        }
        subView.setVisibility(View.GONE);
    }

    /**
     * Only activation passes DecoUIChanger.aniListener to the animation. After becoming visible,
     * the view is brought to the front and invalidated so it draws above sibling layouts.
     */
    public void activateUIWithHorizontalityAni(Activity activity, boolean isAniSupport, boolean isSettledScaleRatio) {
        View subView = activity.findViewById(viewId);

        if (isAniSupport) {
            AnimationHelper.switchHorizontalityAnimation(subView, true, isSettledScaleRatio, DecoUIChanger.aniListener);
        }
        subView.setVisibility(View.VISIBLE);
        subView.bringToFront();
        subView.invalidate();
    }
    
    /**
     * Beautyタイプかどうかを判定する
     * @return booleanのBeautyタイプかどうか
     */
    public boolean isBeautyType() {
        // False for NONE, whose group is null.
        return decoGroupType == DecoGroupType.BEAUTY;
    }
    
    /**
     * デコレーションのズームボタンレイアウトを持っているかを判別する
     * @return 持つ場合は true.持たない場合は false
     */
    public boolean hasDecoZoomBtnLayout() {
        // True only for STAMP, BRUSH and TEXT.
        return (this.equals(DecoType.STAMP)
                || this.equals(DecoType.BRUSH)
                || this.equals(DecoType.TEXT));
    }

}
