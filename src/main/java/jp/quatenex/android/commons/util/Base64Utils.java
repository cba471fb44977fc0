package jp.quatenex.android.commons.util;

import java.nio.charset.Charset;

import android.util.Base64;

/**
 * Base64 of UTF-8 text.
 */
public final class Base64Utils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Base64Utils() {
    }

    /**
     * @return the Base64 form (without line breaks) of the UTF-8 bytes of str
     */
    public static String encodeUTF8(String str) {
        // NO_WRAP keeps the output on one line; for example, "ab" gives "YWI=".
        return Base64.encodeToString(str.getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * @return the text whose UTF-8 bytes the Base64 string src holds
     */
    public static String decodeUTF8(String src) {
        // DEFAULT decoding also accepts line breaks. Malformed input throws
        // IllegalArgumentException.
        return new String(Base64.decode(src, Base64.DEFAULT), UTF8);
    }
}
