/*
 * String helpers for login requests. makeEncryptParam splits a value into 120-character chunks
 * with lengthParsing, RSA-encrypts each chunk with the AuthKey modulus and exponent, and joins the
 * hex results with commas. removeBrTag strips line-break tags.
 */
package jp.quatenex.android.common.login.util;

import java.util.ArrayList;

import jp.quatenex.android.common.login.model.AuthKey;

/**
 * 暗号化パラメータの生成などの文字列加工を行う
 */
public class ParsingUtil {

	public static String makeEncryptParam(String value, AuthKey authKey) {
		// A 120-character chunk passes the padding length check only when the modulus is at least
		// 131 bytes; an empty value gives no chunks and an empty result.
		ArrayList<String> encryptList = lengthParsing(value, 120);
		StringBuffer encryptParam = new StringBuffer();
		for (String encryptData : encryptList) {
			if (encryptParam.length() > 0)
				encryptParam.append(",");

			encryptParam.append(NHNEncrypt2.encrypt(encryptData.toString(),
					authKey.nvalue.toLowerCase(), authKey.evalue));
		}

		return encryptParam.toString();
	}

	public static ArrayList<String> lengthParsing(String oldString,
			int stringLength) {
		ArrayList<String> newStringList = new ArrayList<String>();
		int sourceLength = oldString.length();
		int charListIndex = 0;
		String newStr;

		// The last chunk takes the remainder: 250 characters with a length of 120 give chunks of
		// 120, 120 and 10.
		for (int charIndex = 0; charIndex < sourceLength; charIndex += stringLength) {
			if (charIndex + stringLength > sourceLength)
				charListIndex = sourceLength;
			else
				charListIndex = charIndex + stringLength;

			newStr = oldString.substring(charIndex, charListIndex);
			newStringList.add(newStr);
		}

		return newStringList;
	}

	public static String removeBrTag(String str) {
		// Removes each of the three tag spellings literally, since none of them contains regex
		// metacharacters.
		return str.replaceAll("<br/>", "")
				  .replaceAll("<br />", "")
				  .replaceAll("<br>", "");
	}
}
