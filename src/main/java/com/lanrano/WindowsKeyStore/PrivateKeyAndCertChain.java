/*
 * Holds what WindowsKeyStore.getCertificateDetails returns for one alias: the private key, its
 * certificate and the chain, all set once in the constructor and read through getters.
 */
package com.lanrano.WindowsKeyStore;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Key, certificate and certificate chain of one alias of the Windows store.
 */
public class PrivateKeyAndCertChain {

	private PublicKey publicKey;
	private PrivateKey privateKey;
	private Certificate certificate;
	private Certificate[] certificateChain;

	public PrivateKeyAndCertChain(PublicKey publicKey, PrivateKey privateKey,
			Certificate certificate, Certificate[] certificateChain) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.certificate = certificate;
		// The array is stored as given and returned as is, so a change made by the caller or by a
		// reader of getCertificateChain shows through.
		this.certificateChain = certificateChain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}
}
