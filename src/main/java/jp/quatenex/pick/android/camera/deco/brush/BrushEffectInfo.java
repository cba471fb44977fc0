/*
 * Holds the serializable settings of one brush effect: the BrushEffectType to apply, up to three
 * colours, four pattern resource ids with random order and rotation flags, a history resource id
 * and BHST properties. BrushEffectType reads the colours and the first pattern id when it sets up
 * its paints. The constructors chain: the widest one fills slot 0 and the history id through the
 * six-argument form, then sets slots 1 to 3 and the flags. equals compares the type, colours,
 * flags and pattern ids, but not historyResourceId or bhstProperties.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import jp.quatenex.pick.android.camera.deco.model.BHSTProperties;
import android.graphics.Color;

import java.io.Serializable;

public class BrushEffectInfo implements Serializable {
    private static final long serialVersionUID = -1760571330406757719L;

    /**
     * Starts as DEFAULT, which only sets the main paint's colour.
     */
    public BrushEffectType type = BrushEffectType.DEFAULT;

    /**
     * Colours are packed ARGB ints. 0 is fully transparent, and several effect types treat a zero
     * colour as a request to clear their shadow, blur or dash.
     */
    public int innerColor = 0;
    public int midColor = 0;
    public int outerColor = 0;

    /**
     * There are always four slots. Constructors that take a single id fill only slot 0 and leave
     * slots 1 to 3 at 0. BrushEffectType.setPattern reads only slot 0.
     */
    public int patternImgId[] = {0, 0, 0, 0};
    public int historyResourceId = 0;

    /**
     * Preset DEFAULT-type effects that set only innerColor. Every other colour, pattern id and
     * history id is 0.
     */
    public static final BrushEffectInfo SIMPLE_WHITE = new BrushEffectInfo(BrushEffectType.DEFAULT, Color.WHITE, 0, 0, 0);
    public static final BrushEffectInfo SIMPLE_BLACK = new BrushEffectInfo(BrushEffectType.DEFAULT, Color.BLACK, 0, 0, 0);

    /**
     * Each instance creates its own properties object. It is not part of equals or toString.
     */
    public BHSTProperties bhstProperties = new BHSTProperties();

    /**
     * Both flags stay false unless the eleven-argument constructor or the copy constructor sets
     * them.
     */
    public boolean isRandomOrder = false;
    public boolean isRandomRotate = false;

    public BrushEffectInfo() {
    }

    /**
     * Delegates with a historyResourceId of 0.
     */
    public BrushEffectInfo(BrushEffectType type, int innerColor, int midColor, int outerColor, int patternImgId) {
        this(type, innerColor, midColor, outerColor, patternImgId, 0);
    }

    public BrushEffectInfo(BrushEffectType type, int innerColor, int midColor, int outerColor, int patternImgId, int historyResourceId) {
        this.type = type;
        this.innerColor = innerColor;
        this.midColor = midColor;
        this.outerColor = outerColor;
        this.patternImgId[0] = patternImgId;
        this.historyResourceId = historyResourceId;
    }

    /**
     * Slot 0 and the history id are set through the six-argument constructor first. Slots 1 to 3
     * and the two random flags are then written over the defaults.
     */
    public BrushEffectInfo(BrushEffectType type, int innerColor, int midColor, int outerColor,
                              int patternImgId1, int patternImgId2, int patternImgId3, int patternImgId4,
                              boolean isRandomOrder, boolean isRandomRotate, int historyResourceId) {
        this(type, innerColor, midColor, outerColor, patternImgId1, historyResourceId);
        this.patternImgId[1] = patternImgId2;
        this.patternImgId[2] = patternImgId3;
        this.patternImgId[3] = patternImgId4;
        this.isRandomOrder = isRandomOrder;
        this.isRandomRotate = isRandomRotate;
    }

    /**
     * Copy constructor. The source's four pattern ids and its BHST properties are copied into this
     * instance's own array and object, so later edits to one do not reach the other.
     */
    public BrushEffectInfo(BrushEffectInfo brushEffectInfo) {
        this(brushEffectInfo.type,
                brushEffectInfo.innerColor,
                brushEffectInfo.midColor,
                brushEffectInfo.outerColor,
                brushEffectInfo.patternImgId[0],
                brushEffectInfo.patternImgId[1],
                brushEffectInfo.patternImgId[2],
                brushEffectInfo.patternImgId[3],
                brushEffectInfo.isRandomOrder,
                brushEffectInfo.isRandomRotate,
                brushEffectInfo.historyResourceId);
        this.bhstProperties = new BHSTProperties(brushEffectInfo.bhstProperties);
    }


    /**
     * brushEffectInfo has the static type BrushEffectInfo, so the call below binds to the private
     * overload and does not recurse into this method. The pattern ids are then checked against the
     * other object's array. Null or any non-BrushEffectInfo argument gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof BrushEffectInfo) {
            BrushEffectInfo brushEffectInfo = (BrushEffectInfo)o;
            int[] brushEffectId = brushEffectInfo.patternImgId;
            if (equals(brushEffectInfo) && comparePatternId(brushEffectId)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares the type by identity, the three colours and both random flags, and ends with a
     * pattern-id check.
     */
    private boolean equals(BrushEffectInfo brushEffectInfo) {
        return type == brushEffectInfo.type
                && innerColor == brushEffectInfo.innerColor
                && midColor == brushEffectInfo.midColor
                && outerColor == brushEffectInfo.outerColor
                && isRandomOrder == brushEffectInfo.isRandomOrder
                && isRandomRotate == brushEffectInfo.isRandomRotate
                && comparePatternId(patternImgId);
    }

    /**
     * Loops over this instance's array length, which is 4, so the argument needs at least that
     * many entries or an ArrayIndexOutOfBoundsException is thrown. It returns false at the first
     * slot that differs.
     */
    private boolean comparePatternId(int[] patternImgId) {
        int length = this.patternImgId.length;
        for(int i = 0; i < length; i++) {
            if (this.patternImgId[i] != patternImgId[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Lists the colours and flags, then a newline, then each pattern id. The type, history id and
     * BHST properties are left out. The null check gives zero pattern entries if the array is
     * absent.
     */
    public String toString(){
        StringBuilder stb = new StringBuilder();
        stb.append("innerColor = " + innerColor);
        stb.append(", midColor = " + midColor);
        stb.append(", outerColor = " + outerColor);
        stb.append(", isRandomOrder = " + isRandomOrder);
        stb.append(", isRandomRotate = " + isRandomRotate + "\n");
        int length = patternImgId == null ? 0 : patternImgId.length;
        for(int i = 0; i <  length; i++){
            stb.append(", patternImgId[" + i + "]" + patternImgId[i]);
        }
        return stb.toString();
    }
}
