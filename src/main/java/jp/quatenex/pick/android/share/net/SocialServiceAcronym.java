/*
 * Ties each supported social service to the short code sent to the server in "snsTypeCode", to its
 * SocialType, and to a string resource for its display name.
 */
package jp.quatenex.pick.android.share.net;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;

public enum SocialServiceAcronym {
	FACEBOOK("fb", SocialType.FACEBOOK, R.string.linecam_share_facebook),
	TWITTER("tw", SocialType.TWITTER, R.string.linecam_share_twitter),
	WEIBO("we", SocialType.WEIBO, R.string.linecam_share_weibo),
	RENREN("re", SocialType.RENREN, R.string.linecam_share_renren);
	
	/**
	 * The acronym is the two-letter code written into the request JSON, such as "fb" or "tw".
	 */
	public String acronym;
	public SocialType socialType;
	public int fullNameResId;
	
	SocialServiceAcronym(String acronym, SocialType socialType, int fullNameResId) {
		this.acronym = acronym;
		this.socialType = socialType;
		this.fullNameResId = fullNameResId;
	}
}
