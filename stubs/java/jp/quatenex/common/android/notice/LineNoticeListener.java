// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// banners and app links the notice service pushes.
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.notification.model.NotificationData;

public interface LineNoticeListener {
    void onShowBanner(NotificationData notification);

    void onReceiveAppLink(String appLink);
}
