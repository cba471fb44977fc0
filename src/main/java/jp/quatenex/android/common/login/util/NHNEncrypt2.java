/*
 * Encrypts a string with RSA using a public key given as a hex modulus and exponent. pkcs1pad2
 * builds a PKCS#1 v1.5 type-2 padded block the size of the modulus. encryptWithException raises
 * that block to the exponent modulo n and returns even-length hex. encrypt wraps any failure in
 * IllegalArgumentException.
 */
package jp.quatenex.android.common.login.util;

import java.math.BigInteger;
import java.security.SecureRandom;

import jp.quatenex.android.common.exception.AssertException;

public abstract class NHNEncrypt2
{
    public static String encrypt(String plainText, String nvalue, String evalue)
    {
        try
        {
            return encryptWithException(plainText, nvalue, evalue);
        }
        catch (Exception exception)
        {
            throw new IllegalArgumentException(exception);
        }
    }

    /*
     * RSA 公開鍵暗号方式 (PKCS#1) で暗号化します。
     *
     * @param plainText 平文
     * @param nvalue 公開鍵の modulus (16進文字列)
     * @param evalue 公開鍵の exponent (16進文字列)
     * @return 暗号文 (16進文字列)
     */
    public static String encryptWithException(String plainText, String nvalue, String evalue)
    {
        // A missing or empty key part is rejected before parsing, and the hex is lowercased before
        // BigInteger reads it.
        if (nvalue == null || evalue == null || nvalue.length() <= 0 || evalue.length() <= 0)
        {
            throw new AssertException("encrypt initialization fail");
        }
        nvalue = nvalue.toLowerCase();
        evalue = evalue.toLowerCase();

        // public key
        BigInteger n = new BigInteger(nvalue, 16);
        BigInteger e = new BigInteger(evalue, 16);

        // convert
        BigInteger m = pkcs1pad2(plainText, n);
        if (m == null)
        {
            throw new AssertException("m is null");
        }
        BigInteger c = m.modPow(e, n);
        // encrypt
        if (c == null)
        {
            throw new AssertException("c is null!");
        }
        // Pads the hex to an even length so it maps to whole bytes, for example "abc" becomes
        // "0abc".
        String cipher = c.toString(16);
        // 16進文字列を偶数桁にそろえる
        if ((cipher.length() & 0x01) != 0)
        {
            cipher = "0" + cipher;
        }
        return cipher;
    }

    private static BigInteger pkcs1pad2(String s, BigInteger n)
    {
        // Modulus length in bytes, rounded up; the text must leave 11 bytes for padding. For a
        // 1024-bit modulus n1 is 128, so at most 117 characters fit.
        int n1 = (n.bitLength() + 7) >> 3;
        if (s.length() + 11 > n1) // text.length() + 11 > n1 fail
        {
            throw new AssertException("text.length() + 11 > n1 is fail. n1 : " + n1 + ", length : " + s.length());
        }

        byte ba[] = new byte[n1];
        int i = s.length() - 1;
        while (i >= 0 && n1 > 0)
        {
            // Copies the text right-aligned from the end of the block, one byte per character,
            // keeping only the low 8 bits of each char.
            ba[--n1] = (byte) s.charAt(i--);
        }

        // A zero byte separates the padding from the text.
        ba[--n1] = 0;

        SecureRandom sr;
        try
        {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (Exception e)
        {
            throw new AssertException(e);
        }

        byte x[] = new byte[2000];
        // Fills the positions down to index 2 with random non-zero bytes, redrawing the buffer
        // until its first byte is non-zero. With 117 characters and n1 of 128, this fills indices
        // 2 to 9, eight bytes.
        while (n1 > 2)
        {
            x[0] = 0;
            while (x[0] == 0)
            {
                sr.nextBytes(x);
            }
            ba[--n1] = x[0];
        }
        // The block starts with 0x00 0x02; the leading zero keeps the BigInteger positive and
        // below the modulus.
        ba[--n1] = 2;
        ba[--n1] = 0;
        return new BigInteger(ba);
    }
}
