package jp.quatenex.pick.android.camera.deco.model;

/**
 * Lists the three text tabs, each with a fixed tab index and mutable grid position fields.
 */
public enum TextTabType {

    HISTORY(0),
    FONT(1),
    DOWNLOAD(2);

    public int gridIndex;

    public int gridYPosition;

    public int tabIdx;

    private TextTabType(int _tabIdx) {
        this.tabIdx = _tabIdx;
    }
}
