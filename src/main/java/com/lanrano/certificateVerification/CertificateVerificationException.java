package com.lanrano.certificateVerification;

/**
 * Thrown when a certificate cannot be verified.
 */
public class CertificateVerificationException extends Exception {
}
