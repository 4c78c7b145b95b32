/*
 * Reads the current Windows user's personal certificate store through the JDK "Windows-MY"
 * KeyStore type and turns entries into SignatureDetailsEn objects carrying serial number, validity
 * dates, issuer and alias. The instance getSignatureList loads that store itself and keeps only
 * certificates that CertificateVerifier accepts. The static overload takes an already loaded
 * KeyStore, applies no filter and fills a six-entry details array instead of four.
 * getCertificateDetails reloads the store for one alias, checks its key-usage bits and packages
 * public key, private key, certificate and chain into a PrivateKeyAndCertChain.
 */
package com.lanrano.WindowsKeyStore;

import com.lanrano.certificateVerification.CertificateVerifier;

import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import sun.security.x509.X500Name;

/**
 * This class reads certificates from Windows Store.
 */
public class WindowsKeyStore {

	public List<SignatureDetailsEn> getSignatureList() throws Exception {

		List<SignatureDetailsEn> signatureList = null;

		try {
			KeyStore keyStore = KeyStore.getInstance("Windows-MY");
			// A KeyStore must be loaded before any query; for Windows-MY no stream or password is
			// given because entries come from the operating system store.
			keyStore.load(null, null);

			// An empty store skips all work and leaves signatureList null, so the caller receives
			// null rather than an empty list.
			if (keyStore != null && keyStore.size() > 0) {

				// One formatter is shared by every entry; the pattern yields year/month/day,
				// 24-hour time and the zone name.
				DateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss zzz");
				signatureList = new ArrayList<SignatureDetailsEn>(
						keyStore.size());
				Enumeration<String> keyStoreAliasesEnum = keyStore.aliases();
				// One verifier per call, so the embedded root certificates are parsed once and
				// reused for every alias.
				CertificateVerifier certificateVerifier = new CertificateVerifier();

				while (keyStoreAliasesEnum.hasMoreElements()) {

					String certificateAlias = keyStoreAliasesEnum.nextElement();

					// The cast assumes every entry holds an X509Certificate; a failing cast jumps
					// to the catch and ends the loop with the entries gathered so far.
					X509Certificate x509Certificate = (X509Certificate) keyStore
							.getCertificate(certificateAlias);

					// verifyCertificate reports every failure as false rather than throwing, so
					// rejected entries are simply left out of the list.
					boolean verifyCertificateResult = certificateVerifier
							.verifyCertificate(x509Certificate,
									keyStore.getCertificateChain(certificateAlias));

					if (verifyCertificateResult) {

						SignatureDetailsEn signatureDetailsEn = new SignatureDetailsEn();
						signatureDetailsEn.setX509Certificate(x509Certificate);

						signatureDetailsEn.setSerialNumber(x509Certificate
								.getSerialNumber().toString());

						signatureDetailsEn.setValidFromDate(dateFormat
								.format(x509Certificate.getNotBefore()));
						signatureDetailsEn.setValidToDate(dateFormat
								.format(x509Certificate.getNotAfter()));

						Principal principal = x509Certificate.getIssuerDN();
						String issuerDn = principal.getName();
						signatureDetailsEn.setIssuedBy(issuerDn);

						// IssuedTo is filled with the store alias, not with the subject name.
						signatureDetailsEn.setIssuedTo(certificateAlias);

						String issuerCommonName = X500Name.asX500Name(
								x509Certificate.getIssuerX500Principal())
								.getCommonName();

						String subjectCommonName = X500Name.asX500Name(
								x509Certificate.getSubjectX500Principal())
								.getCommonName();

						// Four entries in fixed order: subject CN, issuer CN, valid-from,
						// valid-to; the static overload uses a different six-entry layout, so
						// readers of this array must know which method built it.
						String[] certificateDetails = { subjectCommonName,
								issuerCommonName,
								dateFormat.format(x509Certificate.getNotBefore()),
								dateFormat.format(x509Certificate.getNotAfter()) };

						signatureDetailsEn
								.setCertificateDetails(certificateDetails);

						signatureList.add(signatureDetailsEn);

						System.out.println(signatureDetailsEn);

					}
				}
			}
		} catch (Exception ex) {
			// Exceptions are printed and swallowed: the result is null if the failure came before
			// the list was created, otherwise the partial list.
			System.out.println("" + ex.getMessage());
		}

		return signatureList;
	}

