/*
 * Checked exception thrown by the signers; the no-argument form carries a fixed generic message,
 * and the message form is package-private.
 */
package com.caldaro.establishment.applet.dsig.sign;

/**
 * Document Sign Exception
 */
public class DocumentSignException extends Exception {

    private static final String DEFAULT_MESSAGE = "Unexpected Error during signing.";

    public DocumentSignException() {
        super(DEFAULT_MESSAGE);
    }

    DocumentSignException(String message) {
        super(message);
    }
}
