// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// how the board screen looks.
package jp.quatenex.common.android.notice.board.model;

public class BoardInfo {
    /** Days a post is marked new. */
    public int newMarkTerm;
    public String category;
    public String headerTitle;
    public int headerResId;
}
