/*
 * Callback for the outcome of a share: plain success, or failure with the parsed server response.
 */
package jp.quatenex.pick.android.share.net;

import jp.quatenex.pick.android.share.model.ShareResponseInfo;

public interface ShareResponseListener { 
	public void onShareSuccess();
	public void onShareFailed(ShareResponseInfo sInfo);
}
