/*
 * Drives Base64PdfSignerApplet end to end against the local document server that AppletFixture
 * runs. start writes the document to a temp file and gives the fixture that file and the PDF
 * password. It then initialises the applet with fixed parameters, chooses the signing certificate
 * and loads row 0. Each test triggers one action (closing, XML signing, PDF signing or fetching)
 * and checks the dialogs shown, the pages redirected to and what the server stored. The server is
 * stopped after every test.
 */
package com.caldaro.establishment.applet.dsig.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testsupport.AppletFixture.find;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;

import testsupport.AppletFixture;
import testsupport.StandIn;

public class Base64PdfSignerAppletTest {

    private AppletFixture fixture;
    private Base64PdfSignerApplet applet;

    /**
     * A null document leaves the path on a file that start never creates, so the server has
     * nothing to read; serverErrorReachesTheCallerInUpperCase relies on this.
     */
    private Base64PdfSignerApplet start(byte[] document, String pdfPassword) throws Exception {
        Path file = Paths.get("target/no-such-document");
        if (document != null) {
            file = Files.createTempFile("document", "");
            Files.write(file, document);
        }
        fixture = new AppletFixture(file, pdfPassword);
        Map<String, String> parameters = new HashMap<String, String>();
        // The name/value pairs are read two at a time. The uploads below are named after pdfKey
        // (doc42.xml, doc42.pdf), and the redirects after successUrl and failureUrl resolved
        // against the fixture's base URL.
        String[] nameValues = { "pdfKey", "doc42", "sessionKey", "JSESSIONID", "sessionValue", "s1",
                "sourceUrl", "/document", "destUrl", "/signed", "title", "Sign the order",
                "redirectUrl", "/redirect", "successUrl", "/success", "failureUrl", "/failure",
                "reason", "Approval", "location", "Pune" };
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put(nameValues[i], nameValues[i + 1]);
        }
        applet = fixture.init(new Base64PdfSignerApplet(), parameters);
        // The certificate is chosen before row 0 is loaded, the same order every signing test in
        // this package uses.
        AppletFixture.chooseSigningCertificate(applet);
        applet.loadSignatureDetails(0);
        return applet;
    }

    @After
    public void stopServer() {
        fixture.server.stop(0);
    }

    @Test
    public void readsItsParametersAndClosesToTheSuccessPage() throws Exception {
        // An empty document is enough here, since only the title label, the two URLs and the Close
        // button are checked.
        start(new byte[0], null);
        assertNotNull(find(applet, JLabel.class, "Sign the order"));
        assertEquals(new URL(fixture.base() + "/success"), applet.getRedirectUrl());
        assertEquals(new URL(fixture.base() + "/failure"), applet.getFailureUrl());

        // runUntilExit runs the action and returns the dialog messages shown before the applet
        // ends. Close is expected to show none and to redirect once, to successUrl.
        AppletFixture.runUntilExit(() -> find(applet, JButton.class, "Close").doClick(0));
        assertEquals(Arrays.asList(new URL(fixture.base() + "/success")), fixture.shownPages);
    }

    @Test
    public void signButtonSignsTheXmlAndUploadsIt() throws Exception {
        // The rupee sign checks that non-ASCII text survives fetching, signing and uploading as
        // UTF-8.
        start("<order><item>\u20b9 pen</item></order>".getBytes(StandardCharsets.UTF_8), null);

        List<String> messages = AppletFixture.runUntilExit(applet::signXml);

        assertEquals(Arrays.asList("Signed document saved as doc42.xml"), messages);
        assertEquals(Arrays.asList(new URL(fixture.base() + "/success")), fixture.shownPages);
        String signed = new String(Files.readAllBytes(fixture.uploads.resolve("doc42.xml")), StandardCharsets.UTF_8);
        assertTrue(signed, signed.contains("<item>\u20b9 pen</item>"));
        // Validating with the public key of the store's signing entry shows that the applet signed
        // with the chosen certificate.
        assertTrue(SignXmlTest.validates(signed, StandIn.windowsStore().getCertificate("signing").getPublicKey()));
    }

    @Test
    public void signPdfEncryptsWithTheServersPassword() throws Exception {
        start(StandIn.pdf(2), "owner,user");

        List<String> messages = AppletFixture.runUntilExit(applet::signPdf);

        assertEquals(Arrays.asList("Signed document saved as doc42.pdf"), messages);
        byte[] signed = Files.readAllBytes(fixture.uploads.resolve("doc42.pdf"));
        // Opening without a password must fail. The owner half of the server's "owner,user" pair
        // must open the file and give a verified signature that carries the reason and location
        // parameters.
        try {
            new PdfReader(signed);
            fail("opened without a password");
        } catch (BadPasswordException expected) {
        }
        PdfPKCS7 signature = PdfSignerTest.verifiedSignature(new PdfReader(signed, "owner".getBytes()));
        assertEquals("Approval", signature.getReason());
        assertEquals("Pune", signature.getLocation());
    }

    @Test
    public void serverErrorReachesTheCallerInUpperCase() throws Exception {
        // With no document file, getPdfStream must throw with the server's message in upper case.
        // The same text must appear in a dialog, which the closer thread records and dismisses.
        start(null, null);
        List<String> messages = new CopyOnWriteArrayList<String>();
        Thread closer = AppletFixture.closeDialogs(messages);
        try {
            applet.getPdfStream();
            fail("an ERROR reply was taken");
        } catch (DocumentSignException expected) {
            assertEquals("THE DOCUMENT CANNOT BE READ: TARGET/NO-SUCH-DOCUMENT", expected.getMessage());
        } finally {
            // The closer thread is interrupted in finally, so it does not outlive the test when an
            // assertion fails.
            closer.interrupt();
        }
        assertEquals(Arrays.asList("THE DOCUMENT CANNOT BE READ: TARGET/NO-SUCH-DOCUMENT"), messages);
    }
}
