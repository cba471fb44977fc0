package jp.quatenex.pick.android.camera.deco.beauty;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.pick.camera.R;

/**
 * Each constant holds the fixed UI settings for one touch beauty tool; the filter type is passed
 * to CosmeticFilter, and the five-element arrays are indexed by level.
 */
public enum TouchOperationUIType {

    /* slim */
    TOUCH_SLIMMING(CosmeticFilter.TouchOperationType.TOUCH_SLIMMING, // filterType
            BeautyTooltipType.BEAUTY_TOUCH_POPUP_SLIMMING, // tooltipType
            new int[] { 20, 30, 40, 50, 60 }, // radiusDipArray
            3, // defaultRadiusLevel
            new int[] { 20, 20, 30, 40, 40 }, // defaultStrengthArray
            true, // useStrength
            ApplyType.DOWN_UP,
            R.drawable.beauty_touch_brush_slimm_2, // brushDrawableId
            true, // brushRotate
            76, // minCircleAlpha
            204, // maxCircleAlpha
            500, // previewMinimapDelay
            "bty_tsl",
            "slimmingbutton"
    ),

    /* volumize */
    TOUCH_VOLUMIZE(CosmeticFilter.TouchOperationType.TOUCH_MAGNIFY, // filterType
            BeautyTooltipType.BEAUTY_TOUCH_POPUP_VOLUME_UP, // tooltipType
            new int[] { 20, 30, 40, 50, 60 }, // radiusDipArray
            3, // defaultRadiusLevel
            new int[] { 50, 50, 50, 50, 50 }, // defaultStrengthArray
            true, // useStrength
            ApplyType.UP,
            R.drawable.beauty_touch_brush_volume_2, // brushDrawableId
            false, // brushRotate
            76, // minCircleAlpha
            204, // maxCircleAlpha
            100, // previewMinimapDelay
            "bty_tvl",
            "volumizebutton"
    ),

    /* nose minify */
    TOUCH_NOSE_MINIFY(CosmeticFilter.TouchOperationType.TOUCH_MINIFY, // filterType
            BeautyTooltipType.BEAUTY_TOUCH_POPUP_NOISE, // tooltipType
            new int[] { 10, 20, 30, 40, 50 }, // radiusDipArray
            2, // defaultRadiusLevel
            new int[] { 50, 50, 50, 50, 50 }, // defaultStrengthArray
            true, // useStrength
            ApplyType.UP,
            R.drawable.beauty_touch_brush_nose_2, // brushDrawableId
            false, // brushRotate
            76, // minCircleAlpha
            204, // maxCircleAlpha
            100, // previewMinimapDelay
            "bty_tns",
            "nosebutton"
    ),

    /* enlarge eye */
    TOUCH_ENLARGE_EYE(CosmeticFilter.TouchOperationType.TOUCH_MAGNIFY_EYE, // filterType
            BeautyTooltipType.BEAUTY_TOUCH_POPUP_EYE, // tooltipType
            new int[] { 5, 13, 20, 28, 35 }, // radiusDipArray
            3, // defaultRadiusLevel
            new int[] { 15, 15, 15, 15, 15 }, // defaultStrengthArray
            false, // useStrength
            ApplyType.UP,
            R.drawable.beauty_touch_brush_eye_2, // brushDrawableId
            false, // brushRotate
            153, // minCircleAlpha
            153, // maxCircleAlpha
            100, // previewMinimapDelay
            "bty_tey",
            "enlargeeyesbutton"
    ),

    /* blemish */
    TOUCH_BLEMISH(CosmeticFilter.TouchOperationType.TOUCH_BLEMISH, // filterType
            BeautyTooltipType.BEAUTY_TOUCH_POPUP_ANTI_BLEMISH, // tooltipType
            new int[] { 10, 15, 20, 25, 30 }, // radiusDipArray
            1, // defaultRadiusLevel
            new int[] { 90, 90, 90, 90, 90 }, // defaultStrengthArray
            true, // useStrength
            ApplyType.UP,
            R.drawable.beauty_touch_brush_blemishes_2, // brushDrawableId
            false, // brushRotate
            76, // minCircleAlpha
            204, // maxCircleAlpha
            100, // previewMinimapDelay
            "bty_sbl",
            "blemishesbutton"
    ),

