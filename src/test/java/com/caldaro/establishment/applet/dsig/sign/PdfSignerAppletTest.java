/*
 * Tests PdfSignerApplet with no parameters against the fixture's document server, which serves a
 * one-page PDF. Before each test the applet is initialised. A test then either chooses the signing
 * certificate and loads row 0, or clicks the buttons with nothing chosen. answer swaps in a
 * handler whose hash or upload status can disagree, to cover the hash check and the failed upload.
 */
package com.caldaro.establishment.applet.dsig.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static testsupport.AppletFixture.find;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;

import standin.DocumentServer;
import testsupport.AppletFixture;
import testsupport.StandIn;

public class PdfSignerAppletTest {

    private byte[] pdf;
    private AppletFixture fixture;
    private PdfSignerApplet applet;

    @Before
    public void startApplet() throws Exception {
        pdf = StandIn.pdf(1);
        Path document = Files.createTempFile("document", ".pdf");
        Files.write(document, pdf);
        fixture = new AppletFixture(document, null);
        // With no parameters the upload is named null.pdf, and every redirect goes to the
        // fixture's base URL.
        applet = fixture.init(new PdfSignerApplet(), new HashMap<String, String>());
    }

    @After
    public void stopServer() {
        fixture.server.stop(0);
    }

    @Test
    public void signsTheCheckedDocumentAndUploadsIt() throws Exception {
        // The pinned roots leave the table empty, so init hides the Sign button.
        assertFalse(find(applet, JButton.class, "Sign Pdf").isVisible());
        AppletFixture.chooseSigningCertificate(applet);
        applet.loadSignatureDetails(0);

        List<String> messages = AppletFixture.runUntilExit(applet::signPdf);

        assertEquals(Arrays.asList("Signed document saved as null.pdf"), messages);
        assertEquals(Arrays.asList(new URL(fixture.base())), fixture.shownPages);
        PdfSignerTest.verifiedSignature(new PdfReader(Files.readAllBytes(fixture.uploads.resolve("null.pdf"))));
    }

    /** Replaces the server: the fetch gets the document with the hash of hashed, the upload uploadStatus. */
    private void answer(byte[] hashed, String uploadStatus) {
        // The default handler is removed first, because HttpServer.createContext throws
        // IllegalArgumentException for a path that is already bound.
        fixture.server.removeContext("/");
        fixture.server.createContext("/", exchange -> {
            // A request is told apart by its content type. A multipart body is the upload and gets
            // uploadStatus. Anything else is the fetch and gets SUCCESS, the PDF and the encrypted
            // hash of hashed.
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The unused body is drained, so the client finishes sending before the reply is
            // written.
            exchange.getRequestBody().readAllBytes();
            HashMap<String, Object> reply = new HashMap<String, Object>();
            reply.put("status", contentType.startsWith("multipart") ? uploadStatus : "SUCCESS");
            reply.put("fileInputStreamByteArray", pdf);
            try {
                reply.put("encHashOfFile", DocumentServer.encryptedHash(hashed));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            DocumentServer.sendSerialized(exchange, reply);
            exchange.close();
        });
    }

    @Test
    public void refusesADocumentWhoseHashDoesNotMatch() throws Exception {
        // The hash is of other bytes than the PDF served, so the applet's check must reject the
        // fetch with the generic administrator message.
        answer("another document".getBytes(), "success");
        AppletFixture.chooseSigningCertificate(applet);
        applet.loadSignatureDetails(0);
        try {
            applet.getPdfStream();
            fail("a document with a wrong hash was taken");
        } catch (DocumentSignException expected) {
            assertEquals("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.", expected.getMessage());
        }
    }

    @Test
    public void failedUploadIsShownAndGoesToTheFailurePage() throws Exception {
        // The hash matches, so fetching and signing succeed. Only the upload reply "failure"
        // fails, and it must show the administrator message and still redirect to the base URL.
        answer(pdf, "failure");
        AppletFixture.chooseSigningCertificate(applet);
        applet.loadSignatureDetails(0);

        List<String> messages = AppletFixture.runUntilExit(applet::signPdf);

        assertEquals(Arrays.asList("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR."), messages);
        assertEquals(Arrays.asList(new URL(fixture.base())), fixture.shownPages);
    }

    @Test
    public void asksForACertificateAndCloses() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<String>();
        Thread closer = AppletFixture.closeDialogs(messages);
        // Sign Pdf with no certificate chosen shows a prompt instead of signing; the closer thread
        // records and dismisses it.
        find(applet, JButton.class, "Sign Pdf").doClick(0);
        closer.interrupt();
        assertEquals(Arrays.asList("PLEASE SELECT THE CERTIFICATE TO SIGN."), messages);

        // Close must show no message and redirect exactly once, to the base URL.
        assertEquals(Arrays.asList(), AppletFixture.runUntilExit(() -> find(applet, JButton.class, "Close").doClick(0)));
        assertEquals(Arrays.asList(new URL(fixture.base())), fixture.shownPages);
    }
}
