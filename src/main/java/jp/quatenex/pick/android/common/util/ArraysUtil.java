package jp.quatenex.pick.android.common.util;

import java.util.Arrays;

/**
 * Array copies.
 */
public class ArraysUtil {

	/**
	 * @return a copy of the first newLength values, padded with zeros when longer than the original
	 */
	public static int[] copyOf(int[] original, int newLength) {
		// A negative length throws NegativeArraySizeException.
		return Arrays.copyOf(original, newLength);
	}

	/**
	 * @return a copy of the elements from (inclusive) to to (exclusive), padded with nulls past the
	 *         end of the original
	 */
	public static <T> T[] copyOfRange(T[] original, int from, int to) {
		// from must lie between 0 and the length, and must not exceed to.
		return Arrays.copyOfRange(original, from, to);
	}
}
