package jp.quatenex.common.share.constant;

/**
 * 共有先の SNS の種類。
 */
public enum SocialType {
    FACEBOOK,
    TWITTER,
    WEIBO,
    RENREN,
    LINE
}