	/**
	 * The caller must pass a loaded store; no verification is done, so every alias with an X509
	 * certificate is included.
	 */
	public static List<SignatureDetailsEn> getSignatureList(KeyStore keyStore) throws Exception {

		List<SignatureDetailsEn> signatureList = null;

		try {

			if (keyStore != null && keyStore.size() > 0) {

				DateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss zzz");
				signatureList = new ArrayList<SignatureDetailsEn>(
						keyStore.size());

				Enumeration<String> keyStoreAliasesEnum = keyStore.aliases();
				while (keyStoreAliasesEnum.hasMoreElements()) {

					String certificateAlias = keyStoreAliasesEnum.nextElement();

					X509Certificate x509Certificate = (X509Certificate) keyStore
							.getCertificate(certificateAlias);

					SignatureDetailsEn signatureDetailsEn = new SignatureDetailsEn();
					signatureDetailsEn.setX509Certificate(x509Certificate);

					signatureDetailsEn.setSerialNumber(x509Certificate
							.getSerialNumber().toString());

					signatureDetailsEn.setValidFromDate(dateFormat
							.format(x509Certificate.getNotBefore()));
					signatureDetailsEn.setValidToDate(dateFormat
							.format(x509Certificate.getNotAfter()));

					Principal principal = x509Certificate.getIssuerDN();
					String issuerDn = principal.getName();
					signatureDetailsEn.setIssuedBy(issuerDn);

					signatureDetailsEn.setIssuedTo(certificateAlias);

					String issuerCommonName = X500Name.asX500Name(
							x509Certificate.getIssuerX500Principal())
							.getCommonName();

					String subjectCommonName = X500Name.asX500Name(
							x509Certificate.getSubjectX500Principal())
							.getCommonName();

					// Six entries: subject CN, issuer CN, subject DN, issuer DN, then the dates in
					// Date.toString form rather than the dateFormat pattern used above.
					String[] certificateDetails = {
							subjectCommonName,
							issuerCommonName,
							x509Certificate.getSubjectDN().toString(),
							x509Certificate.getIssuerDN().toString(),
							x509Certificate.getNotBefore().toString(),
							x509Certificate.getNotAfter().toString() };

					signatureDetailsEn
							.setCertificateDetails(certificateDetails);

					signatureList.add(signatureDetailsEn);
				}
			}
		} catch (Exception ex) {
			System.out.println("" + ex.getMessage());
		}

		return signatureList;
	}

	/**
	 * Looks up one alias in the freshly loaded Windows store and returns its keys and chain; an
	 * unknown alias gives a null certificate whose NullPointerException reaches the catch below.
	 */
	public PrivateKeyAndCertChain getCertificateDetails(String certificateAlias)
			throws Exception {

		PrivateKeyAndCertChain privateKeyAndCertChain = null;

		try {
			KeyStore keyStore = KeyStore.getInstance("Windows-MY");
			keyStore.load(null, null);

			if (keyStore == null || keyStore.size() == 0) {
				throw new Exception("No certificate details found.");
			}

			X509Certificate x509Certificate = (X509Certificate) keyStore
					.getCertificate(certificateAlias);

			// getKeyUsage returns null when the certificate has no key-usage extension; index 0 is
			// digitalSignature, 1 nonRepudiation, 2 keyEncipherment.
			boolean[] arrKeyUsage = x509Certificate.getKeyUsage();
			if (arrKeyUsage == null) {
				throw new Exception("Selected certificate is not valid.");
			}
			// keyEncipherment rejects the certificate even when the signing bits are also set.
			if (arrKeyUsage[2]) {
				throw new Exception(
						"Selected certificate key usage is Key Encipherment. Please remove the certificate from Internet Explorer certificates with \"Key Usage\" field valus as \"Key Encipherment (20)\" & try again.");

			}
			// Passing needs only one of digitalSignature or nonRepudiation, although the message
			// names both.
			if (!arrKeyUsage[0] && !arrKeyUsage[1]) {
				throw new Exception(
						"Selected certificate key usage should be \"Digital Signature\" & \"Non-Repudiation (c0)\".");
			}

			Certificate[] certificateChain = keyStore
					.getCertificateChain(certificateAlias);

			// getKey returns null when the alias has no key entry, so privateKey may be null
			// inside the result.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(
					certificateAlias, null);

			PublicKey publicKey = x509Certificate.getPublicKey();

			privateKeyAndCertChain = new PrivateKeyAndCertChain(publicKey,
					privateKey, x509Certificate, certificateChain);

			// Only a printed comparison of the leaf with the first chain element; the result
			// object is the same either way, but a null chain throws here and ends in the catch.
			if (x509Certificate.equals(certificateChain[0])) {
				System.out.println("Same certificate");
			} else {

				System.out.println("Different certificate");
			}

		} catch (Exception ex) {

			// The rethrow keeps only the message text, so callers lose the original exception type
			// and stack trace.
			throw new Exception(ex.getMessage());
		}

		return privateKeyAndCertChain;
	}
}
