package jp.quatenex.pick.android.share.listener;

import jp.quatenex.pick.android.share.model.Share;

/**
 * Interface definition for a callback to be invoked when Share is changed.
 *
 */
public interface ShareChangeListener {

	/**
	 * Called when Share is changed.
	 * 
	 * @param share Share Object
	 */
	public void onShareChanged(Share share);
}
