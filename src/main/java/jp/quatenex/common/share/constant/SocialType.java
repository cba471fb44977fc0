package jp.quatenex.common.share.constant;

/**
 * The social networks a post or an account can be linked to.
 */
public enum SocialType {
	FACEBOOK,
	TWITTER,
	WEIBO,
	RENREN,
	LINE
}
