/*
 * Defines the fixed catalog of drawing-brush presets as eighteen public static arrays of
 * BrushGridItem, each built once when the class is initialized and never changed by any code here.
 * Every array has the same shape: one header item made by the three-argument constructor (group
 * number, display label, version code), then twelve items made by a longer constructor that
 * repeats that group number. Colour-style and texture-style groups use a nine-argument
 * constructor, and the four rolling groups use a twelve-argument one. A caller that indexes one of
 * these arrays finds the header at index 0 and the presets at indexes 1 through 12.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import jp.quatenex.pick.camera.R;

/**
 * Holds only static data, with no methods or constructor of its own. The group numbers 2 through
 * 19 each appear in exactly one array, and every item in an array repeats its header's number.
 * Declaration order is not numeric order: Beam uses 17 but sits between In-Out (8) and Pattern
 * (9), and Musical (18) and Animal Footprints (19) come last. Keep the header's number and the
 * items' numbers equal when adding or moving a group.
 */
public class BrushProperties {
    /**
     * Passed as the third header argument for sixteen of the eighteen groups, every group except
     * Musical and Animal Footprints. Whatever BrushGridItem does with this value, changing it here
     * affects all sixteen headers at once and none of the items, because items never receive a
     * version code.
     */
    private static final int DEFAULT_VERSION_CODE = 1;
    /**
     * Used by only two headers, ROLLING_NOTE_BRUSH_TYPE and ROLLING_STEP_BRUSH_TYPE. It sets those
     * two groups apart from the others that get DEFAULT_VERSION_CODE. Nothing in this class
     * compares the two values.
     */
    private static final int VERSION_CODE_32 = 32;

    /**
     * In the nine-argument items the order is: group number, BrushEffectType, a name string, a
     * preview drawable, three ints, a fourth int slot, then a lowercase key. The name string
     * always equals the resource name of the preview drawable, for example "simple_01_03" with
     * R.drawable.simple_01_03, so rename both together. In this group only the fifth argument
     * varies, and the sixth, seventh and eighth are all 0. Its twelve fifth-argument values match
     * SHADOW_BRUSH_TYPE's in the same order, but they are separate literals, so editing one array
     * leaves the other unchanged.
     */
    public static final BrushGridItem[] DEFAULT_BRUSH_TYPE = {
            new BrushGridItem(2, "Normal", DEFAULT_VERSION_CODE),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_01", R.drawable.simple_01_01, -1, 0, 0, 0, "normal1"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_02", R.drawable.simple_01_02, -1691, 0, 0, 0, "normal2"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_03", R.drawable.simple_01_03, -1071472, 0, 0, 0, "normal3"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_04", R.drawable.simple_01_04, -442964, 0, 0, 0, "normal4"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_05", R.drawable.simple_01_05, -445645, 0, 0, 0, "normal5"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_06", R.drawable.simple_01_06, -39363, 0, 0, 0, "normal6"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_07", R.drawable.simple_01_07, -8756410, 0, 0, 0, "normal7"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_08", R.drawable.simple_01_08, -6785859, 0, 0, 0, "normal8"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_09", R.drawable.simple_01_09, -16723826, 0, 0, 0, "normal9"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_10", R.drawable.simple_01_10, -16749360, 0, 0, 0, "normal10"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_11", R.drawable.simple_01_11, -10766871, 0, 0, 0, "normal11"),
            new BrushGridItem(2, BrushEffectType.DEFAULT, "simple_01_12", R.drawable.simple_01_12, -16777216, 0, 0, 0, "normal12")
    };

    /**
     * Follows the same nine-argument layout as the Normal group: only the fifth argument is
     * nonzero, and the previews are simple_02_NN. Some fifth-argument values repeat those of the
     * Normal group at the same index, namely items 3, 5, 6 and 10; item 3, for example, passes
     * -1071472 in both groups. Item 12's value, -14540254, also appears as the fifth argument of
     * the last Neon and Innerglow items.
     */
    public static final BrushGridItem[] BORDER_BRUSH_TYPE = {
            new BrushGridItem(3, "White Border", DEFAULT_VERSION_CODE),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_01", R.drawable.simple_02_01, -2894893, 0, 0, 0, "whiteborder1"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_02", R.drawable.simple_02_02, -1054669, 0, 0, 0, "whiteborder2"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_03", R.drawable.simple_02_03, -1071472, 0, 0, 0, "whiteborder3"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_04", R.drawable.simple_02_04, -45187, 0, 0, 0, "whiteborder4"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_05", R.drawable.simple_02_05, -445645, 0, 0, 0, "whiteborder5"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_06", R.drawable.simple_02_06, -39363, 0, 0, 0, "whiteborder6"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_07", R.drawable.simple_02_07, -9547715, 0, 0, 0, "whiteborder7"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_08", R.drawable.simple_02_08, -5535028, 0, 0, 0, "whiteborder8"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_09", R.drawable.simple_02_09, -11211845, 0, 0, 0, "whiteborder9"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_10", R.drawable.simple_02_10, -16749360, 0, 0, 0, "whiteborder10"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_11", R.drawable.simple_02_11, -9969423, 0, 0, 0, "whiteborder11"),
            new BrushGridItem(3, BrushEffectType.BORDER, "simple_02_12", R.drawable.simple_02_12, -14540254, 0, 0, 0, "whiteborder12")
    };

