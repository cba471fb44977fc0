/*
 * Attaches to each wrapped SocialType a display string resource and eight fixed string keys held
 * in the nStat fields. A static map, built once when the class loads, gives the wrapper for a
 * SocialType. Nothing in the enum changes after construction except that map.
 */
package jp.quatenex.pick.android.share.util;

import java.util.HashMap;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;

public enum SocialTypeWrapper {
    /**
     * Constructor arguments follow the field order: social type and string resource first. Then
     * come the on, off, switch-on, switch-off, log-in, log-out, disconnect-yes and disconnect-no
     * keys.
     */
    FACEBOOK(SocialType.FACEBOOK, R.string.linecam_share_facebook, "facebookon", "facebookoff",
            "fbmpon", "fbmpoff", "loginfacebook", "logoutfacebook",
            "yesfacebook", "nofacebook"), TWITTER(SocialType.TWITTER,
            R.string.linecam_share_twitter, "twitteron", "twitteroff", "twtmpon", "twtmpoff",
            "logintwitter", "logouttwitter", "yestwitter", "notwitter"), WEIBO(SocialType.WEIBO,
            R.string.linecam_share_weibo, "weiboon", "weibooff",
            "wbmpon", "wbmpoff", "loginweibo", "logoutweibo", "yesweibo", "noweibo"), RENREN(
            SocialType.RENREN, R.string.linecam_share_renren, "renrenon", "renrenoff",
            "renmpon", "renmpoff", "loginrenren", "logoutrenren", "yesrenren", "renren");

    public final SocialType socialType;

    public final int resId;

    public final String nStatOnKey;

    public final String nStatOffKey;

    public final String nStatSwitchOnKey;

    public final String nStatSwitchOffKey;

    public final String nStatLogInKey;

    public final String nStatLogOutKey;

    public final String nStatDisconnectYesKey;

    public final String nStatDisconnectNoKey;

    SocialTypeWrapper(SocialType socialType, int resId, String nStatOnKey, String nStatOffKey,
                      String nStatSwitchOnKey, String nStatSwitchOffKey,
                      String nStatLogInKey, String nStatLogOutKey,
                      String nStatDisconnectYesKey, String nStatDisconnectNoKey) {
        this.socialType = socialType;
        this.resId = resId;
        this.nStatOnKey = nStatOnKey;
        this.nStatOffKey = nStatOffKey;
        this.nStatSwitchOnKey = nStatSwitchOnKey;
        this.nStatSwitchOffKey = nStatSwitchOffKey;
        this.nStatLogInKey = nStatLogInKey;
        this.nStatLogOutKey = nStatLogOutKey;
        this.nStatDisconnectYesKey = nStatDisconnectYesKey;
        this.nStatDisconnectNoKey = nStatDisconnectNoKey;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Filled in the static block below. An enum constructor may not refer to this non-constant
     * static field, so the lookup can only be built once all constants exist.
     */
    static HashMap<SocialType, SocialTypeWrapper> map = new HashMap<SocialType, SocialTypeWrapper>();

    static {
        // Adds each wrapper under every SocialType it equals. A SocialType with no wrapper gets no
        // key. If two wrappers shared a type, the one declared later would replace the earlier
        // one.
        for (SocialType socialType : SocialType.values()) {
            for (SocialTypeWrapper enumType : values()) {
                if (socialType.equals(enumType.socialType)) {
                    map.put(socialType, enumType);
                }
            }
        }
    }

    /**
     * Returns null for null and for a SocialType that no constant wraps.
     */
    public static SocialTypeWrapper getSocialTypeWrapperFromSocialType(SocialType socialType) {
        return map.get(socialType);
    }
}