    /* dark circle */
    TOUCH_DARK_CIRCLE(CosmeticFilter.TouchOperationType.TOUCH_WHITENING, // filterType
            BeautyTooltipType.BEAUTY_TOUCH_POPUP_ANTI_DARKCIRCLE, // tooltipType
            new int[] { 5, 10, 15, 20, 25 }, // radiusDipArray
            2, // defaultRadiusLevel
            new int[] { 80, 80, 80, 80, 80 }, // defaultStrengthArray
            true, // useStrength
            ApplyType.MOVE_PATH,
            0, // brushDrawableId
            false, // brushRotate
            76, // minCircleAlpha
            204, // maxCircleAlpha
            100, // previewMinimapDelay
            "bty_sdk",
            "darkcirclebutton"
    );

    /**
     * How a touch gesture is turned into filter application; each constant picks down, up or move
     * events as the points where the effect is applied.
     */
    public static enum ApplyType {
        /** 휴 누를 때와 뗄 때 반복적용 */
        DOWN_UP,
        /** 휴 누를 때에 한번, 패스 이동이 있을 때 반복적용 */
        DOWN_FIRST_MOVE,
        /** 휴 뗄 때 한번만 적용 */
        UP,
        /** 이동 패스를 따라 적용 */
        MOVE_PATH
    }

    /**
     * Arguments are stored as given with no checks, so the radius and strength arrays must each
     * hold five entries and the default level must fall inside them.
     */
    private TouchOperationUIType(CosmeticFilter.TouchOperationType filterType, BeautyTooltipType tooltipType, int[] radiusDipArray, int defaultRadiusLevel,
            int[] defaultStrengthArray, boolean useStrength, ApplyType applyType, int brushDrawableId, boolean brushRotate, int minCircleAlpha,
            int maxCircleAlpha, int previewMinimapDelay, String nStatAreaCode, String nStatItemCode) {
        this.filterType = filterType;
        this.tooltipType = tooltipType;
        this.radiusDipArray = radiusDipArray;
        this.defaultRadiusLevel = defaultRadiusLevel;
        this.defaultStrengthArray = defaultStrengthArray;
        this.useStrength = useStrength;
        this.applyType = applyType;
        this.brushDrawableId = brushDrawableId;
        this.brushRotate = brushRotate;
        this.minCircleAlpha = minCircleAlpha;
        this.maxCircleAlpha = maxCircleAlpha;
        this.previewMinimapDelay = previewMinimapDelay;
        this.nStatAreaCode = nStatAreaCode;
        this.nStatItemCode = nStatItemCode;
    }

    /** 필터 멤버. 터치 기능 구분 */
    public final CosmeticFilter.TouchOperationType filterType;

    /** 툴팁 UI 멤버 */
    public final BeautyTooltipType tooltipType;

    /** 터치 레벨 1~5 반경, 단위는 dip */
    public final int[] radiusDipArray;

    /** 기본 반경 레벨 */
    public final int defaultRadiusLevel;

    /** 터치 레벨 1~5 강도 */
    public final int[] defaultStrengthArray;

    /**
     * When false, the strength values are not meant to be user-adjustable; the enlarge eye tool
     * alone sets this and keeps a flat strength of 15 at every level.
     */
    public final boolean useStrength;

    /** 터치 실제 적용 타입 */
    public final ApplyType applyType;

    // 루페 안에 커서 뒤에 표시하는 브러쉬
    public final int brushDrawableId;

    /**
     * Only the slimming tool sets this, so only its brush image is expected to turn with the drag
     * direction.
     */
    public final boolean brushRotate;

    /**
     * Alpha values are on the 0 to 255 scale; 76 and 204 are about 30% and 80% opacity, and the
     * enlarge eye tool uses 153 for both, so its circle alpha never changes.
     */
    public final int minCircleAlpha;

    public final int maxCircleAlpha;

    /**
     * Delay for the preview minimap, taken to be milliseconds; slimming uses 500 and every other
     * tool uses 100.
     */
    public final int previewMinimapDelay;

    /**
     * Area and item codes identify this tool in usage statistics; each constant uses its own pair.
     */
    public final String nStatAreaCode;

    public final String nStatItemCode;
}
