/*
 * Tests PdfSigner directly with the signature details of the store's signing alias.
 * verifiedSignature is also the check the applet tests apply to their uploaded PDFs.
 */
package com.caldaro.establishment.applet.dsig.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.lanrano.WindowsKeyStore.SignatureDetailsEn;

import testsupport.StandIn;

public class PdfSignerTest {

    /** Checks the one signature of the PDF and returns it. */
    public static PdfPKCS7 verifiedSignature(PdfReader reader) throws Exception {
        AcroFields fields = reader.getAcroFields();
        List<String> names = fields.getSignatureNames();
        // There must be exactly one signature, covering every byte of the file, with its first
        // widget on the last page; for StandIn.pdf(2) that is page 2.
        assertEquals(1, names.size());
        assertTrue(fields.signatureCoversWholeDocument(names.get(0)));
        assertEquals(reader.getNumberOfPages(), fields.getFieldPositions(names.get(0)).get(0).page);
        PdfPKCS7 signature = fields.verifySignature(names.get(0));
        assertTrue(signature.verify());
        return signature;
    }

    @Test
    public void signsVisiblyOnTheLastPage() throws Exception {
        // The reason and location given here must come back from the signature dictionary,
        // together with the signing certificate's subject.
        PdfSigner signer = new PdfSigner(StandIn.signature("signing"), "Approval", "Pune");
        byte[] signed = signer.sign(StandIn.pdf(2)).toByteArray();

        PdfPKCS7 signature = verifiedSignature(new PdfReader(signed));
        assertEquals("Approval", signature.getReason());
        assertEquals("Pune", signature.getLocation());
        assertEquals("CN=Stand-in Signer,O=Security Stand-in",
                signature.getSigningCertificate().getSubjectX500Principal().getName());
    }

    @Test
    public void encryptsWithTheGivenPasswords() throws Exception {
        // The password argument is the Base64 AES text of "owner,user", the same form the server
        // sends. The result must refuse to open without a password and open with full permissions
        // under "owner".
        byte[] password = EncryptDecrypt.encryptBytesAndBase64Encode("owner,user".getBytes()).getBytes();
        PdfSigner signer = new PdfSigner(StandIn.signature("signing"), "", "", password);
        byte[] signed = signer.sign(StandIn.pdf(1)).toByteArray();

        try {
            new PdfReader(signed);
            fail("opened without a password");
        } catch (BadPasswordException expected) {
        }
        PdfReader reader = new PdfReader(signed, "owner".getBytes());
        assertTrue(reader.isEncrypted());
        assertTrue(reader.isOpenedWithFullPermissions());
        verifiedSignature(reader);
    }

    @Test(expected = DocumentSignException.class)
    public void refusesAnAliasTheStoreLacks() throws Exception {
        // The details stay those of a real entry except issuedTo, the alias PdfSigner looks up. An
        // alias the store lacks must fail in the constructor with DocumentSignException.
        SignatureDetailsEn missing = StandIn.signature("signing");
        missing.setIssuedTo("missing");
        new PdfSigner(missing, "", "");
    }
}
