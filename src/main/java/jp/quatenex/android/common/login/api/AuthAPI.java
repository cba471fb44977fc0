package jp.quatenex.android.common.login.api;

import jp.quatenex.android.common.login.model.AuthKey;

/**
 * Auth 동작과 관련된 API가 모여있습니다.
 */
public interface AuthAPI {
	
	/**
	 * 네이버 로그인 시 필요한 RSA 암호화 키를 획득합니다.
	 * 아래코드와 같이 Auth키가 사용됩니다.
	 * <pre>
	 * <code>
	 * AuthAPI authApi = new AuthAPIImpl();
	 * AuthKey authKey = authApi.getAuthKey();
	 * 
	 * LoginAPI loginApi = new LoginAPIImpl();
	 * loginApi.doApiLogin(authKey, userId, password);
	 * </code>
	 * </pre>
	 * 
	 * @return getAuthKey 호출 후 획득한 정보
	 */
	public AuthKey getAuthKey();

}
