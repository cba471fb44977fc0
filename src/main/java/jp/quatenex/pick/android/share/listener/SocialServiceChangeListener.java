package jp.quatenex.pick.android.share.listener;

import jp.quatenex.pick.android.share.model.SocialService;

/**
 * Interface definition for a callback to be invoked when SocialService is changed.
 *
 */

public interface SocialServiceChangeListener {

	/**
	 * Called when SocialServiceChanged
	 * 
	 * @param socialService
	 */
	public void onSocialServiceChanged(SocialService socialService);
}
