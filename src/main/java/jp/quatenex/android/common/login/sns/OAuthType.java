/*
 * Maps each linked-login service to its code string. It looks a type up by code without regard to
 * case, and sorts the types into OAuth and OpenID.
 */
package jp.quatenex.android.common.login.sns;

/**
 * 連携ログインの種類。code はサーバーへ送る oauthType の値で、保存されるアカウント情報にも使われる。
 */
public enum OAuthType {
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    YAHOO("yahoo"),
    LIVEDOOR("livedoor"),
    LINE("line");

    public final String code;

    private OAuthType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * code から種類を返す。該当しない場合は null。
     */
    public static OAuthType get(String code) {
        for (OAuthType type : values()) {
            // equalsIgnoreCase returns false for null, so a null code gives null instead of
            // throwing; "Twitter" matches TWITTER.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * OAuth (Twitter, Facebook) の code かどうか。
     */
    public static boolean isOAuthCode(String code) {
        // LINE, and codes that match no type, count as neither OAuth nor OpenID.
        OAuthType type = get(code);
        return type == TWITTER || type == FACEBOOK;
    }

    /**
     * OpenID (Yahoo, livedoor) の code かどうか。
     */
    public static boolean isOpenIdCode(String code) {
        OAuthType type = get(code);
        return type == YAHOO || type == LIVEDOOR;
    }
}
