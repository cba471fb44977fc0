/*
 * Holds one message id and renders it as a query string, so messageId 42 gives
 * "?currentMessageId=42".
 */
package jp.quatenex.pick.android.api.request;

public class DmDeleteAllParam implements DeleteRequestParam {
	public long messageId;
	public DmDeleteAllParam(long messageId) {
		this.messageId = messageId;
	}

	@Override
	public String getQueryString() {
		return "?currentMessageId=" + messageId;
	}
}
