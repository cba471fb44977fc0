/*
 * Small string checks: a code-unit range test, a blank test that counts ideographic spaces, and a
 * numeric code test.
 */
package jp.quatenex.pick.android.util;

public class JapanStringUtils {

	public static boolean containsEmoji(String str) {
		for(int i = 0; i < str.length();i++){
			char character = str.charAt(i);
			if(   (character >= 0xD800) && ( character <= 0xEFFF)){
				return true;
			}
		}
		return false;
	}

	public static boolean isNotBlank(String str) {
		// Ideographic spaces become ASCII spaces first, so a string made only of them is judged
		// like one made of ASCII spaces.
		str=str.replace('　', ' ');
		return StringUtils.isNotBlank(str);
	}
	public static boolean isJapanese(int countryCode){
		return (countryCode != -1) && (countryCode ==1062 || countryCode < 49);
	}

}