    /**
     * Matches the Normal group argument for argument except for the BrushEffectType (SHADOW), the
     * simple_03_NN previews and the keys. For example, item 8 passes -6785859 in both groups. Any
     * visual difference between a Shadow preset and the Normal preset at the same index therefore
     * comes from the effect type and the preview, not from the numeric arguments.
     */
    public static final BrushGridItem[] SHADOW_BRUSH_TYPE = {
            new BrushGridItem(4, "Shadow", DEFAULT_VERSION_CODE),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_01", R.drawable.simple_03_01, -1, 0, 0, 0, "shadow1"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_02", R.drawable.simple_03_02, -1691, 0, 0, 0, "shadow2"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_03", R.drawable.simple_03_03, -1071472, 0, 0, 0, "shadow3"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_04", R.drawable.simple_03_04, -442964, 0, 0, 0, "shadow4"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_05", R.drawable.simple_03_05, -445645, 0, 0, 0, "shadow5"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_06", R.drawable.simple_03_06, -39363, 0, 0, 0, "shadow6"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_07", R.drawable.simple_03_07, -8756410, 0, 0, 0, "shadow7"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_08", R.drawable.simple_03_08, -6785859, 0, 0, 0, "shadow8"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_09", R.drawable.simple_03_09, -16723826, 0, 0, 0, "shadow9"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_10", R.drawable.simple_03_10, -16749360, 0, 0, 0, "shadow10"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_11", R.drawable.simple_03_11, -10766871, 0, 0, 0, "shadow11"),
            new BrushGridItem(4, BrushEffectType.SHADOW, "simple_03_12", R.drawable.simple_03_12, -16777216, 0, 0, 0, "shadow12")
    };

    /**
     * Uses the same layout, with only the fifth argument nonzero and a value set of its own that
     * matches no other group's. The display label "See-Through" and the keys "seethrough1" through
     * "seethrough12" are separate strings, so changing the label does not change the keys. The
     * previews are simple_04_NN.
     */
    public static final BrushGridItem[] SEE_THROUGH_BRUSH_TYPE = {
            new BrushGridItem(5, "See-Through", DEFAULT_VERSION_CODE),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_01", R.drawable.simple_04_01, -1711276033, 0, 0, 0, "seethrough1"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_02", R.drawable.simple_04_02, -1711277723, 0, 0, 0, "seethrough2"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_03", R.drawable.simple_04_03, -1712347504, 0, 0, 0, "seethrough3"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_04", R.drawable.simple_04_04, -1711718996, 0, 0, 0, "seethrough4"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_05", R.drawable.simple_04_05, -1711721677, 0, 0, 0, "seethrough5"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_06", R.drawable.simple_04_06, -1711315395, 0, 0, 0, "seethrough6"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_07", R.drawable.simple_04_07, -1720032442, 0, 0, 0, "seethrough7"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_08", R.drawable.simple_04_08, -1718061891, 0, 0, 0, "seethrough8"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_09", R.drawable.simple_04_09, -1727999858, 0, 0, 0, "seethrough9"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_10", R.drawable.simple_04_10, -1728025392, 0, 0, 0, "seethrough10"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_11", R.drawable.simple_04_11, -1722042903, 0, 0, 0, "seethrough11"),
            new BrushGridItem(5, BrushEffectType.SEE_THROUGH, "simple_04_12", R.drawable.simple_04_12, -1728053248, 0, 0, 0, "seethrough12")
    };

    /**
     * The first group in declaration order whose items pass a nonzero seventh argument. Every Neon
     * item sets both the fifth and the seventh, while the sixth and eighth stay 0. Item 5, for
     * example, passes -44213 and -4194304. The previews and name strings switch to the neon_01_NN
     * family.
     */
    public static final BrushGridItem[] NEON_BRUSH_TYPE = {
            new BrushGridItem(6, "Neon", DEFAULT_VERSION_CODE),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_01", R.drawable.neon_01_01, -1, 0, -524429, 0, "neon1"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_02", R.drawable.neon_01_02, -1127, 0, -786640, 0, "neon2"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_03", R.drawable.neon_01_03, -1000022, 0, -34263, 0, "neon3"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_04", R.drawable.neon_01_04, -1081406, 0, -65383, 0, "neon4"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_05", R.drawable.neon_01_05, -44213, 0, -4194304, 0, "neon5"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_06", R.drawable.neon_01_06, -1415887, 0, -5887231, 0, "neon6"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_07", R.drawable.neon_01_07, -8562904, 0, -7843840, 0, "neon7"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_08", R.drawable.neon_01_08, -8041283, 0, -10153798, 0, "neon8"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_09", R.drawable.neon_01_09, -15073354, 0, -16598914, 0, "neon9"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_10", R.drawable.neon_01_10, -16746523, 0, -16748070, 0, "neon10"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_11", R.drawable.neon_01_11, -8336909, 0, -16747777, 0, "neon11"),
            new BrushGridItem(6, BrushEffectType.NEON, "neon_01_12", R.drawable.neon_01_12, -14540254, 0, -589979, 0, "neon12")
    };

