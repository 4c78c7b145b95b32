/*
 * Checks that CertificateVerifier.verifyCertificate returns false in three cases: a lone
 * self-signed root, a chain whose leaf expired 30 days ago, and a current chain that ends at a
 * root outside its pinned set. Every certificate is built with TestCertificates.
 */
package com.lanrano.certificateVerification;

import static org.junit.Assert.assertFalse;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

import testsupport.TestCertificates;

public class CertificateVerifierTest {

    private static final String ROOT = "CN=Unpinned Root,O=Test";
    private final CertificateVerifier verifier = new CertificateVerifier();

    @Test
    public void refusesSelfSignedExpiredAndUnpinnedChains() throws Exception {
        KeyPair rootKeys = TestCertificates.keyPair();
        X509Certificate root = TestCertificates.selfSigned(ROOT, rootKeys);
        assertFalse("self-signed", verifier.verifyCertificate(root, new Certificate[] { root }));

        KeyPair userKeys = TestCertificates.keyPair();
        long now = System.currentTimeMillis();
        // The leaf was valid from 60 to 30 days ago and is issued and signed by the root, so only
        // its dates are out of range.
        X509Certificate expired = TestCertificates.certificate("CN=Expired User", userKeys.getPublic(),
                ROOT, rootKeys.getPrivate(), new Date(now - 60 * TestCertificates.DAY),
                new Date(now - 30 * TestCertificates.DAY));
        assertFalse("expired", verifier.verifyCertificate(expired, new Certificate[] { expired, root }));

        // The leaf is current, from a day ago to 30 days ahead, and properly signed by the root,
        // so the refusal has to come from the root.
        X509Certificate user = TestCertificates.certificate("CN=User", userKeys.getPublic(), ROOT,
                rootKeys.getPrivate(), new Date(now - TestCertificates.DAY),
                new Date(now + 30 * TestCertificates.DAY));
        assertFalse("unpinned root", verifier.verifyCertificate(user, new Certificate[] { user, root }));
    }
}
