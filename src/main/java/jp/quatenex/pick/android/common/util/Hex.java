package jp.quatenex.pick.android.common.util;

/**
 * Bytes as lower-case hexadecimal text and back.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * @return two hex digits for each byte
	 */
	public static char[] encode(byte[] data) {
		final char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift drops the sign bits: byte -1 gives "ff".
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
		}
		return out;
	}

	/**
	 * @return the bytes that the hex digits (of either case) stand for
	 * @throws IllegalArgumentException when the text has an odd length or a character that is no hex
	 *             digit
	 */
	public static byte[] decode(String hex) {
		final int len = hex.length();
		// An empty string gives an empty array.
		if (len % 2 != 0) {
			throw new IllegalArgumentException("odd number of hex digits: " + len);
		}
		final byte[] out = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Each pair makes one byte, high digit first: "a0" gives 0xa0, which is -96 as a byte.
			out[i / 2] = (byte) ((digit(hex.charAt(i)) << 4) | digit(hex.charAt(i + 1)));
		}
		return out;
	}

	private static int digit(char c) {
		final int d = Character.digit(c, 16);
		if (d < 0) {
			throw new IllegalArgumentException("not a hex digit: " + c);
		}
		return d;
	}
}
