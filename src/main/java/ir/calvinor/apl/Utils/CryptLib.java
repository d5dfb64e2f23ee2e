/*
 * Both public pairs go through secret(), which hashes the key text again on every call, and
 * decrypt undoes encrypt by splitting the decoded bytes at byte 16. Each encryption draws a new
 * IV, so the same text encrypted twice gives different strings. AccountTest decrypts the stored
 * account password with the default key.
 */
package ir.calvinor.apl.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher that the app and its backend share: AES/CBC/PKCS5 with a key made by SHA-256 from
 * the default key or the given one, a random IV in front of the cipher text, all in Base64.
 */
public class CryptLib {
    private static final String DEFAULT_KEY = "ir.calvinor.apl";
    private static final SecureRandom RANDOM = new SecureRandom();

    public String encrypt(String text) throws Exception {
        return encrypt(text, DEFAULT_KEY);
    }

    public String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret(key), new IvParameterSpec(iv));
        // PKCS5 pads to whole 16-byte blocks: a 5-byte text becomes 16 bytes, so the output is 32
        // bytes and 44 Base64 characters.
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        return decrypt(text, DEFAULT_KEY);
    }

    public String decrypt(String text, String key) throws Exception {
        // Surrounding whitespace is trimmed before decoding. A decoded input shorter than 16 bytes
        // makes the next lines throw, and a wrong key or altered bytes normally make doFinal
        // throw.
        byte[] in = Base64.decode(text.trim(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secret(key), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secret(String key) throws Exception {
        // SHA-256 always yields 32 bytes, so a key text of any length becomes an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
