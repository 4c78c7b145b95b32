package com.caldaro.establishment.applet.dsig.component;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;

/**
 * Hash and RSA helpers that check a document against the hash the server sends with it.
 */
public class EncryptionUtil {

    /**
     * @return the SHA-256 digest of the data
     */
    public static byte[] getHash(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Decrypts RSA/ECB/PKCS1Padding data with the given key.
     */
    public static byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
