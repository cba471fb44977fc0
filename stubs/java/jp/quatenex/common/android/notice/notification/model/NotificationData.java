// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// one notice (banner or popup).
package jp.quatenex.common.android.notice.notification.model;

public class NotificationData {
    public String title;
    public String content;
}
