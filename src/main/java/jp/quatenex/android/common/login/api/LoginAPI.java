package jp.quatenex.android.common.login.api;

import jp.quatenex.android.common.login.model.AuthKey;
import jp.quatenex.android.common.login.model.ChangePasswordResult;
import jp.quatenex.android.common.login.model.LoginResultInfo;
import jp.quatenex.android.common.login.model.MyInfo;

import org.apache.http.client.CookieStore;

/**
 * 네이버 로그인과 관련된 API가 모여있습니다.
 */
public interface LoginAPI {

	/**
	 * 사용자로부터 전달받은 정보를 이용해서 네이버 로그인을 시도합니다.
	 * 
	 * @param authKey getAuthKey 호출 후 획득한 AuthKey
	 * @param id 사용자 로그인 아이디
	 * @param password 사용자 로그인 패스워드
	 * @return 로그인 결과
	 */
	public LoginResultInfo doApiLogin(final AuthKey authKey, final String id, final String password);
	
	/**
	 * 사용자로부터 전달받은 정보를 이용해서 네이버 로그인을 시도합니다.
	 * 
	 * 네이버 로그인 시, 아래 코드와 같이 호출합니다.
	 * <pre>
	 * <code>
	 * LoginAPI loginAPI = new LoginAPIImpl();
	 * LoginResultInfo loginResultInfo = loginAPI.doApiLoginEx(userId, password);
	 * </code>
	 * </pre>
	 * 
	 * @param id 사용자 로그인 아이디
	 * @param password 사용자 로그인 패스워드
	 * @return 로그인 결과
	 */
	public LoginResultInfo doApiLoginEx(String id, String password);


	/**
	 * 
	 * 네이버 로그인 SNS API.(OAuth타입이용)
	 * <br/>
	 * 로그인성공 및 실패를 리턴한다.
	 * @param pIdpType idp명
	 * @param pOAuthToken 인증토큰명
	 * @param OAuthTokenSecret accessTokenSecret
	 * @return 로그인 결과 
	 */
	public LoginResultInfo oAuthLogin(final String pIdpType, final String pOAuthToken, final String OAuthTokenSecret);
	
	/**
	 * 
	 * 네이버 로그인 SNS API.(OpenId타입이용)
	 * <br/>
	 * 로그인성공 및 실패를 리턴한다.
	 * @param openId openId
	 * @param accessToken accessToken
	 * @return 로그인 결과 
	 */
	public LoginResultInfo openIdLogin(String openId, String accessToken);

	
	/**
	 *
	 * LINE LOGIN API.
	 * @param mid LINE mid값
	 * @return 로그인 결과
	 */
	public LoginResultInfo lineAuthLogin(final String mid);
	
	/**
	 * 
	 * 입력된 Cookie에 대한 로그인 유지 정도를 확인하고 새로운 Cookie 생성해, 로그인 유지 여부 획득.
	 * 
	 * @param cookieStore 로그인 후 획득한 CookieStore
	 * @return 새로 획득한 CookieStore
	 */
	public CookieStore checkLoginStatusAndGetNewCookie(CookieStore cookieStore);
	
	
	/**
	 * 입력된 Cookie에 대한 소유자 정보를 획득.
	 * 
	 * @param cookieStore 로그인 후 획득한 CookieStore
	 * @return 소유자 정보, cookieStore 포함
	 */
	public MyInfo getMyInfo(CookieStore cookieStore);

	/**
	 * 
	 * 현재 로그인된 계정의 패스워드를 변경한다.
	 * 
	 * @param cookieStore 로그인 후 획득한 CookieStore
	 * @param oldPassword 현재 비번
	 * @param newPassword1 새로운 비번
	 * @param newPassword2 재확인용 새로운 비번
	 * @return 비번변경 결과 객체
	 */
	public ChangePasswordResult getChangePasswordResult(CookieStore cookieStore,
			String oldPassword,
			String newPassword1,
			String newPassword2);
}
