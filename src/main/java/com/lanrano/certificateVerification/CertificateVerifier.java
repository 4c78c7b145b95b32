/*
 * Decides whether a certificate is accepted by checking its validity dates, rejecting self-signed
 * leaves, and building a PKIX path from it to one of the root certificates embedded in the
 * constructor. The public verifyCertificate splits the supplied chain into self-signed members,
 * kept as trust anchors only when they equal an embedded root, and all others as intermediates.
 * The private overload hands both sets to a Bouncy Castle PKIX CertPathBuilder with revocation
 * checking off. Any failure along the way becomes a false result. The embedded roots are parsed
 * once per instance and reused by every later call.
 */
package com.lanrano.certificateVerification;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;


/**
 * This class validates if certificate is valid or not.
 */
public class CertificateVerifier {

	/**
	 * Filled only by the constructor; if parsing fails partway, the list keeps just the
	 * certificates added before the failure, and an empty list means no chain can ever gain a
	 * trust anchor.
	 */
	private ArrayList<Certificate> indiaRootCACertificates = null;

	public CertificateVerifier() {

		// The capacity is only a hint; the list grows when the fourth certificate is added.
		indiaRootCACertificates = new ArrayList<Certificate>(3);

		try {
			// The MIME decoder ignores line separators and other characters outside the Base64
			// alphabet.
			Base64.Decoder decoder = Base64.getMimeDecoder();

			//2k22
			String CCAIndia2022Str = "MIIFNDCCAxygAwIBAgIQdiQz69smdlqFYM0KqC/hFzANBgkqhkiG9w0BAQsFADA6MQswCQYDVQQGEwJJTjESMBAGA1UEChMJSW5kaWEgUEtJMRcwFQYDVQQDEw5DQ0EgSW5kaWEgMjAyMjAeFw0yMjAyMDIxMjA0MzdaFw00MjAyMDIxMjA0MzdaMDoxCzAJBgNVBAYTAklOMRIwEAYDVQQKEwlJbmRpYSBQS0kxFzAVBgNVBAMTDkNDQSBJbmRpYSAyMDIyMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAv3EBudWC8HY0oSwtJZCqpjQTGpEewl3EdDqUORV0qoFp78mdR/vuATXI83G7nF9RLvmNjgQgKr/bMx6gPO4Y57bMjAsgwEzleFclZka/sqc68iN5rS3huhrCX6MEINLyDOQ71MRA7GJCaNL6E3j1438eTu011mlikeZYBdkhvfpAVjCw90w8wcWDmqx66Y561T/RiXyz2uEhBBZAD43gV58eXStOeOTwAzEZYMrmp232GfmQKabYRfdIRus1avyuGea2nICEsRHE8M2tdzwpGP7oIy2qHBFJJ+3AwmwQA4DjmDkJtCD+58awohQavRNhqjsGD+ZifG3VR4i6WrKv8OWqZzcZj3g3Elr5+fRMlz1GSqkWPBw1Ev8KWTHazSUKF7OMxm3XzyXxQnw7fZF9GOVtx3adpfRPqYGgtbOP34EVkz4wsHvNMrvUrYcKymdOrnkTjlX26fIHUJpKGYkLk9q0jhMNKs4Rn8lj4pJ7YF33/ND4bjpV0ex1EAQz0iZvT37OnxNiuAZ/+4Djf075UuNX2ecWnadOrN1r8NAParZIwUoSUnWhU8TqAWWRqzFURHUZuOMQcA0geg4c9zqtBoUPgtQksbIAEsEXmDuRpwSIFjEkK11f5Eemfmfdg37KyIjQ67TRTmBA+kT9Q5JIm/e7m1ILg/HKckgLUOCnAMsCAwEAAaM2MDQwDwYDVR0TAQH/BAUwAwEB/zARBgNVHQ4ECgQITjtINlziX30wDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBCwUAA4ICAQCdbE8d1c1DysKtrtYlApYIXTlY3N2XHNQ6gKoaVWsKa1TJ/ovrT+FV3bmQLet3aSoEG6pTe/vLZSg8WiF7cn7WuF4XlQS3yA2Uu8/cg/S4owqhQJp6K/Xg6UoSBad9Kog1H8deOfV8Nmb8a89zB4Yf8/AepId+Lr/3I6O7iub+PUT2QBXnksa+cf0yf+49GhyMCILZvctNSQd4Vxr9EgRvBARTrAgNQ9sEOJ6myOz4iTFR7T2pIFP8Cp15e8jEVI1q4IuHu3XlwJNk9f5k3gbwrzoy9P5rP8voQU3u9wh62JZa9U63b+u/Ur1tsKb5Lx0YUedtHvpIiIRurEPxumW0twjrx8TrAcXRrViSL7dsXAoYC0dXo154EE8jBAzgIIur7tJizxgXDEn4i2pu8Yd615YML9ii5BooEJ2j6fQ0nzyPRmx1Egw2Fjlgzzceai4TUOcaCKab86yyu5MZIp+BiPR840nw5MggbRgYH2nFRBA70toVm4VFlbZs3reGmaICm4ST6R395OxYS1iYBm5kXm9tLb4pkIhUxrkgyuiwE+DsWceBjHAYaXnCgUGKtiG9tfBMUw3fChoPb9L1yKdNof3zXDdTloMqEpO4BFrmjco8kt1v0LUQPhNZmQP4nqd4Hqx2384nPmWDXbQ+eePyxRteYGY0hJeDLVpyeYG8VQ==";
			// Each string is decoded to bytes and parsed by the standard X.509 CertificateFactory;
			// add order does not matter because roots are later matched by equality.
			Certificate CCAIndia2022 = CertificateFactory
					.getInstance("X509")
					.generateCertificate(
							new ByteArrayInputStream(decoder.decode(CCAIndia2022Str)));
			indiaRootCACertificates.add(CCAIndia2022);

			//2k15
			String CCAIndia2015Str = "MIIDKzCCAhOgAwIBAgICJ7UwDQYJKoZIhvcNAQELBQAwPjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEbMBkGA1UEAxMSQ0NBIEluZGlhIDIwMTUgU1BMMB4XDTE1MDEyOTExMzY0M1oXDTI1MDEyOTExMzY0M1owPjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEbMBkGA1UEAxMSQ0NBIEluZGlhIDIwMTUgU1BMMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl9c2iT03QQ6RP2sgX/w6fjtaXS/DDIdTPBiiyGFzDQgOVh7SbmClV2Xc/s9Qhg9aTqtiiwTKVu/h0Z6udK2q+j9BWNFVcHA+RckbgHP8CIjki3KoCrUpV7CtCpFBGpxfUH2sFxolWyHwlSvn3zesNPMHsPEdwRPvey46xalhkLJ4X1RQPLNaVWO2yxCjb/sN9Lbv5gjeohC/dpd/6tmW0dTDcwJxtKmwrKwfFyClR0bWRAI4mb7LFHj+5l/Ef91v6apHFJAR2B2AwBXUjKCZ4xkOCg/MGgic1FMHAOAfSb+CgkzPm9hu09QRABJsD31gZ0qMUNvyL+C5eYeDw1zCOQIDAQABozMwMTAPBgNVHRMBAf8EBTADAQH/MBEGA1UdDgQKBAhMEXCqj90fBzALBgNVHQ8EBAMCAQYwDQYJKoZIhvcNAQELBQADggEBAC28jBXKNO1MKCK74VMlSzqXqe0moqSrTfsKEm7nNeZnDhiBYjalzMLfGuVoAYFOs5nURxUSnXbpoaYTHbD/fbtX4+9Zm8g7UGnGYzqsoMHlkOhkKVxIQWk3rDu73eNVxteSDZWDsChXwqOplqfK3kwemv8+pS4nXttmZyeF76uKXHN8iM1HZvCdg8yEj+Ip9B9Bb7f1IQ31lFZR4/z/E1i3nwPuKZ/SAbBinpS9GYZaQ/pqiYGw6lwYh8qAlfvtAb8RGt+VFK4u4q/NkZC6syfDbxDY2Q60pXRsgbdfGcz+J06zRZhYGJxXxJJyEs+ngjnV4RCXCoYwRYVjqGtNmvw=";
			Certificate CCAIndia2015 = CertificateFactory
					.getInstance("X509")
					.generateCertificate(
							new ByteArrayInputStream(decoder.decode(CCAIndia2015Str)));
			indiaRootCACertificates.add(CCAIndia2015);

			//2k14
			String CCAIndia2014Str = "MIIDIzCCAgugAwIBAgICJ60wDQYJKoZIhvcNAQELBQAwOjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEXMBUGA1UEAxMOQ0NBIEluZGlhIDIwMTQwHhcNMTQwMzA1MTAxMDQ5WhcNMjQwMzA1MTAxMDQ5WjA6MQswCQYDVQQGEwJJTjESMBAGA1UEChMJSW5kaWEgUEtJMRcwFQYDVQQDEw5DQ0EgSW5kaWEgMjAxNDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAN7IUL2K/yINrn+sglna9CkJ1AVrbJYBvsylsCF3vhStQC9kb7t4FwX7s+6AAMSakL5GUDJxVVNhMqf/2paerAzFACVNR1AiMLsG7ima4pCDhFn7t9052BQRbLBCPg4wekx6j+QULQFeW9ViLV7hjkEhKffeuoc3YaDmkkPSmA2mz6QKbUWYUu4PqQPRCrkiDH0ikdqR9eyYhWyuI7Gm/pc0atYnp1sru3rtLCaLS0ST/N/ELDEUUY2wgxglgoqEEdMhSSBL1CzaA8Ck9PErpnqC7VL+sbSyAKeJ9n56FttQzkwYjdOHMrgJRZaPb2i5VoVo1ZFkQF3ZKfiJ25VH5+8CAwEAAaMzMDEwDwYDVR0TAQH/BAUwAwEB/zARBgNVHQ4ECgQIQrjFz22zV+EwCwYDVR0PBAQDAgEGMA0GCSqGSIb3DQEBCwUAA4IBAQAdAUjv0myKyt8GC1niIZplrlksOWIR6yXLg4BhFj4ziULxsGK4Jj0sIJGCkNJeHl+Ng9UlU5EI+r89DRdrGBTF/I+g3RHcViPtOne9xEgWRMRYtWD7QZe5FvoSSGkW9aV6D4iGLPBQML6FDUkQzW9CYDCFgGC2+awRMx61dQVXiFv3Nbkqa1Pejcel8NMAmxjfm5nZMd3Ft13hy3fNF6UzsOnBtMbyZWhS8Koj2KFfSUGX+M/DS1TG2ZujwKKXCuKq7+67m0WF6zohoHJbqjkmKX34zkuFnoXaXco9NkOi0RBvLCiqR2lKfzLM7B69bje+z0EqnRNo5+s8PWSdy+xt";
			Certificate CCAIndia2014 = CertificateFactory
					.getInstance("X509")
					.generateCertificate(
							new ByteArrayInputStream(decoder.decode(CCAIndia2014Str)));
			indiaRootCACertificates.add(CCAIndia2014);

			//2k11
			String CCAIndia2011Str = "MIIDIzCCAgugAwIBAgICJ44wDQYJKoZIhvcNAQELBQAwOjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEXMBUGA1UEAxMOQ0NBIEluZGlhIDIwMTEwHhcNMTEwMzExMDY0ODUyWhcNMTYwMzExMDY0ODUyWjA6MQswCQYDVQQGEwJJTjESMBAGA1UEChMJSW5kaWEgUEtJMRcwFQYDVQQDEw5DQ0EgSW5kaWEgMjAxMTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIcKHg65oKggmBq4ehX2R/G/0sYn5BJqlgRndc2MxuP03crVxBw17k3p5CLUlzjXrGNpSMB8eWK/xyJJW0bB8RgUThgdLKVakriFFa8XVhOOnxYOIpaBhHkjQuxP3q/2v4lPAF7m1wjSlZSaEywEEYPvkY8IVax6VkSbxfTUF+vkd02U4UFYEemiqgmGLSYhIPXAzMMVzEwJu93c9VIDeWCPPHk6JTQjh0h18kFwTRowCIZ1zlgZqNcVfiPy50m+//5XUnhC8yZ33Xr3YuXLXZYzlJO7xBoWrwhX65zl9yN0jekdC7GKlHOZEZHFaKDxig2BrbRRaG5JhgAGUk4pQ+cCAwEAAaMzMDEwDwYDVR0TAQH/BAUwAwEB/zARBgNVHQ4ECgQITQeoY/LbHN8wCwYDVR0PBAQDAgEGMA0GCSqGSIb3DQEBCwUAA4IBAQBuFNog8khrZP8qdM1WtcU5D35hHzVZGx0obSN0nXi/q62JALlwhfXoFD7k7J+WZFzSsSIgowic6AxLaCiOVQW/PuBO2tic0G4g7P56O8I2R5fYKwizrsLR5gg/Sug6P1b14OU/8mm2eRLg8Dm3GOzS6YQOGDgWikk7b1fVOTu/E/DAp83yPR5skad3Y7yr2VY4D0q5GcArjPuXH8an7IbO043j0ft10fH3pmPEz+ixpJJFaPLojLGtfi0g+7ilVO3KDY8yHWimMW6wyJ7V+r8Gm28pfXoDSb8re1mTFMXqy/FMKYIOKe6KVHw8zVWCJXIOcU4leE3TTllAys7zmdGi";
			Certificate CCAIndia2011 = CertificateFactory
					.getInstance("X509")
					.generateCertificate(
							new ByteArrayInputStream(decoder.decode(CCAIndia2011Str)));
			indiaRootCACertificates.add(CCAIndia2011);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true only when cert is within its validity period, is not self-signed, and chains to
	 * an embedded root through certificateChain; a null chain throws in the loop and yields false.
	 */
	public boolean verifyCertificate(X509Certificate cert,
			Certificate[] certificateChain) throws CertificateVerificationException {

		try {

			// Check if certificate is valid
			cert.checkValidity();

			// A self-signed certificate is rejected.
			if (isSelfSigned(cert)) {
				// A self-signed leaf is refused even when it equals one of the embedded roots.
				return false;
			}

			Set<Certificate> trustedRootCerts = new HashSet<Certificate>();
			Set<Certificate> intermediateCerts = new HashSet<Certificate>();

			for (Certificate additionalCert : certificateChain) {

				// Exceptions from isSelfSigned other than signature or key errors propagate to the
				// catch below and give false.
				if (isSelfSigned(additionalCert)) {

					if (indiaRootCACertificates != null
							&& !indiaRootCACertificates.isEmpty()) {
						for (Certificate rootCACertificate : indiaRootCACertificates) {
							// Certificate.equals compares encoded bytes; a self-signed chain
							// member matching no embedded root is dropped, becoming neither anchor
							// nor intermediate.
							if (rootCACertificate.equals(additionalCert)) {
								trustedRootCerts.add(additionalCert);
							}
						}
					}

				} else {
					// The leaf itself usually appears in the chain and lands here too, which is
					// harmless since the selector already names it.
					intermediateCerts.add(additionalCert);
				}
			}

			// Add the BouncyCastle provider to java security.
			Security.addProvider(new BouncyCastleProvider());

			// Verify certificate with intermediate and Root certs.
			verifyCertificate(cert, trustedRootCerts, intermediateCerts);

			// Reaching here means the path build did not throw; the built path itself is
			// discarded.
			return true;
		} catch (Exception ex) {
			// Expired dates, cast failures and a failed path build all collapse to the same false
			// result.
			return false;
		}
	}

	/**
	 * Returns true when the certificate's signature verifies with its own public key; a signature
	 * or key mismatch gives false, while other errors such as an unsupported algorithm propagate
	 * to the caller.
	 */
	public boolean isSelfSigned(Certificate cert)
			throws CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException {

		try {
			// Try to verify certificate signature with its own public key
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;
		} catch (SignatureException sigEx) {
			// Invalid signature --> not self-signed
			return false;
		} catch (InvalidKeyException keyEx) {
			// Invalid key --> not self-signed
			return false;
		}
	}

	/**
	 * Builds a certification path from cert to one of the anchors and returns it, throwing when no
	 * path exists.
	 */
	private PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert,
			Set<Certificate> trustedRootCerts,
			Set<Certificate> intermediateCerts) throws GeneralSecurityException {
		// Create the selector that specifies the starting certificate
		X509CertSelector selector = new X509CertSelector();
		// The selector pins the target, so the builder starts from exactly this certificate.
		selector.setCertificate(cert);
 
		// Create the trust anchors (set of root CA certificates)
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		// PKIXBuilderParameters rejects an empty anchor set with
		// InvalidAlgorithmParameterException, so a chain without a matching root fails before any
		// building.
		for (Certificate trustedRootCert : trustedRootCerts) {
			X509Certificate x509Certificate = (X509Certificate) trustedRootCert;
			// null means no name constraints are applied to this anchor.
			trustAnchors.add(new TrustAnchor(x509Certificate, null));
		}
 
		// Configure the PKIX certificate builder algorithm parameters
		PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(
				trustAnchors, selector);
 
		// Disable CRL checks
		pkixParams.setRevocationEnabled(false);
 
		// Specify a list of intermediate certificates
		CertStore intermediateCertStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(intermediateCerts), new BouncyCastleProvider());
		// Intermediates come only from this collection store; with revocation disabled, no CRL or
		// OCSP source is consulted.
		pkixParams.addCertStore(intermediateCertStore);
 
		// Build and verify the certification chain
		CertPathBuilder builder = CertPathBuilder.getInstance("PKIX",new BouncyCastleProvider());
		// build throws CertPathBuilderException when no valid path to an anchor can be formed, for
		// example when an intermediate is missing or out of its validity period.
		PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder
				.build(pkixParams);
		return result;
	}
}