    /**
     * Uses the Neon layout: fifth and seventh arguments nonzero, sixth and eighth 0, with
     * neon_02_NN previews. Items 1, 5, 6, 7, 9, 10 and 12 reuse the Neon group's fifth argument at
     * the same index but pass a different seventh. Item 5, for example, has -44213 with -17223
     * here, against -44213 with -4194304 in Neon. Item 2 passes -1 as its seventh argument.
     */
    public static final BrushGridItem[] INNER_BRUSH_TYPE = {
            new BrushGridItem(7, "Innerglow", DEFAULT_VERSION_CODE),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_01", R.drawable.neon_02_01, -1, 0, -3482, 0, "innerglow1"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_02", R.drawable.neon_02_02, -1684, 0, -1, 0, "innerglow2"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_03", R.drawable.neon_02_03, -1071472, 0, -4376, 0, "innerglow3"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_04", R.drawable.neon_02_04, -36923, 0, -6155, 0, "innerglow4"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_05", R.drawable.neon_02_05, -44213, 0, -17223, 0, "innerglow5"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_06", R.drawable.neon_02_06, -1415887, 0, -344152, 0, "innerglow6"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_07", R.drawable.neon_02_07, -8562904, 0, -1000066, 0, "innerglow7"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_08", R.drawable.neon_02_08, -8835133, 0, -3101961, 0, "innerglow8"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_09", R.drawable.neon_02_09, -15073354, 0, -2621454, 0, "innerglow9"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_10", R.drawable.neon_02_10, -16746523, 0, -6173711, 0, "innerglow10"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_11", R.drawable.neon_02_11, -11944964, 0, -3475457, 0, "innerglow11"),
            new BrushGridItem(7, BrushEffectType.INNER, "neon_02_12", R.drawable.neon_02_12, -14540254, 0, -8092540, 0, "innerglow12")
    };

    /**
     * The only group whose items pass a nonzero sixth argument, so all three of the fifth, sixth
     * and seventh slots are in use. Items 1 and 5 through 11 pass the same value as fifth and
     * seventh, for example -103573 twice in item 5. Items 2, 3, 4 and 12 pass different values
     * there. Item 12 is the only item with -16777216 as its seventh argument.
     */
    public static final BrushGridItem[] IN_OUT_BRUSH_TYPE = {
            new BrushGridItem(8, "In-Out", DEFAULT_VERSION_CODE),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_01", R.drawable.neon_03_01, -1, -1713083, -1, 0, "inout1"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_02", R.drawable.neon_03_02, -1059780, -1, -1322691, 0, "inout2"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_03", R.drawable.neon_03_03, -18505, -1, -17991, 0, "inout3"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_04", R.drawable.neon_03_04, -36923, -11283, -2463056, 0, "inout4"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_05", R.drawable.neon_03_05, -103573, -6940, -103573, 0, "inout5"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_06", R.drawable.neon_03_06, -1142167, -79178, -1142167, 0, "inout6"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_07", R.drawable.neon_03_07, -7441067, -1586500, -7441067, 0, "inout7"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_08", R.drawable.neon_03_08, -4741377, -1, -4741377, 0, "inout8"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_09", R.drawable.neon_03_09, -6759731, -1, -6759731, 0, "inout9"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_10", R.drawable.neon_03_10, -13664313, -4073492, -13664313, 0, "inout10"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_11", R.drawable.neon_03_11, -7747585, -1, -7747585, 0, "inout11"),
            new BrushGridItem(8, BrushEffectType.IN_OUT, "neon_03_12", R.drawable.neon_03_12, -14540254, -10790053, -16777216, 0, "inout12")
    };

    /**
     * Carries group number 17, even though it is declared between groups 8 and 9. Every item
     * passes -1 as its fifth argument and 0 as its sixth and eighth, so the seventh argument is
     * the only number that differs between Beam presets. The previews use the neon_04_NN family,
     * continuing from In-Out's neon_03_NN.
     */
    public static final BrushGridItem[] BEAM_BRUSH_TYPE = {
            new BrushGridItem(17, "Beam", DEFAULT_VERSION_CODE),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_01", R.drawable.neon_04_01, -1, 0, -284, 0, "beam1"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_02", R.drawable.neon_04_02, -1, 0, -1691, 0, "beam2"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_03", R.drawable.neon_04_03, -1, 0, -21421, 0, "beam3"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_04", R.drawable.neon_04_04, -1, 0, -65385, 0, "beam4"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_05", R.drawable.neon_04_05, -1, 0, -65536, 0, "beam5"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_06", R.drawable.neon_04_06, -1, 0, -51712, 0, "beam6"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_07", R.drawable.neon_04_07, -1, 0, -5410304, 0, "beam7"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_08", R.drawable.neon_04_08, -1, 0, -10026799, 0, "beam8"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_09", R.drawable.neon_04_09, -1, 0, -16711762, 0, "beam9"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_10", R.drawable.neon_04_10, -1, 0, -16743169, 0, "beam10"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_11", R.drawable.neon_04_11, -1, 0, -10223619, 0, "beam11"),
            new BrushGridItem(17, BrushEffectType.BEAM, "neon_04_12", R.drawable.neon_04_12, -1, 0, -16777216, 0, "beam12")
    };

