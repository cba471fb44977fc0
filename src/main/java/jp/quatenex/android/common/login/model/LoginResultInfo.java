/*
 * Carries a login response: a user hash, an auth cookie store, an error message and a raw integer
 * result code that ResultCode maps to a named outcome. checkResult requires a successful result to
 * have both a hash and cookies.
 */
package jp.quatenex.android.common.login.model;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.lang.StringUtils;

import org.apache.http.client.CookieStore;

public class LoginResultInfo {

	public String userHash = "";
	public CookieStore authCookie;
	public String errorMessage;
	public int resultCode;

	public String getErrorMessage() {
		return errorMessage;
	}

	public LoginResultInfo.ResultCode getResultCode() {
		return LoginResultInfo.ResultCode.getResultCode(resultCode);
	}

	public boolean succeeded() {
		return LoginResultInfo.ResultCode.getResultCode(resultCode).equals(ResultCode.SUCCESS);
	}

	/**
	 * Only SUCCESS results are checked, so failed results may lack a hash or a cookie store.
	 */
	public void checkResult() {
		if (succeeded()) {
			InvalidResponseException.checkTrue(StringUtils.isNotEmpty(userHash));
			InvalidResponseException.checkTrue(authCookie != null);
		}
	}

	@Override
	public String toString() {
		return String.format("userHash : %s, resultCode : %d(%s), authCookie : %s, errorMessage : %s", userHash, resultCode, getResultCode(), authCookie, errorMessage);
	}
	
	public static enum ResultCode {
		UNKNWON (-1),
		SUCCESS (0x1),
		EMAIL_BLANK (0xC8),
		EMAIL_INVALID (0xC9),
		UNREGISTERED_EMAIL (0xCB),
		UNREGISTERED_OAUTH (0xCC),
		OAUTH_EXPIRED_OAUTH (0xCD),
		EMAIL_AND_PASSWORD_BLANK (0xD2),
		PASSWORD_BLANK (0x12C),
		PASSWORD_INVALID (0x12D),
		PASSWORD_MISMATCH (0x12E),
		IN_PENALTY (0x190),
		SESSION_FAIL (0x1F4),
		LOGIN_PARAMETER_INVALID (0x258);
		
		int code;
		
		
		private ResultCode(int code) {
			this.code = code;
		}
		
		/**
		 * Scans the constants in order; for example 0x12E (302) maps to PASSWORD_MISMATCH, while
		 * any code not listed, such as 999, maps to UNKNWON.
		 */
		static ResultCode getResultCode(int code) {
			ResultCode[] codes = values();
			for (ResultCode resultCode : codes) {
				if (resultCode.code == code)
					return resultCode;
			}
			return UNKNWON;
		}
	}
}
