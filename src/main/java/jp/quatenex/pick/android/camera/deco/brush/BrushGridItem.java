/*
 * One entry of the brush picker grid, holding either a section id with a separator name or a
 * selectable brush built on the effect data in BrushEffectInfo. The constructors fill a
 * separator-style item, a pattern-image brush or a colour-based brush. The copy constructor lets
 * callers change a separate item without touching a shared one. setBHSTPropertiesForSeeThroughType
 * seeds the BHST transparency for see-through brushes.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import jp.quatenex.pick.android.camera.deco.model.BHSTProperties;

import android.graphics.Color;

public class BrushGridItem extends BrushEffectInfo {
    private static final long serialVersionUID = 2262850837053647478L;

    public long sectionId;
    public String uniqueName = "";

    public int resourceId = 0;
    public String seperatorName = "";

    public int versionCode;

    public String nClickAreaCode;

    public BrushGridItem() {
    }

    /**
     * Builds an item with only a section id, a separator name and the int stored in versionCode.
     * The history tab uses it for its "History" item with section id 0.
     */
    public BrushGridItem(long id, String sector, int bhst_column_1) {
        sectionId = id;
        seperatorName = sector;
        versionCode = bhst_column_1;
    }

    /**
     * Fills the four pattern image slots in order, along with the random order and random rotation
     * flags.
     */
    public BrushGridItem(long sectionId, BrushEffectType type, String uniqueName, int resource_id, int resource_history_id,
            int brushImage_1, int brushImage_2, int brushImage_3, int brushImage_4, boolean isRandomOrder, boolean isRandomRotate,
            String nClickAreaCode) {
        this.sectionId = sectionId;
        this.type = type;
        this.uniqueName = uniqueName;
        this.resourceId = resource_id;
        this.historyResourceId = resource_history_id;
        this.patternImgId[0] = brushImage_1;
        this.patternImgId[1] = brushImage_2;
        this.patternImgId[2] = brushImage_3;
        this.patternImgId[3] = brushImage_4;
        this.isRandomOrder = isRandomOrder;
        this.isRandomRotate = isRandomRotate;
        this.nClickAreaCode = nClickAreaCode;
    }

    /**
     * borderColor is stored in midColor, and the line image goes into the first pattern slot.
     */
    public BrushGridItem(long id, BrushEffectType type, String uniqueName, int resouce, int innerColor, int borderColor, int outerColor, int lineImage,
            String nClickAreaCode) {
        this.sectionId = id;
        this.type = type;
        this.uniqueName = uniqueName;
        this.resourceId = resouce;
        this.innerColor = innerColor;
        this.midColor = borderColor;
        this.outerColor = outerColor;
        this.patternImgId[0] = lineImage;
        this.nClickAreaCode = nClickAreaCode;
    }

    /**
     * Copies field by field. Pattern image ids are copied element by element into this item's own
     * array instead of sharing the target's array reference. bhstProperties is not assigned here.
     */
    public BrushGridItem(BrushGridItem target) {
        this.historyResourceId = target.historyResourceId;
        this.innerColor = target.innerColor;
        this.isRandomOrder = target.isRandomOrder;
        this.isRandomRotate = target.isRandomRotate;
        this.midColor = target.midColor;
        this.nClickAreaCode = target.nClickAreaCode;
        this.outerColor = target.outerColor;
        this.patternImgId[0] = target.patternImgId[0];
        this.patternImgId[1] = target.patternImgId[1];
        this.patternImgId[2] = target.patternImgId[2];
        this.patternImgId[3] = target.patternImgId[3];
        this.resourceId = target.resourceId;
        this.sectionId = target.sectionId;
        this.seperatorName = target.seperatorName;
        this.type = target.type;
        this.uniqueName = target.uniqueName;
        this.versionCode = target.versionCode;
    }

    /**
     * See-through brushes come with a translucent colour; its transparency becomes the baseline
     * that the BHST transparency starts from and is reset to.
     */
    public void setBHSTPropertiesForSeeThroughType() {
        // Other types are left unchanged. Transparency is the complement of the colour's alpha: an
        // innerColor with alpha 0x80 (128) gives MAX_TRANSPARENCY_PROGRESS minus 128, and a fully
        // opaque colour gives MAX_TRANSPARENCY_PROGRESS minus 255. Because transparency is also
        // set, each call overwrites any earlier value.
        if (type == BrushEffectType.SEE_THROUGH) {
            bhstProperties.defaultTransparency = BHSTProperties.MAX_TRANSPARENCY_PROGRESS - Color.alpha(innerColor);
            bhstProperties.transparency = bhstProperties.defaultTransparency;
        }
    }
}