    /**
     * The first texture-style group: the fifth, sixth and seventh arguments are all 0, and the
     * eighth slot holds a drawable reference instead of 0. The texture index matches the item
     * index, so item N pairs preview pattern_01_NN with texture pattern_a_NN. The texture letters
     * continue in order through the next three groups: b, c and d.
     */
    public static final BrushGridItem[] PATTERN_BRUSH_TYPE = {
            new BrushGridItem(9, "Pattern", DEFAULT_VERSION_CODE),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_01", R.drawable.pattern_01_01, 0, 0, 0, R.drawable.pattern_a_01, "pattern1"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_02", R.drawable.pattern_01_02, 0, 0, 0, R.drawable.pattern_a_02, "pattern2"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_03", R.drawable.pattern_01_03, 0, 0, 0, R.drawable.pattern_a_03, "pattern3"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_04", R.drawable.pattern_01_04, 0, 0, 0, R.drawable.pattern_a_04, "pattern4"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_05", R.drawable.pattern_01_05, 0, 0, 0, R.drawable.pattern_a_05, "pattern5"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_06", R.drawable.pattern_01_06, 0, 0, 0, R.drawable.pattern_a_06, "pattern6"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_07", R.drawable.pattern_01_07, 0, 0, 0, R.drawable.pattern_a_07, "pattern7"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_08", R.drawable.pattern_01_08, 0, 0, 0, R.drawable.pattern_a_08, "pattern8"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_09", R.drawable.pattern_01_09, 0, 0, 0, R.drawable.pattern_a_09, "pattern9"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_10", R.drawable.pattern_01_10, 0, 0, 0, R.drawable.pattern_a_10, "pattern10"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_11", R.drawable.pattern_01_11, 0, 0, 0, R.drawable.pattern_a_11, "pattern11"),
            new BrushGridItem(9, BrushEffectType.PATTERN, "pattern_01_12", R.drawable.pattern_01_12, 0, 0, 0, R.drawable.pattern_a_12, "pattern12")
    };

    /**
     * Uses the same texture layout, with BrushEffectType.PIN_DOT, previews pattern_02_NN and
     * textures pattern_b_NN. The display label is "Small dot" and the keys are "smalldot1" to
     * "smalldot12". None of these strings is derived from the array's name.
     */
    public static final BrushGridItem[] PIN_DOT_BRUSH_TYPE = {
            new BrushGridItem(10, "Small dot", DEFAULT_VERSION_CODE),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_01", R.drawable.pattern_02_01, 0, 0, 0, R.drawable.pattern_b_01, "smalldot1"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_02", R.drawable.pattern_02_02, 0, 0, 0, R.drawable.pattern_b_02, "smalldot2"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_03", R.drawable.pattern_02_03, 0, 0, 0, R.drawable.pattern_b_03, "smalldot3"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_04", R.drawable.pattern_02_04, 0, 0, 0, R.drawable.pattern_b_04, "smalldot4"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_05", R.drawable.pattern_02_05, 0, 0, 0, R.drawable.pattern_b_05, "smalldot5"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_06", R.drawable.pattern_02_06, 0, 0, 0, R.drawable.pattern_b_06, "smalldot6"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_07", R.drawable.pattern_02_07, 0, 0, 0, R.drawable.pattern_b_07, "smalldot7"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_08", R.drawable.pattern_02_08, 0, 0, 0, R.drawable.pattern_b_08, "smalldot8"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_09", R.drawable.pattern_02_09, 0, 0, 0, R.drawable.pattern_b_09, "smalldot9"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_10", R.drawable.pattern_02_10, 0, 0, 0, R.drawable.pattern_b_10, "smalldot10"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_11", R.drawable.pattern_02_11, 0, 0, 0, R.drawable.pattern_b_11, "smalldot11"),
            new BrushGridItem(10, BrushEffectType.PIN_DOT, "pattern_02_12", R.drawable.pattern_02_12, 0, 0, 0, R.drawable.pattern_b_12, "smalldot12")
    };

    /**
     * The array is named POLK_DOT_BRUSH_TYPE, but its items use BrushEffectType.POLKA_DOT. Code
     * that looks up either name must use the spelling as written. The label is "Medium dot", the
     * previews are pattern_03_NN and the textures are pattern_c_NN, again paired by index.
     */
    public static final BrushGridItem[] POLK_DOT_BRUSH_TYPE = {
            new BrushGridItem(11, "Medium dot", DEFAULT_VERSION_CODE),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_01", R.drawable.pattern_03_01, 0, 0, 0, R.drawable.pattern_c_01, "mediumdot1"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_02", R.drawable.pattern_03_02, 0, 0, 0, R.drawable.pattern_c_02, "mediumdot2"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_03", R.drawable.pattern_03_03, 0, 0, 0, R.drawable.pattern_c_03, "mediumdot3"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_04", R.drawable.pattern_03_04, 0, 0, 0, R.drawable.pattern_c_04, "mediumdot4"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_05", R.drawable.pattern_03_05, 0, 0, 0, R.drawable.pattern_c_05, "mediumdot5"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_06", R.drawable.pattern_03_06, 0, 0, 0, R.drawable.pattern_c_06, "mediumdot6"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_07", R.drawable.pattern_03_07, 0, 0, 0, R.drawable.pattern_c_07, "mediumdot7"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_08", R.drawable.pattern_03_08, 0, 0, 0, R.drawable.pattern_c_08, "mediumdot8"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_09", R.drawable.pattern_03_09, 0, 0, 0, R.drawable.pattern_c_09, "mediumdot9"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_10", R.drawable.pattern_03_10, 0, 0, 0, R.drawable.pattern_c_10, "mediumdot10"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_11", R.drawable.pattern_03_11, 0, 0, 0, R.drawable.pattern_c_11, "mediumdot11"),
            new BrushGridItem(11, BrushEffectType.POLKA_DOT, "pattern_03_12", R.drawable.pattern_03_12, 0, 0, 0, R.drawable.pattern_c_12, "mediumdot12")
    };

