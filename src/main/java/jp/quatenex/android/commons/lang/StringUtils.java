package jp.quatenex.android.commons.lang;

/**
 * Null-safe string checks.
 */
public class StringUtils {

	/**
	 * @param cs
	 *            the String to check, may be null
	 * @return true if cs contains only whitespace, and/or isEmpty();
	 */
	public static boolean isBlank(final String cs) {
		if (isEmpty(cs) || cs.trim().length() == 0) {
			return true;
		}
		final int strLen = cs.length();
		for (int i = 0; i < strLen; i++) {
			switch(cs.charAt(i)) {
				case '\u0009':
				case '\n':
				case '\r':
				case ' ':
				case '\u3000':
					continue;
				default:
					return false;
			}
		}
		return true;
	}

	/**
	 * Nullable convenience method, never throws a NullPointerException
	 *
	 * @param cs
	 * @return true if isBlank(cs) == false
	 */
	public static boolean isNotBlank(final String cs) {
		return !isBlank(cs);
	}

	/**
	 *
	 * @param cs
	 *            the String to check, may be null
	 * @return true if the String is empty or null
	 */
	public static boolean isEmpty(final String cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * Nullable convenience method, never throws a NullPointerException
	 *
	 * @param cs
	 * @return true if isEmpty(cs) == false
	 */
	public static boolean isNotEmpty(final String cs) {
		return !isEmpty(cs);
	}

	/**
	 * @return the trimmed string, or null when it is null or empty after trimming
	 */
	public static String trimToNull(final String str) {
		if (str == null) {
			return null;
		}
		final String trimmed = str.trim();
		return trimmed.length() == 0 ? null : trimmed;
	}
}
