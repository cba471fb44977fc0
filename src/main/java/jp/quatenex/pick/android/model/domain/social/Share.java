/*
 * Carries what a share to a social network needs: device id, network code, an access token with
 * its secret, and the url and text to post. The no-argument constructor leaves every field null,
 * and getId is fixed at 0.
 */
package jp.quatenex.pick.android.model.domain.social;

import jp.quatenex.pick.android.model.able.Identifiable;

/**
 * SNS에 공유하고 싶은 주소와 텍스트를 전달하는 관련 model.
 */
public class Share implements Identifiable {
	private static final long serialVersionUID = 3441500966944951389L;

	public String deviceId;

	public String snsTypeCode;

	public String accessToken;

	public String accessTokenSecret;

	public String url;

	public String text;

	public Share() {
		// no operation
	}

	/**
	 * Assigns each argument to the field of the same name, with no null checks.
	 */
	public Share(String deviceId, String snsTypeCode, String accessToken, String accessTokenSecret, String url,
			String text) {
		this.deviceId = deviceId;
		this.snsTypeCode = snsTypeCode;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.url = url;
		this.text = text;
	}

	@Override
	public long getId() {
		return 0;
	}
}
