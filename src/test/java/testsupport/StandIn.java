package testsupport;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.lanrano.WindowsKeyStore.SignatureDetailsEn;
import com.lanrano.WindowsKeyStore.WindowsKeyStore;

/**
 * Reaches the Windows store stand-in behind the pinned-root check, and makes documents to sign.
 */
public class StandIn {

    public static KeyStore windowsStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("Windows-MY");
        keyStore.load(null, null);
        return keyStore;
    }

    /** The unverified entry of the stand-in store for alias. */
    public static SignatureDetailsEn signature(String alias) throws Exception {
        for (SignatureDetailsEn details : WindowsKeyStore.getSignatureList(windowsStore())) {
            if (details.getIssuedTo().equals(alias)) {
                return details;
            }
        }
        throw new IllegalArgumentException(alias);
    }

    /** A PDF of the given number of pages. */
    public static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int page = 1; page <= pages; page++) {
            document.newPage();
            document.add(new Paragraph("Page " + page));
        }
        document.close();
        return out.toByteArray();
    }
}
