/*
 * Parses a flag as Y, ignoring case; null or any other text yields N.
 */
package jp.quatenex.common.android.bbshelp.limited;

public enum YesNo {
	Y, N;
	
	public static YesNo getYesNo(String yesno) {
		try {
			return YesNo.valueOf(yesno.toUpperCase());
		} catch (Exception e) {
			return N;
		}
	}
}
