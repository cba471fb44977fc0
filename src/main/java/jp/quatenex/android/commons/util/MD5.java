package jp.quatenex.android.commons.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of text.
 */
public final class MD5 {

    private MD5() {
    }

    /**
     * @return the MD5 digest of the UTF-8 bytes of str, as 32 lower-case hex digits
     */
    public static String getMD5(String str) {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        final byte[] digest = md.digest(str.getBytes(Charset.forName("UTF-8")));
        final StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask gives 0..255; byte -1 would otherwise print as "ffffffff".
            final int v = b & 0xff;
            // toHexString drops the leading zero, so 0x0a gives "a" and is padded to "0a".
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
