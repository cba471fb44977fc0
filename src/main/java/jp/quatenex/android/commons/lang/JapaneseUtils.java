package jp.quatenex.android.commons.lang;

/**
 * String helpers aware of Japanese text.
 */
public class JapaneseUtils {

    /**
     * Trims leading and trailing whitespace, including the full-width (ideographic) space U+3000.
     *
     * @return the trimmed string, or null for null
     */
    public static String trim(String str) {
        if (str == null) {
            return null;
        }
        int start = 0;
        int end = str.length();
        while (start < end && isSpace(str.charAt(start))) {
            start++;
        }
        // The end > start bound stops the scans from crossing. A string of only spaces gives an
        // empty string.
        while (end > start && isSpace(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(start, end);
    }

    private static boolean isSpace(char c) {
        // As in String.trim, every char up to U+0020 counts, plus U+3000. Other Unicode spaces
        // such as U+00A0 are kept.
        return c <= ' ' || c == '\u3000';
    }
}
