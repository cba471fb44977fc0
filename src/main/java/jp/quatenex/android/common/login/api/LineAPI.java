package jp.quatenex.android.common.login.api;

import jp.quatenex.android.common.login.model.LineProfileInfo;
import jp.quatenex.android.common.login.model.UpdateMidResult;

/**
* LINE 관련 API를 담당한다.
*/
public interface LineAPI {	

	/**
	 * 라인 사용자의 인증정보를 네이버가 도입한 라인 User Profile API를 통해 획득한다.
	 * 사용자가 라인 인증 후 onActivityResult()로 넘겨받은 channel token을 이용해
	 * 현재 라인 사용자의 mid, 닉네임, 프로필사진 등의 정보를 획득한다.
	 * @param token 채널 토큰
	 * @return Line 인증 유저 정보 객체
	 */
	public LineProfileInfo getLineUserProfile(String token);
	
	/**
	 * 라인 사용자의 mid를 네이버 계정을 업데이트한다.
	 * @param mid 라인 mid
	 * @return LINE에 매칭되는 네이버 인증 정보 객체
	 */
	public UpdateMidResult updateLineMid(String mid);

}
