package net.zennedor.app.scarlettmusician;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption keyed by a text key (the product id): AES-128-CBC with a random IV, then an
 * HMAC-SHA256 over IV and cipher text. Both keys come from the SHA-256 of the key text. The result
 * is Base64 text (IV | cipher text | MAC), so it can be kept in preferences or a text file.
 */
public class CryptoUtil {
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    public static String encrypt(String key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cipherKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        byte[] out = new byte[IV_LENGTH + encrypted.length + MAC_LENGTH];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        System.arraycopy(mac(key, out, IV_LENGTH + encrypted.length), 0, out, IV_LENGTH + encrypted.length, MAC_LENGTH);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws a GeneralSecurityException when the text was not made with this key or was altered.
     */
    public static String decrypt(String key, String text) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.decode(text.trim(), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64 text");
        }
        int dataLength = in.length - MAC_LENGTH;
        if (dataLength < IV_LENGTH + 16) {
            throw new GeneralSecurityException("text too short");
        }
        byte[] expected = mac(key, in, dataLength);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(in, dataLength, in.length))) {
            throw new GeneralSecurityException("wrong key or altered text");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, cipherKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, dataLength - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] keyHash(String key) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    }

    private static SecretKeySpec cipherKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(keyHash(key), 0, 16, "AES");
    }

    private static byte[] mac(String key, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keyHash(key), 16, 16, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
