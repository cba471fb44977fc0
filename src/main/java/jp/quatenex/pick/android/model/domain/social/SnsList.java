/*
 * Describes one linked social account inside a share request: network code, access token and
 * secret, plus an optional user status code, message and invite ids. Each constructor fills a
 * different subset and leaves the rest null. No constructor sets userId, and getId is fixed at 0.
 */
package jp.quatenex.pick.android.model.domain.social;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.pick.android.model.able.Identifiable;

public class SnsList implements Serializable, Identifiable {
	private static final long serialVersionUID = 1340302110309716388L;

	public String snsTypeCode;
	
	public String accessToken;
	
	public String accessTokenSecret;
	
	/** SNS 사용자 ID */
	public String userId;
	
	/** SNS 사용자 공개 상태 타입 코드. */
	public String snsUserStatusTypeCode;
	
	/** SNS 에 공유하고자 하는 메시지 */
	public String message;
	
	/** invite list */
	public ArrayList<String> inviteIds;
	
	public SnsList() {
		// no operation
	}
	
	/**
	 * Fills the credentials and the status type code; userId, message and inviteIds stay null.
	 */
	public SnsList(String snsTypeCode, String accessToken, String accessTokenSecret, String snsUserStatusTypeCode) {
		this.snsTypeCode = snsTypeCode;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.snsUserStatusTypeCode = snsUserStatusTypeCode;
	}
	
	/**
	 * Credentials only; every other field stays null.
	 */
	public SnsList(String snsTypeCode, String accessToken, String accessTokenSecret) {
		this.snsTypeCode = snsTypeCode;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	/**
	 * Keeps the caller's inviteIds list itself rather than a copy, so later changes to that list
	 * show through this object.
	 */
	public SnsList(String snsTypeCode, String accessToken, String accessTokenSecret, String message,
			ArrayList<String> inviteIds) {
		this.snsTypeCode = snsTypeCode;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.message = message;
		this.inviteIds = inviteIds;
	}

	@Override
	public long getId() {
		return 0;
	} 

}
