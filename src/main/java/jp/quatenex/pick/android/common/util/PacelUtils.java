package jp.quatenex.pick.android.common.util;

/**
 * Booleans as ints, for writing them to and reading them from a Parcel.
 */
public class PacelUtils {

	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	public static boolean intToBoolean(int value) {
		// Any non-zero value reads as true, not just 1.
		return value != 0;
	}
}
