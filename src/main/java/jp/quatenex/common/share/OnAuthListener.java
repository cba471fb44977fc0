/*
 * Callbacks through which AuthManager reports sign-in results, permission changes and failures for
 * each service.
 */
package jp.quatenex.common.share;

import java.util.List;

import jp.quatenex.common.share.constant.SocialType;

public interface OnAuthListener {
	void onSuccess(SocialType socialType, String token, String tokenSecret, String openId);
    void onPermissionUpdated(SocialType socialType, String token, List<String> permissions);
	void onError(SocialType socialType);
}
