/*
 * Parses a password-change response JSON into flat fields and picks which error to show.
 * convertJsonObject reads "result" and the optional "message" and "code" objects, each of which
 * may carry a "login" or a "password" entry. getErrorMessage and getErrorCode then prefer the
 * login entry and fall back to the password one.
 */
package jp.quatenex.android.common.login.model;

import jp.quatenex.android.commons.lang.StringUtils;

import org.json.JSONObject;

public class ChangePasswordResult {
	public static final String LOGIN    = "login";
	public static final String PASSWORD = "password";
	public static final String MESSAGE  = "message";
	public static final String CODE     = "code";
	public static final String RESULT   = "result";
	public static final String SUCCESS  = "success";
	public static final String ERROR    = "error";
	/**
	 * Every field starts as this empty string, so when the response lacks a "message" or "code"
	 * object the getters return "" rather than null.
	 */
	public static final String EMPTY = "";
	/**
	 * 	"result": "success, error",
	 *  "code": {
	 *      "login" or "password": "403"
	 *  },
	 *  "message": {
	 *  	"login" or "password": "errorMessagePrefix"
	 *	}
	 */
	public String result = EMPTY;
	public String msgLogin    = EMPTY;
	public String msgPassword    = EMPTY;
	public String codeLogin = EMPTY;
	public String codePassword = EMPTY;


	public void setResult(String result) {
		this.result = result;
	}
	public String getResult() {
		return result;
	}
	public void setMsgLogin(String msgLogin) {
		this.msgLogin = msgLogin;
	}
	public String getMsgLogin() {
		return msgLogin;
	}
	public void setMsgPassword(String msgPassword) {
		this.msgPassword = msgPassword;
	}
	public String getMsgPassword() {
		return msgPassword;
	}
	public void setCodeLogin(String codeLogin) {
		this.codeLogin = codeLogin;
	}
	public String getCodeLogin() {
		return codeLogin;
	}
	public void setCodePassword(String codePassword) {
		this.codePassword = codePassword;
	}
	public String getCodePassword() {
		return codePassword;
	}
	/**
	 * A blank login message selects the password message; for example message {"password": "too
	 * short"} leaves msgLogin "" and returns "too short". If both are blank, the password message
	 * is returned, which may be "".
	 */
	public String getErrorMessage() {
		return StringUtils.isBlank(msgLogin) ? msgPassword : msgLogin;
	}
	
	public String getErrorCode() {
		return StringUtils.isBlank(codeLogin) ? codePassword : codeLogin;
	}

	/**
	 * optString yields "" for an absent key, so a partial response still produces a usable object;
	 * the result string is copied as given and is not checked against SUCCESS or ERROR.
	 */
	public static ChangePasswordResult convertJsonObject(JSONObject json) {
		ChangePasswordResult result = new ChangePasswordResult();
		result.setResult(json.optString(ChangePasswordResult.RESULT));

		JSONObject msgObj = json.optJSONObject(ChangePasswordResult.MESSAGE);
		if (msgObj != null) {
			result.setMsgLogin(msgObj.optString(ChangePasswordResult.LOGIN));
			result.setMsgPassword(msgObj.optString(ChangePasswordResult.PASSWORD));
		}
		
		JSONObject codeObj = json.optJSONObject(ChangePasswordResult.CODE);
		if(codeObj != null) {
			result.setCodeLogin(codeObj.optString(ChangePasswordResult.LOGIN));
			result.setCodePassword(codeObj.optString(ChangePasswordResult.PASSWORD));
		}

		return result;
	}
}
