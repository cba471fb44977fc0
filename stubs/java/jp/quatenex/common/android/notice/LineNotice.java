// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// its entry point. There is no notice service here: every request is answered on the main thread
// as failed ("notice service not available"), polling shows nothing, and the board screen
// (board.BoardActivity) shows the board's title and that it has no posts.
package jp.quatenex.common.android.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.BoardActivity;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public final class LineNotice {

    static final String NOT_AVAILABLE = "notice service not available";

    private static volatile Context context;

    private static volatile LineNoticeListener noticeListener;

    private static volatile boolean polling;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private LineNotice() {
    }

    public static void init(Context context) {
        LineNotice.context = context.getApplicationContext();
    }

    public static void setNoticeListener(LineNoticeListener listener) {
        noticeListener = listener;
    }

    public static boolean isPolling() {
        return polling;
    }

    public static void startNoticePolling() {
        polling = true;
    }

    public static void stopNoticePolling() {
        polling = false;
    }

    public static void showNotices(boolean force, LineNoticeCallback<UnifiedNotices> callback) {
        fail(callback);
    }

    public static void getNotices(boolean force, LineNoticeCallback<UnifiedNotices> callback) {
        fail(callback);
    }

    public static void getBoardNewCount(String category, LineNoticeCallback<BoardNewCount> callback) {
        fail(callback);
    }

    public static void getAppInfo(LineNoticeCallback<AppInfoData> callback) {
        fail(callback);
    }

    public static void showBoard(String category) {
        Intent intent = new Intent(context, BoardActivity.class);
        intent.putExtra(BoardActivity.EXTRA_CATEGORY, category);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static <T> void fail(final LineNoticeCallback<T> callback) {
        if (callback == null) {
            return;
        }
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(false, new NoticeCallbackResult<T>(null, NOT_AVAILABLE));
            }
        });
    }
}
