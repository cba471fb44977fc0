// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the result of a request, told on the main thread.
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.model.NoticeCallbackResult;

public interface LineNoticeCallback<T> {
    void onResult(boolean isSuccess, NoticeCallbackResult<T> callbackResult);
}
