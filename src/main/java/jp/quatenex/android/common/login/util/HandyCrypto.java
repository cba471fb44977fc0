/*
 * Encrypts with AES under a 128-bit key taken from the first 16 bytes of the SHA-256 digest of the
 * seed. The ciphertext travels as Base64 without line breaks, and decrypting needs the same seed.
 */
package jp.quatenex.android.common.login.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 保存するアカウント情報を seed から作った鍵で暗号化・復号する。null はそのまま null を返す。
 */
public final class HandyCrypto {

    private HandyCrypto() {
    }

    public static String encrypt(String seed, String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(seed));
            // Errors here are rethrown unchecked, while decrypt turns every error into null.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 復号できない値 (他の seed で暗号化された値など) は null を返す。
     */
    public static String decrypt(String seed, String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(seed));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec key(String seed) throws Exception {
        // A null seed throws here; encrypt rethrows that and decrypt turns it into null.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
