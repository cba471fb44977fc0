/*
 * Shared string keys for passing stamp, frame and category selections between components, plus two
 * request codes. A sender and its receiver must use the same constant for a value to be found.
 */
package jp.quatenex.pick.android.camera.deco.model;

public class DecoConst {

    public final static String PARAM_SELECTED_FRAME_ORIGINAL_PATH = "selectedFrameOriginalPath";
    public final static String PARAM_SELECTED_FRAME_THUMB_PATH = "selectedFrameThumbPath";
    public static final String PARAM_SELECTED_STAMP_ORIGINAL_PATH = "selectedStampOriginalPath";
    public static final String PARAM_SELECTED_STAMP_THUMB_PATH = "selectedStampThumbPath";
    public static final String PARAM_SELECTED_PHOTO_STAMP = "selectedPhotoStamp";
    public static final String PARAM_LAST_SELECTED_CATEGORY_ID = "lastSelectedCategoryId";
    public static final String PARAM_SHOP_TAP_TYPE = "shopTapType";
    public static final String PARAM_SELECTED_FRAME_CATEGORY = "selectedFrameCategory";
    public static final String PARAM_SELECTED_STAMP_CATEGORY = "selectedStampCategory";
    public static final String PARAM_SELECTED_STAMP = "selectedStamp";

    /**
     * The two request codes differ, so results for stamp selection and for stamp drawing can be
     * told apart.
     */
    public final static int REQ_CODE_SELECT_STAMP = 1337;
    public final static int REQ_CODE_STAMP_DRAW = 0x6;
}