    /**
     * Keeps the texture layout but takes its previews from the special_01_NN family while its
     * textures stay in the pattern series as pattern_d_NN. Item 7, for example, pairs
     * special_01_07 with pattern_d_07. Renaming one family does not require renaming the other,
     * but the index pairing must stay aligned.
     */
    public static final BrushGridItem[] GLITTER_BRUSH_TYPE = {
            new BrushGridItem(12, "Glitter", DEFAULT_VERSION_CODE),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_01", R.drawable.special_01_01, 0, 0, 0, R.drawable.pattern_d_01, "glitter1"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_02", R.drawable.special_01_02, 0, 0, 0, R.drawable.pattern_d_02, "glitter2"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_03", R.drawable.special_01_03, 0, 0, 0, R.drawable.pattern_d_03, "glitter3"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_04", R.drawable.special_01_04, 0, 0, 0, R.drawable.pattern_d_04, "glitter4"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_05", R.drawable.special_01_05, 0, 0, 0, R.drawable.pattern_d_05, "glitter5"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_06", R.drawable.special_01_06, 0, 0, 0, R.drawable.pattern_d_06, "glitter6"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_07", R.drawable.special_01_07, 0, 0, 0, R.drawable.pattern_d_07, "glitter7"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_08", R.drawable.special_01_08, 0, 0, 0, R.drawable.pattern_d_08, "glitter8"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_09", R.drawable.special_01_09, 0, 0, 0, R.drawable.pattern_d_09, "glitter9"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_10", R.drawable.special_01_10, 0, 0, 0, R.drawable.pattern_d_10, "glitter10"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_11", R.drawable.special_01_11, 0, 0, 0, R.drawable.pattern_d_11, "glitter11"),
            new BrushGridItem(12, BrushEffectType.GLITTER, "special_01_12", R.drawable.special_01_12, 0, 0, 0, R.drawable.pattern_d_12, "glitter12")
    };

    /**
     * Previews come from special_03_NN, although this group is declared before Dashed2, which uses
     * special_02_NN. Keys join "dashed1" with the index, giving "dashed11" through "dashed19" and
     * then "dashed110", "dashed111", "dashed112". Only the fifth argument is nonzero, and its
     * values match the Normal group's except item 8. That item passes -5535028, the value White
     * Border's item 8 also uses, in place of -6785859.
     */
    public static final BrushGridItem[] DASHED_LINE_BRUSH_TYPE = {
            new BrushGridItem(13, "Dashed1", DEFAULT_VERSION_CODE),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_01", R.drawable.special_03_01, -1, 0, 0, 0, "dashed11"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_02", R.drawable.special_03_02, -1691, 0, 0, 0, "dashed12"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_03", R.drawable.special_03_03, -1071472, 0, 0, 0, "dashed13"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_04", R.drawable.special_03_04, -442964, 0, 0, 0, "dashed14"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_05", R.drawable.special_03_05, -445645, 0, 0, 0, "dashed15"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_06", R.drawable.special_03_06, -39363, 0, 0, 0, "dashed16"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_07", R.drawable.special_03_07, -8756410, 0, 0, 0, "dashed17"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_08", R.drawable.special_03_08, -5535028, 0, 0, 0, "dashed18"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_09", R.drawable.special_03_09, -16723826, 0, 0, 0, "dashed19"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_10", R.drawable.special_03_10, -16749360, 0, 0, 0, "dashed110"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_11", R.drawable.special_03_11, -10766871, 0, 0, 0, "dashed111"),
            new BrushGridItem(13, BrushEffectType.DASHED_LINE, "special_03_12", R.drawable.special_03_12, -16777216, 0, 0, 0, "dashed112")
    };

