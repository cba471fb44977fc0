/*
 * Maps each beauty menu to its layout view id, its DecoType and a menu code string, and
 * getBeautyType looks an entry up by its DecoType.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.camera.R;

public enum BeautyType
{
    SKIN(R.id.beauty_skin_layout, DecoType.BEAUTY_SKIN, "skinbutton"),
    FACE(R.id.beauty_face_layout, DecoType.BEAUTY_FACE, "facebutton"),
    EYES(R.id.beauty_eyes_layout, DecoType.BEAUTY_EYES, "eyesbutton"),
    TOUCH_SHAPE(R.id.beauty_touch_shape_layout, DecoType.BEAUTY_TOUCH_SHAPE, "touchbutton"),
    TOUCH_SKIN(R.id.beauty_touch_skin_layout, DecoType.BEAUTY_TOUCH_SKIN, "skincarebutton"),
    COLOR(R.id.deco_beauty_color_layout_inflated_id, DecoType.BEAUTY_COLOR, "colorbutton"),
    ;

    public final int viewId;
    public final DecoType decoType;
    public final String nStatMenuCode;

    private BeautyType(int viewId, DecoType decoType, String nStatMenuCode)
    {
        this.viewId = viewId;
        this.decoType = decoType;
        this.nStatMenuCode = nStatMenuCode;
    }

    /**
     * A linear scan in declaration order that returns the first constant whose decoType is the
     * same reference, or null if none matches.
     */
    public static BeautyType getBeautyType(DecoType decoType)
    {
        for (BeautyType beautyType : values())
        {
            if (beautyType.decoType == decoType)
            {
                return beautyType;
            }
        }
        return null;
    }
}
