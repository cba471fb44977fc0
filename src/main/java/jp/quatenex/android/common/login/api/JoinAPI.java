package jp.quatenex.android.common.login.api;

import jp.quatenex.android.common.login.model.JoinResult;

/**
 * 네이버 회원가입과 관련된 API가 모여있습니다.
 */
public interface JoinAPI {
	
	/**
	 * @param email 이메일 
	 * @param password 패스워드
	 * @param nickname 사용할 닉네임
	 * @param newsLetterFlag 뉴스레터 수신 여부
	 * @return 회원가입 결과
	 */
	public JoinResult doJoin(final String email, final String password, final String nickname, final boolean newsLetterFlag);
	
	/**
	 * @param externalOAuthType 외부 oauth 인증 타입이름 (예: twitter, facebook 등)
	 * @param externalOAuthToken 외부 OAuth TOKEN
	 * @param externalOAuthTokenSecret OAuth 방식이 1.0a 인 경우, 필요한 토큰시크릿(옵셔널)
	 * @param nickname 사용할 닉네임
	 * @return 회원가입 결과
	 */
	public JoinResult oauthJoin(final String externalOAuthType,
			final String externalOAuthToken,
			final String externalOAuthTokenSecret,
			final String nickname);
	
	/**
	 * OpenId 신규가입.
	 * @param openIdType product명
	 * @param openIdToken openAccessToken명
	 * @param nickname 사용할 닉네임.
	 * @return 회원가입 결과
	 */
	public JoinResult openIdJoin(final String openIdType,
			final String openIdToken,
			final String nickname);
	
	/**
	 * LINE 아이디 이용 신규가입.
	 * @param lineMid LINE MID
	 * @param nickname 사용할 닉네임.
	 * @return 회원가입 결과
	 */
	public JoinResult lineAuthJoin(final String lineMid,
			final String nickname);
	
	
}
