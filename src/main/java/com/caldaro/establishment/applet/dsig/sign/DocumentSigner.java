/*
 * Base for document signers: the constructor stores the reason, location and optional password,
 * then fetches the private key, the public key and the certificate chain from WindowsKeyStore by
 * the signature's issued-to name. Subclasses implement sign and read this material through the
 * getters. Any failure during construction is logged and turned into a DocumentSignException with
 * the default message, so no signer is built without the lookup having succeeded.
 */
package com.caldaro.establishment.applet.dsig.sign;

import com.lanrano.WindowsKeyStore.PrivateKeyAndCertChain;
import com.lanrano.WindowsKeyStore.SignatureDetailsEn;
import com.lanrano.WindowsKeyStore.WindowsKeyStore;

import java.io.ByteArrayOutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Document Signer to add digital signature to documents.
 */
public abstract class DocumentSigner {

    private static final byte[] primaryUserPwd = "PRIMARY_USER_PWD_PLACEHOLDER".getBytes();
    private String reasonToSign;
    private String location;
    /**
     * After construction this holds the decrypted password bytes, or null when no password was
     * given.
     */
    private byte[] password;
    private SignatureDetailsEn signature;

    private PrivateKey privateKey;
    private PublicKey publicKey;
    private Certificate[] chain;

    public DocumentSigner(SignatureDetailsEn signature, String reasonToSign, String location, byte[] password) throws DocumentSignException {
        try {

            this.signature = signature;
            this.reasonToSign = reasonToSign;
            this.location = location;
            this.password = password;
            // The password is optional; when given it arrives encrypted and base64-encoded
            if (password != null) {
                // Rebuilds the encoded text as one char per byte, which fits ASCII input such as
                // base64.
                String encryptedPassword = "";
                for (int i = 0; i < password.length; i++) {
                    encryptedPassword = encryptedPassword + (char) password[i];
                }
                // The decrypted bytes replace the encoded bytes stored just above.
                this.password = EncryptDecrypt.base64decodeAndDecryptBytes(encryptedPassword);
            }

            WindowsKeyStore windowsKeyStore = new WindowsKeyStore();
            // The issued-to name is the lookup key; the returned bundle supplies the private key,
            // the certificate whose public key is kept, and the chain.
            PrivateKeyAndCertChain privateKeyAndCertChain = windowsKeyStore.getCertificateDetails(signature.getIssuedTo());
            this.privateKey = privateKeyAndCertChain.getPrivateKey();
            this.publicKey = privateKeyAndCertChain.getCertificate().getPublicKey();
            this.chain = privateKeyAndCertChain.getCertificateChain();

        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(DocumentSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        } catch (UnrecoverableEntryException ex) {
            Logger.getLogger(DocumentSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        } catch (KeyStoreException ex) {
            Logger.getLogger(DocumentSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        } catch (Exception ex) {
            // Every failure, including this catch-all, is logged at SEVERE and replaced by the
            // default-message exception, so the cause is visible only in the log.
            Logger.getLogger(DocumentSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        }
    }

    /**
     * Takes the document bytes and returns a stream holding the signed document.
     */
    public abstract  ByteArrayOutputStream sign(byte[] inputData) throws DocumentSignException, Exception;

    public String getReasonToSign() {
        return this.reasonToSign;
    }

    public String getLocation() {
        return this.location;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public Certificate[] getChain() {
        return this.chain;
    }

    /**
     * @return the signature
     */
    public SignatureDetailsEn getSignature() {
        return signature;
    }

    /**
     * @param signature the signature to set
     */
    public void setSignature(SignatureDetailsEn signature) {
        this.signature = signature;
    }

    /**
     * @return the password
     */
    public byte[] getPassword() {
        return password;
    }

    /**
     * @return the primaryUserPwd
     */
    public byte[] getPrimaryUserPwd() {
        // Returns the shared static array itself, not a copy.
        return primaryUserPwd;
    }
}