    /**
     * Both the fifth and seventh arguments are nonzero here, with special_02_NN previews and keys
     * "dashed21" to "dashed212". The seventh-argument values at items 3, 4 and 6 through 11 equal
     * White Border's fifth-argument values at the same index. Item 3, for example, has -1071472 in
     * both places. Items 3, 9 and 12 pass -1 as the fifth argument.
     */
    public static final BrushGridItem[] DASH_BRUSH_TYPE = {
            new BrushGridItem(14, "Dashed2", DEFAULT_VERSION_CODE),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_01", R.drawable.special_02_01, -4022652, 0, -1, 0, "dashed21"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_02", R.drawable.special_02_02, -22939, 0, -1691, 0, "dashed22"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_03", R.drawable.special_02_03, -1, 0, -1071472, 0, "dashed23"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_04", R.drawable.special_02_04, -7471106, 0, -45187, 0, "dashed24"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_05", R.drawable.special_02_05, -13421773, 0, -179655, 0, "dashed25"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_06", R.drawable.special_02_06, -13878095, 0, -39363, 0, "dashed26"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_07", R.drawable.special_02_07, -4398919, 0, -9547715, 0, "dashed27"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_08", R.drawable.special_02_08, -3955, 0, -5535028, 0, "dashed28"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_09", R.drawable.special_02_09, -1, 0, -11211845, 0, "dashed29"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_10", R.drawable.special_02_10, -3023712, 0, -16749360, 0, "dashed210"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_11", R.drawable.special_02_11, -35542, 0, -9969423, 0, "dashed211"),
            new BrushGridItem(14, BrushEffectType.DASH, "special_02_12", R.drawable.special_02_12, -1, 0, -16777216, 0, "dashed212")
    };

