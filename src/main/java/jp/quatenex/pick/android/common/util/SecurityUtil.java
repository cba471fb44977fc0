/*
 * Hashes strings with SHA-256 and encrypts or decrypts them with RSA, PKCS#1 v1.5 padding and an
 * embedded X.509 public key, returning the results as Hex-encoded text. Each call builds its own
 * digest, key and cipher, so calls share no state. Failures are logged and turned into a fallback
 * return value rather than thrown.
 */
package jp.quatenex.pick.android.common.util;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import jp.quatenex.android.commons.lang.LogObject;

public class SecurityUtil {

    private static final LogObject LOG = new LogObject("SecurityUtil");

    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String DIGEST_ALGORITHM = "SHA-256";
    // X.509-encoded RSA public key (placeholder)
    private static final byte[] PUBLIC_KEY_BYTES = new byte[] {
        0
    };

    public static String digest(String plain) {
        // Starts as the input, so the unhashed text is returned if SHA-256 is unavailable.
        String result = plain;
        try {
            MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
            // getBytes uses the platform default charset, so the digest of non-ASCII input depends
            // on that setting.
            byte[] digest = md.digest(plain.getBytes());
            result = new String(Hex.encode(digest));
        }
        catch (NoSuchAlgorithmException e) {
            LOG.error("SecurityUtil error", e);
        }
        return result;
    }

    public static String encrypt(String plain) {
        // Stays null when key parsing, cipher setup or encryption throws, because every Exception
        // is caught and logged.
        String result = null;

        try {
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(PUBLIC_KEY_BYTES);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey key = keyFactory.generatePublic(pubSpec);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 padding limits one RSA block to the key size minus 11 bytes, so longer input
            // throws and yields null; for example, a 2048-bit key allows at most 245 bytes.
            byte[] encrypted = cipher.doFinal(plain.getBytes());
            result = new String(Hex.encode(encrypted));
        }
        catch (Exception e) {
            LOG.error("SecurityUtil error", e);
        }
        return result;
    }

    public static String decrypt(String secret) {
        String result = null;

        try {
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(PUBLIC_KEY_BYTES);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey key = keyFactory.generatePublic(pubSpec);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Expects text in the form encrypt produces: it is Hex-decoded back to bytes before
            // the cipher runs.
            byte[] decrypted = cipher.doFinal(Hex.decode(secret));
            // Decodes with the platform default charset, matching the getBytes call in encrypt.
            result = new String(decrypted);
        }
        catch (Exception e) {
            LOG.error("SecurityUtil error", e);
        }
        return result;
    }
}
