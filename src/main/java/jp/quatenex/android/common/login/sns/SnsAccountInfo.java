/*
 * Immutable holder for what an SNS login returned. The Facebook connector fills only the token and
 * leaves the other fields empty.
 */
package jp.quatenex.android.common.login.sns;

/**
 * SNS の認証で得たアクセストークンと表示名。
 */
public class SnsAccountInfo {

    private final String accessToken;

    private final String secret;

    private final String displayName;

    public SnsAccountInfo(String accessToken, String secret, String displayName) {
        this.accessToken = accessToken;
        this.secret = secret;
        this.displayName = displayName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecret() {
        return secret;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // Leaves out the token and the secret, so neither appears in the text form.
        return "SnsAccountInfo{displayName=" + displayName + "}";
    }
}
