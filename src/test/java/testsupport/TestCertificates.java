package testsupport;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Makes RSA keys and certificates for the tests.
 */
public class TestCertificates {

    public static final long DAY = 24L * 60 * 60 * 1000;

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate of subject for publicKey, signed by issuerKey, valid from notBefore to notAfter. */
    public static X509Certificate certificate(String subject, PublicKey publicKey, String issuer,
            PrivateKey issuerKey, Date notBefore, Date notAfter) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setNotBefore(notBefore);
        generator.setNotAfter(notAfter);
        generator.setPublicKey(publicKey);
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(issuerKey);
    }

    public static X509Certificate selfSigned(String subject, KeyPair keyPair) throws Exception {
        long now = System.currentTimeMillis();
        return certificate(subject, keyPair.getPublic(), subject, keyPair.getPrivate(),
                new Date(now - DAY), new Date(now + 365 * DAY));
    }
}
