// Stand-in for the LINE SDK's commons (jp.quatenex.line.android.sdk.commons.StringUtils).
package jp.quatenex.line.android.sdk.commons;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }
}
