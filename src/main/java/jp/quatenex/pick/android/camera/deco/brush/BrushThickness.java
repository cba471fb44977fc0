/*
 * Lists eight brush thickness steps. Each step holds a line width, a narrower width for dashed
 * brushes, a scale for rolling images, and a separate int returned by getIntNClickThickness.
 */
package jp.quatenex.pick.android.camera.deco.brush;

public enum BrushThickness {
    THICKNESS_0(4, 3, 0.22f, 8), THICKNESS_1(6, 5, 0.38f, 10), THICKNESS_2(12, 8, 0.5f, 14), THICKNESS_3(18, 12, 0.8f, 20), THICKNESS_4(28, 16, 1.0f,
            30), THICKNESS_5(36, 21, 1.35f, 42), THICKNESS_6(46, 28, 2.0f, 54), THICKNESS_7(100, 32, 2.2f, 100);

    int thickness;
    int dashedLineThickness;
    public float rollingImageRatio;
    int nClick;

    private BrushThickness(int thickness, int dashedLineThickness, float rollingImageRatio, int nClickThickness) {
        this.thickness = thickness;
        this.dashedLineThickness = dashedLineThickness;
        this.rollingImageRatio = rollingImageRatio;
        this.nClick = nClickThickness;
    }

    public int getIntThickness(BrushThicknessType thicknessType) {
        // Only DASH picks the dashed width: THICKNESS_3 gives 12 for DASH and 18 for any other
        // type.
        return (thicknessType == BrushThicknessType.DASH) ? dashedLineThickness : thickness;
    }

    public int getIntNClickThickness() {
        return nClick;
    }
}
