package com.caldaro.establishment.applet.dsig.sign;

/**
 * Document Sign Exception
 */
public class DocumentSignException extends Exception {

    private static final String DEFAULT_MASSAGE = "Unexpected Error during signing.";

    public DocumentSignException() {
        super(DEFAULT_MASSAGE);
    }

    DocumentSignException(String hash_verification_failed) {
        super(hash_verification_failed);
    }
}
