// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the number of new posts on a board.
package jp.quatenex.common.android.notice.board.model;

public class BoardNewCount {

    private final int newCount;

    public BoardNewCount(int newCount) {
        this.newCount = newCount;
    }

    public int getNewCount() {
        return newCount;
    }
}
