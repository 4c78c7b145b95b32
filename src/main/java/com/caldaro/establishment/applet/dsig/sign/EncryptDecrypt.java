/*
 * Converts between plain bytes and Base64 text with AES in ECB mode and PKCS5 padding under one
 * fixed key. The two methods are inverses: text from encryptBytesAndBase64Encode, passed to
 * base64decodeAndDecryptBytes, gives back the original bytes.
 */
package com.caldaro.establishment.applet.dsig.sign;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key that the document server shares, carried as Base64 text. The PDF password
 * travels this way.
 */
public class EncryptDecrypt {

    /**
     * The key bytes come from the platform default charset. Cipher.init accepts an AES key only if
     * it is 16, 24 or 32 bytes long.
     */
    private static final SecretKeySpec SHARED_KEY = new SecretKeySpec(
            "SHARED_AES_KEY_PLACEHOLDER_32BYT".getBytes(), "AES");

    public static String encryptBytesAndBase64Encode(byte[] plainBytes) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SHARED_KEY);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainBytes));
    }

    public static byte[] base64decodeAndDecryptBytes(String encryptedText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SHARED_KEY);
        // Malformed Base64 makes the decoder throw IllegalArgumentException before any decryption.
        // Decoded text whose length is not a multiple of 16 bytes fails with
        // IllegalBlockSizeException.
        return cipher.doFinal(Base64.getDecoder().decode(encryptedText));
    }
}
