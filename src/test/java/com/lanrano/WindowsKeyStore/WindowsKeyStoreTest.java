/*
 * Tests WindowsKeyStore over the store that StandIn supplies and that the windows.store.file
 * property names. The no-argument getSignatureList returns only verified certificates: an empty
 * list here, because the pinned roots leave none, and null for a store without entries. The static
 * overload lists every entry of a given store and returns null for a null store.
 * getCertificateDetails gives the key and chain of a signing certificate and fails with a message
 * for other key usages or an unknown alias.
 */
package com.lanrano.WindowsKeyStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import testsupport.StandIn;

public class WindowsKeyStoreTest {

    @Test
    public void verifiedListKeepsNoStandInCertificateAndIsNullForAnEmptyStore() throws Exception {
        List<SignatureDetailsEn> verified = new WindowsKeyStore().getSignatureList();
        assertNotNull(verified);
        assertTrue(verified.isEmpty());

        // An empty PKCS12 file is written, so the no-argument constructor can be pointed at it
        // through windows.store.file.
        File empty = File.createTempFile("empty", ".p12");
        KeyStore emptyStore = KeyStore.getInstance("PKCS12");
        emptyStore.load(null, null);
        try (FileOutputStream out = new FileOutputStream(empty)) {
            emptyStore.store(out, "changeit".toCharArray());
        }
        String storeFile = System.getProperty("windows.store.file");
        System.setProperty("windows.store.file", empty.getPath());
        try {
            assertNull(new WindowsKeyStore().getSignatureList());
        } finally {
            // The property is restored in finally, because later tests in the same JVM reach the
            // store through it.
            System.setProperty("windows.store.file", storeFile);
            empty.delete();
        }
    }

    @Test
    public void listsEveryEntryOfAKeyStore() throws Exception {
        List<SignatureDetailsEn> all = WindowsKeyStore.getSignatureList(StandIn.windowsStore());
        HashSet<String> aliases = new HashSet<String>();
        for (SignatureDetailsEn details : all) {
            aliases.add(details.getIssuedTo());
        }
        // The aliases are collected into a set, so the order of the list is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("signing", "encipherment", "nokeyusage")), aliases);

        String[] details = StandIn.signature("signing").getCertificateDetails();
        // Columns 0 and 1 are the common names of subject and issuer; columns 2 and 3 are their
        // full distinguished names with ", " separators.
        assertEquals("Stand-in Signer", details[0]);
        assertEquals("Stand-in CA", details[1]);
        assertEquals("CN=Stand-in Signer, O=Security Stand-in", details[2]);
        assertEquals("CN=Stand-in CA, O=Security Stand-in", details[3]);
        assertNull(WindowsKeyStore.getSignatureList(null));
    }

    @Test
    public void givesKeyAndChainOfASigningCertificateOnly() throws Exception {
        KeyStore store = StandIn.windowsStore();
        PrivateKeyAndCertChain signing = new WindowsKeyStore().getCertificateDetails("signing");
        assertEquals(store.getCertificate("signing"), signing.getCertificate());
        assertArrayEquals(store.getCertificateChain("signing"), signing.getCertificateChain());
        assertEquals(2, signing.getCertificateChain().length);
        assertEquals("RSA", signing.getPrivateKey().getAlgorithm());
        assertTrue(((X509Certificate) signing.getCertificateChain()[1]).getSubjectX500Principal().getName()
                .startsWith("CN=Stand-in CA"));

        // Only the first 51 characters are compared, the fixed start of the message for a
        // key-encipherment certificate.
        assertEquals("Selected certificate key usage is Key Encipherment.", failure("encipherment").substring(0, 51));
        assertEquals("Selected certificate is not valid.", failure("nokeyusage"));
        // An unknown alias surfaces as an exception whose message says the x509Certificate
        // variable is null.
        assertTrue(failure("unknown").contains("x509Certificate\" is null"));
    }

    /**
     * Returns the message of whatever getCertificateDetails throws, and fails the test if the call
     * returns normally; the last return only satisfies the compiler.
     */
    private static String failure(String alias) {
        try {
            new WindowsKeyStore().getCertificateDetails(alias);
        } catch (Exception ex) {
            return ex.getMessage();
        }
        fail(alias + " was accepted");
        return null;
    }
}
