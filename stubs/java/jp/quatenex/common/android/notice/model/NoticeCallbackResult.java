// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the data a request returned, or why it failed.
package jp.quatenex.common.android.notice.model;

public class NoticeCallbackResult<T> {

    private final T data;

    private final String errorMessage;

    public NoticeCallbackResult(T data, String errorMessage) {
        this.data = data;
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
