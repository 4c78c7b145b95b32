/*
 * Tests Signer in three ways: logging in to the smart card through PKCS#11 with a wrong and a
 * right PIN, and checking that SignPdf and main each stop with IndexOutOfBoundsException when the
 * verified certificate list is empty. The main test runs Signer in a child JVM in a temp
 * directory. Its output and files can then be inspected without ending the test process.
 */
package com.galronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import testsupport.StandIn;

public class SignerTest {

    private static final String PIN = "<SMART_CARD_PIN>";

    @Test
    public void logsInToTheSmartCard() throws Exception {
        // A token stays logged in for the whole process once a PIN was right, so the wrong one comes first.
        try {
            // A wrong PIN must surface as IOException from loading the key store.
            new Signer().loadKeyStoreFromSmartCard("unused", "wrong-pin");
            fail("logged in with a wrong PIN");
        } catch (IOException expected) {
        }

        // The card's first alias must hold a private key and a two-certificate chain that starts
        // with the store's signing certificate.
        KeyStore card = new Signer().loadKeyStoreFromSmartCard("unused", PIN);
        String alias = card.aliases().nextElement();
        assertTrue(card.getKey(alias, null) instanceof PrivateKey);
        assertEquals(StandIn.windowsStore().getCertificate("signing"), card.getCertificateChain(alias)[0]);
        assertEquals(2, card.getCertificateChain(alias).length);
    }

    @Test
    public void signPdfThrowsAtTheEmptyVerifiedList() throws Exception {
        try {
            new Signer().SignPdf(new ByteArrayInputStream(StandIn.pdf(1)));
            fail("an empty output was returned as signed");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void mainStopsAtTheEmptyVerifiedList() throws Exception {
        File work = Files.createTempDirectory("signer").toFile();
        // main is expected to read c:\test.pdf and, had it signed, to write c:\test1.pdf. The test
        // creates the first under that name in the child's working directory.
        Files.write(new File(work, "c:\\test.pdf").toPath(), StandIn.pdf(1));
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // The child gets this JVM's arguments and class path, so it sees the same system
        // properties and loads the same classes.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Signer.class.getName());
        Process signer = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot block the child.
        String output = new String(signer.getInputStream().readAllBytes());
        signer.waitFor();

        assertTrue(output, output.contains("java.lang.IndexOutOfBoundsException"));
        // No PKCS#11 text in the output shows that main stopped before reaching the smart card,
        // and no c:\test1.pdf was written.
        assertFalse(output, output.contains("PKCS#11"));
        assertFalse(new File(work, "c:\\test1.pdf").exists());
    }
}