    /**
     * Uses the twelve-argument constructor in this order: group number, BrushEffectType, name
     * string, preview drawable, a matching drawable named with an "_h" suffix, four numbered
     * drawables, two booleans and a key. For item N the four drawables are roll_heartNN_01 to
     * roll_heartNN_04. The two booleans change from item to item, for example true,false for item
     * 1 and false,true for item 2. Keys join "roll1" with the index.
     */
    public static final BrushGridItem[] ROLLING_HEART_BRUSH_TYPE = {
            new BrushGridItem(15, "Heart", DEFAULT_VERSION_CODE),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_01", R.drawable.roll_01_01, R.drawable.roll_01_01_h, R.drawable.roll_heart01_01,
                    R.drawable.roll_heart01_02, R.drawable.roll_heart01_03, R.drawable.roll_heart01_04, true, false, "roll11"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_02", R.drawable.roll_01_02, R.drawable.roll_01_02_h, R.drawable.roll_heart02_01,
                    R.drawable.roll_heart02_02, R.drawable.roll_heart02_03, R.drawable.roll_heart02_04, false, true, "roll12"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_03", R.drawable.roll_01_03, R.drawable.roll_01_03_h, R.drawable.roll_heart03_01,
                    R.drawable.roll_heart03_02, R.drawable.roll_heart03_03, R.drawable.roll_heart03_04, true, true, "roll13"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_04", R.drawable.roll_01_04, R.drawable.roll_01_04_h, R.drawable.roll_heart04_01,
                    R.drawable.roll_heart04_02, R.drawable.roll_heart04_03, R.drawable.roll_heart04_04, true, true, "roll14"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_05", R.drawable.roll_01_05, R.drawable.roll_01_05_h, R.drawable.roll_heart05_01,
                    R.drawable.roll_heart05_02, R.drawable.roll_heart05_03, R.drawable.roll_heart05_04, true, false, "roll15"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_06", R.drawable.roll_01_06, R.drawable.roll_01_06_h, R.drawable.roll_heart06_01,
                    R.drawable.roll_heart06_02, R.drawable.roll_heart06_03, R.drawable.roll_heart06_04, true, true, "roll16"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_07", R.drawable.roll_01_07, R.drawable.roll_01_07_h, R.drawable.roll_heart07_01,
                    R.drawable.roll_heart07_02, R.drawable.roll_heart07_03, R.drawable.roll_heart07_04, true, false, "roll17"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_08", R.drawable.roll_01_08, R.drawable.roll_01_08_h, R.drawable.roll_heart08_01,
                    R.drawable.roll_heart08_02, R.drawable.roll_heart08_03, R.drawable.roll_heart08_04, true, false, "roll18"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_09", R.drawable.roll_01_09, R.drawable.roll_01_09_h, R.drawable.roll_heart09_01,
                    R.drawable.roll_heart09_02, R.drawable.roll_heart09_03, R.drawable.roll_heart09_04, false, false, "roll19"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_10", R.drawable.roll_01_10, R.drawable.roll_01_10_h, R.drawable.roll_heart10_01,
                    R.drawable.roll_heart10_02, R.drawable.roll_heart10_03, R.drawable.roll_heart10_04, true, false, "roll110"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_11", R.drawable.roll_01_11, R.drawable.roll_01_11_h, R.drawable.roll_heart11_01,
                    R.drawable.roll_heart11_02, R.drawable.roll_heart11_03, R.drawable.roll_heart11_04, false, false, "roll111"),
            new BrushGridItem(15, BrushEffectType.ROLLING_HEART, "roll_01_12", R.drawable.roll_01_12, R.drawable.roll_01_12_h, R.drawable.roll_heart12_01,
                    R.drawable.roll_heart12_02, R.drawable.roll_heart12_03, 0, false, false, "roll112")
    };

    /**
     * The array is named ROLLING_STAR_BRUSH_TYPE, but its items use BrushEffectType.ROLLING_START,
     * the spelling any lookup must match. For item N the four drawables are roll_starNN_01 to
     * roll_starNN_04, and the previews are roll_02_NN with roll_02_NN_h. Keys join "roll2" with
     * the index. Seven items pass true for both booleans, and item 7 passes false for both.
     */
    public static final BrushGridItem[] ROLLING_STAR_BRUSH_TYPE = {
            new BrushGridItem(16, "Star", DEFAULT_VERSION_CODE),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_01", R.drawable.roll_02_01, R.drawable.roll_02_01_h, R.drawable.roll_star01_01,
                    R.drawable.roll_star01_02, R.drawable.roll_star01_03, R.drawable.roll_star01_04, true, true, "roll21"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_02", R.drawable.roll_02_02, R.drawable.roll_02_02_h, R.drawable.roll_star02_01,
                    R.drawable.roll_star02_02, R.drawable.roll_star02_03, R.drawable.roll_star02_04, true, true, "roll22"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_03", R.drawable.roll_02_03, R.drawable.roll_02_03_h, R.drawable.roll_star03_01,
                    R.drawable.roll_star03_02, R.drawable.roll_star03_03, R.drawable.roll_star03_04, true, true, "roll23"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_04", R.drawable.roll_02_04, R.drawable.roll_02_04_h, R.drawable.roll_star04_01,
                    R.drawable.roll_star04_02, R.drawable.roll_star04_03, R.drawable.roll_star04_04, true, false, "roll24"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_05", R.drawable.roll_02_05, R.drawable.roll_02_05_h, R.drawable.roll_star05_01,
                    R.drawable.roll_star05_02, R.drawable.roll_star05_03, R.drawable.roll_star05_04, true, true, "roll25"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_06", R.drawable.roll_02_06, R.drawable.roll_02_06_h, R.drawable.roll_star06_01,
                    R.drawable.roll_star06_02, R.drawable.roll_star06_03, R.drawable.roll_star06_04, true, true, "roll26"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_07", R.drawable.roll_02_07, R.drawable.roll_02_07_h, R.drawable.roll_star07_01,
                    R.drawable.roll_star07_02, R.drawable.roll_star07_03, R.drawable.roll_star07_04, false, false, "roll27"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_08", R.drawable.roll_02_08, R.drawable.roll_02_08_h, R.drawable.roll_star08_01,
                    R.drawable.roll_star08_02, R.drawable.roll_star08_03, R.drawable.roll_star08_04, true, true, "roll28"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_09", R.drawable.roll_02_09, R.drawable.roll_02_09_h, R.drawable.roll_star09_01,
                    R.drawable.roll_star09_02, R.drawable.roll_star09_03, R.drawable.roll_star09_04, false, true, "roll29"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_10", R.drawable.roll_02_10, R.drawable.roll_02_10_h, R.drawable.roll_star10_01,
                    R.drawable.roll_star10_02, R.drawable.roll_star10_03, R.drawable.roll_star10_04, false, true, "roll210"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_11", R.drawable.roll_02_11, R.drawable.roll_02_11_h, R.drawable.roll_star11_01,
                    R.drawable.roll_star11_02, R.drawable.roll_star11_03, R.drawable.roll_star11_04, true, true, "roll211"),
            new BrushGridItem(16, BrushEffectType.ROLLING_START, "roll_02_12", R.drawable.roll_02_12, R.drawable.roll_02_12_h, R.drawable.roll_star12_01,
                    R.drawable.roll_star12_02, R.drawable.roll_star12_03, R.drawable.roll_star12_04, false, true, "roll212")
    };

    /**
     * One of the two headers built with VERSION_CODE_32 rather than DEFAULT_VERSION_CODE. The
     * items follow the rolling layout, with roll_03_NN previews and roll_noteNN_01 to
     * roll_noteNN_04 drawables. Keys run from "roll31" to "roll312". Only items 3, 9 and 12 pass
     * true for both booleans.
     */
    public static final BrushGridItem[] ROLLING_NOTE_BRUSH_TYPE = {
            new BrushGridItem(18, "Musical", VERSION_CODE_32),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_01", R.drawable.roll_03_01, R.drawable.roll_03_01_h, R.drawable.roll_note01_01,
                    R.drawable.roll_note01_02, R.drawable.roll_note01_03, R.drawable.roll_note01_04, true, false, "roll31"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_02", R.drawable.roll_03_02, R.drawable.roll_03_02_h, R.drawable.roll_note02_01,
                    R.drawable.roll_note02_02, R.drawable.roll_note02_03, R.drawable.roll_note02_04, false, false, "roll32"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_03", R.drawable.roll_03_03, R.drawable.roll_03_03_h, R.drawable.roll_note03_01,
                    R.drawable.roll_note03_02, R.drawable.roll_note03_03, R.drawable.roll_note03_04, true, true, "roll33"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_04", R.drawable.roll_03_04, R.drawable.roll_03_04_h, R.drawable.roll_note04_01,
                    R.drawable.roll_note04_02, R.drawable.roll_note04_03, R.drawable.roll_note04_04, true, false, "roll34"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_05", R.drawable.roll_03_05, R.drawable.roll_03_05_h, R.drawable.roll_note05_01,
                    R.drawable.roll_note05_02, R.drawable.roll_note05_03, R.drawable.roll_note05_04, true, false, "roll35"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_06", R.drawable.roll_03_06, R.drawable.roll_03_06_h, R.drawable.roll_note06_01,
                    R.drawable.roll_note06_02, R.drawable.roll_note06_03, R.drawable.roll_note06_04, false, false, "roll36"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_07", R.drawable.roll_03_07, R.drawable.roll_03_07_h, R.drawable.roll_note07_01,
                    R.drawable.roll_note07_02, R.drawable.roll_note07_03, R.drawable.roll_note07_04, true, false, "roll37"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_08", R.drawable.roll_03_08, R.drawable.roll_03_08_h, R.drawable.roll_note08_01,
                    R.drawable.roll_note08_02, R.drawable.roll_note08_03, R.drawable.roll_note08_04, true, false, "roll38"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_09", R.drawable.roll_03_09, R.drawable.roll_03_09_h, R.drawable.roll_note09_01,
                    R.drawable.roll_note09_02, R.drawable.roll_note09_03, R.drawable.roll_note09_04, true, true, "roll39"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_10", R.drawable.roll_03_10, R.drawable.roll_03_10_h, R.drawable.roll_note10_01,
                    R.drawable.roll_note10_02, R.drawable.roll_note10_03, R.drawable.roll_note10_04, true, false, "roll310"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_11", R.drawable.roll_03_11, R.drawable.roll_03_11_h, R.drawable.roll_note11_01,
                    R.drawable.roll_note11_02, R.drawable.roll_note11_03, R.drawable.roll_note11_04, false, false, "roll311"),
            new BrushGridItem(18, BrushEffectType.ROLLING_NOTE, "roll_03_12", R.drawable.roll_03_12, R.drawable.roll_03_12_h, R.drawable.roll_note12_01,
                    R.drawable.roll_note12_02, R.drawable.roll_note12_03, R.drawable.roll_note12_04, true, true, "roll312")
    };

    /**
     * The second header built with VERSION_CODE_32, with the label "Animal Footprints". It is the
     * only rolling group in which every item passes false for both booleans, so the two flags
     * never vary within it. Item N uses roll_04_NN, roll_04_NN_h and roll_stepNN_01 through
     * roll_stepNN_04. Keys run from "roll41" to "roll412".
     */
    public static final BrushGridItem[] ROLLING_STEP_BRUSH_TYPE = {
            new BrushGridItem(19, "Animal Footprints", VERSION_CODE_32),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_01", R.drawable.roll_04_01, R.drawable.roll_04_01_h, R.drawable.roll_step01_01,
                    R.drawable.roll_step01_02, R.drawable.roll_step01_03, R.drawable.roll_step01_04, false, false, "roll41"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_02", R.drawable.roll_04_02, R.drawable.roll_04_02_h, R.drawable.roll_step02_01,
                    R.drawable.roll_step02_02, R.drawable.roll_step02_03, R.drawable.roll_step02_04, false, false, "roll42"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_03", R.drawable.roll_04_03, R.drawable.roll_04_03_h, R.drawable.roll_step03_01,
                    R.drawable.roll_step03_02, R.drawable.roll_step03_03, R.drawable.roll_step03_04, false, false, "roll43"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_04", R.drawable.roll_04_04, R.drawable.roll_04_04_h, R.drawable.roll_step04_01,
                    R.drawable.roll_step04_02, R.drawable.roll_step04_03, R.drawable.roll_step04_04, false, false, "roll44"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_05", R.drawable.roll_04_05, R.drawable.roll_04_05_h, R.drawable.roll_step05_01,
                    R.drawable.roll_step05_02, R.drawable.roll_step05_03, R.drawable.roll_step05_04, false, false, "roll45"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_06", R.drawable.roll_04_06, R.drawable.roll_04_06_h, R.drawable.roll_step06_01,
                    R.drawable.roll_step06_02, R.drawable.roll_step06_03, R.drawable.roll_step06_04, false, false, "roll46"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_07", R.drawable.roll_04_07, R.drawable.roll_04_07_h, R.drawable.roll_step07_01,
                    R.drawable.roll_step07_02, R.drawable.roll_step07_03, R.drawable.roll_step07_04, false, false, "roll47"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_08", R.drawable.roll_04_08, R.drawable.roll_04_08_h, R.drawable.roll_step08_01,
                    R.drawable.roll_step08_02, R.drawable.roll_step08_03, R.drawable.roll_step08_04, false, false, "roll48"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_09", R.drawable.roll_04_09, R.drawable.roll_04_09_h, R.drawable.roll_step09_01,
                    R.drawable.roll_step09_02, R.drawable.roll_step09_03, R.drawable.roll_step09_04, false, false, "roll49"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_10", R.drawable.roll_04_10, R.drawable.roll_04_10_h, R.drawable.roll_step10_01,
                    R.drawable.roll_step10_02, R.drawable.roll_step10_03, R.drawable.roll_step10_04, false, false, "roll410"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_11", R.drawable.roll_04_11, R.drawable.roll_04_11_h, R.drawable.roll_step11_01,
                    R.drawable.roll_step11_02, R.drawable.roll_step11_03, R.drawable.roll_step11_04, false, false, "roll411"),
            new BrushGridItem(19, BrushEffectType.ROLLING_STEP, "roll_04_12", R.drawable.roll_04_12, R.drawable.roll_04_12_h, R.drawable.roll_step12_01,
                    R.drawable.roll_step12_02, R.drawable.roll_step12_03, R.drawable.roll_step12_04, false, false, "roll412")
    };
}
