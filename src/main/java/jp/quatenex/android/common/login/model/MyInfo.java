/*
 * Holds a user's account fields and builds them from a JSON object in convertJsonObjectToMyInfo,
 * which reads each field by the key constants and turns the text "null" into "" for most of them.
 * PersistentLoginAccount and PersistentMyAccountInfo extend it and persist subsets of these
 * fields.
 */
package jp.quatenex.android.common.login.model;

import org.json.JSONObject;

public class MyInfo {
	public static final String EMAIL    = "email";
	public static final String NICKNAME = "nickname";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String HASH = "hash";
	public static final String DEVICE_EMAIL = "deviceEmail";
	public static final String OPEN_ID_TYPE = "openIdType";
	public static final String TOKEN_SECRET = "tokenSecret";
	public static final String MID = "mid";
	public static final String OPEN_ID = "openId";
	public static final String OPEN_ID_NAME = "openIdName";
	public static final String NOT_REGISTER_PW = "notRegisterPassword";
	
	public static final String EMPTY = "";
	/**
	 * org.json's optString renders a JSON null value as this literal text, which is why values are
	 * compared against it.
	 */
	public static final String NULL = "null";
	
	/*
	 * {
					"accessToken": ..,
					"hash": ..,
     				"nickname": ..,
     				"deviceEmail": ..,
     				"tokenSecret": ..,
     				"email": ..
		}
	 */
	public String accessToken;
	public String hash;
	public String nickname;
	public String deviceEmail;
	public String tokenSecret;
	public String email;
	public String openIdType;
	public String mid;
	public String openId;
	public String openIdName;
	public boolean notRegisterPassword = false; 
	
	public MyInfo() {
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return this.hash;
	}

	public void setNickName(String nickname) {
		this.nickname = nickname;
	}

	public String getNickName() {
		return this.nickname;
	}

	public void setDeviceEmail(String deviceEmail) {
		this.deviceEmail = deviceEmail;
	}

	public String getDeviceEmial() {
		return this.deviceEmail;
	}

	public void setOpenIdType(String openIdType) {
		this.openIdType = openIdType;
	}

	public String getOpenIdType() {
		return this.openIdType;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return this.email;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String getTokenSecret() {
		return this.tokenSecret;
	}
	
	public void setMid(String mid) {
		this.mid = mid;
	}
	
	public String getMid() {
		return this.mid;
	}
	
	public void setOpenId(String openId) {
		this.openId = openId;
	}
	
	public String getOpenId() {
		return this.openId;
	}
	
	public void setOpenIdName(String openIdName) {
		this.openIdName = openIdName;
	}
	
	public String getOpenIdName() {
		return this.openIdName;
	}

	public void setNotRegisterPassword(boolean notRegisterPassword){
		this.notRegisterPassword = notRegisterPassword;
	}

	public boolean getNotRegisterPassword(){
		return this.notRegisterPassword;
	}

	/**
	 * A missing key gives "" from optString and false from optBoolean, so no field comes out null.
	 * accessToken, hash and mid skip checkNullString, so a JSON null arrives there as "null"; for
	 * example {"hash": null, "nickname": null} gives hash "null" but nickname "".
	 */
	public static MyInfo convertJsonObjectToMyInfo(JSONObject jsonObject) {
		MyInfo myInfo = new MyInfo();
		myInfo.setAccessToken(jsonObject.optString(ACCESS_TOKEN));
		myInfo.setHash(jsonObject.optString(HASH));
		myInfo.setNickName(checkNullString(jsonObject.optString(NICKNAME)));
		myInfo.setDeviceEmail(checkNullString(jsonObject.optString(DEVICE_EMAIL)));
		myInfo.setEmail(checkNullString(jsonObject.optString(EMAIL)));
		myInfo.setTokenSecret(checkNullString(jsonObject.optString(TOKEN_SECRET)));
		myInfo.setMid(jsonObject.optString(MID));
		myInfo.setOpenId(checkNullString(jsonObject.optString(OPEN_ID)));
		myInfo.setOpenIdType(checkNullString(jsonObject.optString(OPEN_ID_TYPE)));
		myInfo.setOpenIdName(checkNullString(jsonObject.optString(OPEN_ID_NAME)));
		myInfo.setNotRegisterPassword(jsonObject.optBoolean(NOT_REGISTER_PW));
		return myInfo;
	}

	/**
	 * Only the exact lowercase text "null" is replaced, so "NULL" or "" pass through unchanged.
	 * data must be non-null, because equals is called on it.
	 */
	public static String checkNullString(String data) {
		return data.equals(NULL) ? EMPTY : data;
	}
}
