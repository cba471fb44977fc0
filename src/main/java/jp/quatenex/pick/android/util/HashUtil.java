package jp.quatenex.pick.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	private static final String DIGEST_ALGORITHM = "MD5";
	private static final String OBS_DUMMY_TIMESTAMP = "ffffffff";
	private static final String OBS_SEPARATOR = "t";

	/**
	 * MD5 알고리즘을 사용하여 문자열을 해싱합니다.
	 *
	 * @param message 해싱할 메시지
	 * @return 해싱된 값
	 */
	public static String getMD5(String message) {
		String result = null;
		// Null, empty or blank input returns null. Bytes come from the platform default charset,
		// so non-ASCII hashes depend on it.
		if (StringUtils.isBlank(message) == false) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
				messageDigest.update(message.getBytes());
				byte[] byteData = messageDigest.digest();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < byteData.length; i++) {
					// Adding 0x100 forces three hex digits, and dropping the first keeps a
					// zero-padded pair, e.g. 0x0a gives "10a", which becomes "0a".
					sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
				}
				result = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 메시지를 기반으로 Pick용 OID를 생성합니다.
     * @param message OID를 생성할 문자열
     * @return 생성된 OID
     */
	public static String generateOID(String message) {
		String result = null;

		// Result is the first char, 32 hex digits, "t", then the fixed suffix: 42 chars for
		// one-char-per-digit input. The seconds timestamp makes calls in different seconds differ.
		if (StringUtils.isBlank(message) == false) {
			char firstChar = message.charAt(0);
			long timestamp = System.currentTimeMillis() / 1000; // 초 단위

			String contentIdHash = getMD5(message + timestamp);
			result = firstChar + contentIdHash + OBS_SEPARATOR + OBS_DUMMY_TIMESTAMP;
		}

		return result;
	}
	
}
