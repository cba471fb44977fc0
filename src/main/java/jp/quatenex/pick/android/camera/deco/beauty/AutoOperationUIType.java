/*
 * Maps each cosmetic filter auto-operation to the UI pieces that control it: a label string, the
 * seek bar that sets its level, and the item code sent for that slider. Face slimming and eye
 * enlarging also carry a second "balance" seek bar with its own item code.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.pick.camera.R;

public enum AutoOperationUIType {
    SKIN_WHITENING(CosmeticFilter.AutoOperationType.SKIN_WHITENING, R.string.beauty_skin_whitening, R.id.beauty_skin_whitening_seekbar, "brightenslider"),
    SKIN_SMOOTHING(CosmeticFilter.AutoOperationType.SKIN_SMOOTHING, R.string.beauty_skin_smoothing, R.id.beauty_skin_smoothing_seekbar, "smoothenslider"),
    FACE_SMALL(CosmeticFilter.AutoOperationType.FACE_SMALL, R.string.beauty_face_slimming, R.id.beauty_face_slimming_seekbar, "slimslider", R.id.beauty_face_slimming_balance_seekbar, "strengthslider"),
    /**
     * FACE_SMALL and EYES_BIG use the same two item code strings, so an item code alone does not
     * tell which operation a slider belongs to.
     */
    EYES_BIG(CosmeticFilter.AutoOperationType.EYES_BIG, R.string.beauty_eyes_big, R.id.beauty_eyes_big_seekbar, "slimslider", R.id.beauty_eyes_big_balance_seekbar, "strengthslider");

    public final CosmeticFilter.AutoOperationType filterType;
    public final int stringId;
    public final int levelSeekBarViewId;
    public final String levelNStatItemCode;
    public final int balanceSeekBarViewId;
    public final String balanceNStatItemCode;
    
    private AutoOperationUIType(CosmeticFilter.AutoOperationType filterType, int stringId, int levelSeekBarViewId, String levelNStatItemCode) {
        // Passes 0 as the balance view id and null as its code, so these values mean the constant
        // has no balance slider, as for SKIN_WHITENING and SKIN_SMOOTHING.
        this(filterType, stringId, levelSeekBarViewId, levelNStatItemCode, 0, null);
    }
    
    private AutoOperationUIType(CosmeticFilter.AutoOperationType filterType, int stringId, int levelSeekBarViewId, String levelNStatItemCode, int balanceSeekBarViewId, String balanceNStatItemCode) {
        this.filterType = filterType;
        this.stringId = stringId;
        this.levelSeekBarViewId = levelSeekBarViewId;
        this.levelNStatItemCode = levelNStatItemCode;
        this.balanceSeekBarViewId = balanceSeekBarViewId;
        this.balanceNStatItemCode = balanceNStatItemCode;
    }
}
