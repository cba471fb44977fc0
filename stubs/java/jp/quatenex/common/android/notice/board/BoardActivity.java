// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// its board screen: the board's title (BoardInfo.headerTitle) and, with no notice service here,
// a line saying the board has no posts.
package jp.quatenex.common.android.notice.board;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.board.model.BoardInfo;

public class BoardActivity extends Activity {

    public static final String EXTRA_CATEGORY = "category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BoardInfo info = LineNoticeConfig.getBoardInfo();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView header = new TextView(this);
        header.setText(info.headerTitle != null ? info.headerTitle : getIntent().getStringExtra(EXTRA_CATEGORY));
        if (info.headerResId != 0) {
            header.setBackgroundResource(info.headerResId);
        }
        root.addView(header);

        TextView empty = new TextView(this);
        empty.setText("No posts.");
        root.addView(empty);

        setContentView(root);
    }
}
