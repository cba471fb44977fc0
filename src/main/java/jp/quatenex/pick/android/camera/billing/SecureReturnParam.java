/*
 * Builds a token from a given sno value and the creation time and hands out its encrypted form. It
 * checks a returned string by decrypting it and comparing it with a stored digest, either of
 * sno_timestamp or of the timestamp alone.
 */
package jp.quatenex.pick.android.camera.billing;

import jp.quatenex.pick.android.common.util.SecurityUtil;

public class SecureReturnParam {
	private static final String BRIDGE = "_";

	/**
	 * Field initializers run before the constructor body, so the timestamp and its digest already
	 * exist when sno_timestamp is built; for example, sno "A" at time 1000 gives "A_1000".
	 */
	private String timestamp = String.valueOf(System.currentTimeMillis());
	private String digestedTimestamp = SecurityUtil.digest(timestamp);
	private String snoTimestamp;
	private String digestedSnoTimestamp;
	
	public SecureReturnParam(String sno) {
		this.snoTimestamp = sno + BRIDGE + timestamp;
		this.digestedSnoTimestamp = SecurityUtil.digest(snoTimestamp);
	}

	public String getEncryptedReturnParam() {
		return SecurityUtil.encrypt(snoTimestamp);
	}
	
	public boolean isCorrectReturnParam(String returnParamStr) {
		if (returnParamStr == null) {
			return false;
		}
		String returnParam = SecurityUtil.decrypt(returnParamStr);
		return this.digestedSnoTimestamp.equals(returnParam);
	}
	
	public boolean isCorrectTimestamp(String returnParamStr) {
		if (returnParamStr == null) {
			return false;
		}
		String returnParam = SecurityUtil.decrypt(returnParamStr);
		return this.digestedTimestamp.equals(returnParam);
	}
	
	@Override
	public String toString() {
		return "SecureReturnParam source=" + snoTimestamp + ", digested=" + digestedSnoTimestamp;
	}
}
