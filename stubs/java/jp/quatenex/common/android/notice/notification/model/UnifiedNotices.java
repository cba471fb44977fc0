// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the new-post count and app info fetched together, each with its own result flag.
package jp.quatenex.common.android.notice.notification.model;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;

public class UnifiedNotices {
    public boolean newCountResult;
    public BoardNewCount newCount;
    public boolean appInfoResult;
    public AppInfoData appInfo;
}
