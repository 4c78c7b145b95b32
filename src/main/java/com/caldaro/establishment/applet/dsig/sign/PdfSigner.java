/*
 * Signs an in-memory PDF with the key and chain loaded by DocumentSigner, using iText's
 * external-signature flow. sign opens the PDF in a signing stamper, optionally encrypts it, and
 * sets up a visible signature box with reason and location text. It then reserves space for the
 * signature. After preClose it hashes the signed byte ranges with SHA-1, signs with SHA1withRSA,
 * wraps the result in a PKCS#7 container and writes it into the reserved Contents slot through
 * close. The order matters, since the range stream exists only after preClose.
 */
package com.caldaro.establishment.applet.dsig.sign;

import com.lanrano.WindowsKeyStore.SignatureDetailsEn;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfLiteral;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSigGenericPKCS;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Add digital signature to PDF.
 */
public class PdfSigner extends DocumentSigner {

    public PdfSigner(SignatureDetailsEn signature, String reasonToSign, String location) throws DocumentSignException {
        // With no password, the output PDF is not encrypted.
        super(signature, reasonToSign, location, null);
    }

    public PdfSigner(SignatureDetailsEn signature, String reasonToSign, String location, byte[] password) throws DocumentSignException {
        super(signature, reasonToSign, location, password);
    }

    @Override
    public ByteArrayOutputStream sign(byte[] inputStreamArr) throws DocumentSignException, Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            PdfReader reader = new PdfReader(inputStreamArr);

            // '\0' keeps the input's PDF version.
            PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
            if (this.getPassword() != null && this.getPassword().length != 0) {

                String password = new String(this.getPassword());
                // The password text is comma-separated: "abc,xyz" gives owner abc and user xyz,
                // while "abc" alone gives abc for both.
                StringTokenizer stringTokenizer = new StringTokenizer(password, ",");
                String userPassword = null;
                String ownerPassword = null;
                if (stringTokenizer.hasMoreTokens()) {
                    ownerPassword = stringTokenizer.nextToken();
                    userPassword = ownerPassword;
                }
                if (stringTokenizer.hasMoreTokens()) {
                    userPassword = stringTokenizer.nextToken();
                }
                // The true flag picks 128-bit strength, and readers may print and copy.
                stamper.setEncryption(true, userPassword, ownerPassword, PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY);
            }

            PdfSignatureAppearance tSignatureAppearance = stamper.getSignatureAppearance();

            // Only the chain is passed because signing happens outside iText, so no private key or
            // CRL is needed; WINCER_SIGNED selects a PKCS#7 signature.
            tSignatureAppearance.setCrypto(null, this.getChain(), null, PdfSignatureAppearance.WINCER_SIGNED);

            tSignatureAppearance.setLayer2Font(FontFactory.getFont("Calibri", 6.0f, Font.NORMAL));
            // The box runs from (310,100) to (490,150), 180 by 50 points, on the last page; the
            // null name lets iText name the field.
            tSignatureAppearance.setVisibleSignature(new Rectangle(310, 100, 490, 150), reader.getNumberOfPages(), null);

            // The certification allows only later form filling and annotations.
            tSignatureAppearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS);
            // Reserves space with a 512-byte placeholder signature and a 20-byte placeholder hash,
            // 20 being the SHA-1 length; the real values are set on the PKCS#7 signer later.
            tSignatureAppearance.setExternalDigest(new byte[512], new byte[20], "RSA");
            StringBuilder stringBuilder = new StringBuilder();
            // Reason and location each go into both the signature dictionary and the visible text;
            // null or empty values are skipped, and if both are skipped the default visible text
            // stays.
            if (this.getReasonToSign() != null && !this.getReasonToSign().isEmpty()) {
                stringBuilder.append("\nReason:\t");
                stringBuilder.append(this.getReasonToSign());
                tSignatureAppearance.setReason(this.getReasonToSign());
            }
            if (this.getLocation() != null && !this.getLocation().isEmpty()) {
                stringBuilder.append("\nLocation:\t");
                stringBuilder.append(this.getLocation());
                tSignatureAppearance.setLocation(this.getLocation());
            }
            if (stringBuilder.length() > 0) {
                tSignatureAppearance.setLayer2Text(stringBuilder.toString());
            }

            // preClose writes everything except the Contents value, so the hashed ranges cover the
            // whole output apart from that slot.
            tSignatureAppearance.preClose();

            InputStream tInputStream = tSignatureAppearance.getRangeStream();
            byte[] buf = new byte[1024];
            int n;
            MessageDigest tMessageDigest = MessageDigest.getInstance("SHA1");
            // Reads until read returns 0 or -1.
            while ((n = tInputStream.read(buf)) > 0) {
                tMessageDigest.update(buf, 0, n);
            }

            byte[] tHash = tMessageDigest.digest();
            PdfSigGenericPKCS tSig = tSignatureAppearance.getSigStandard();
            // Create the signature
            PdfLiteral tPDFLiteral = (PdfLiteral) tSig.get(PdfName.CONTENTS);
            // Contents is written as hex between two brackets, so a slot of length L holds (L-2)/2
            // bytes; for example, L = 1026 gives 512.
            byte[] tOutBytes = new byte[(tPDFLiteral.getPosLength() - 2) / 2];
            PdfPKCS7 tSigner = tSig.getSigner();

            // The 20-byte hash is the data given to the JCA signer.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(this.getPrivateKey());
            // Adding the bytes to sign
            signer.update(tHash);
            // Generating the signature
            byte[] signature = signer.sign();
            // Hands the signature and the hash to the PKCS#7 object so getEncodedPKCS7 builds the
            // container around them.
            tSigner.setExternalDigest(signature, tHash, "RSA");
            PdfDictionary tPDFDic = new PdfDictionary();
            byte[] tSsig = tSigner.getEncodedPKCS7();
            // The buffer is zero-filled, so the unused tail of the slot stays zero padding; a
            // container longer than the slot makes arraycopy throw.
            System.arraycopy(tSsig, 0, tOutBytes, 0, tSsig.length);
            tPDFDic.put(PdfName.CONTENTS, new PdfString(tOutBytes).setHexWriting(true));
            // close writes the hex Contents into the reserved gap and finishes writing, so os then
            // holds the complete signed PDF.
            tSignatureAppearance.close(tPDFDic);
       
            return os;
        } catch (IOException ex) {
            Logger.getLogger(PdfSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(PdfSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        } catch (InvalidKeyException ex) {
            Logger.getLogger(PdfSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        } catch (SignatureException ex) {
            Logger.getLogger(PdfSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException();
        } catch (Exception ex) {
            Logger.getLogger(PdfSigner.class.getName()).log(Level.SEVERE, null, ex);
            throw new Exception(ex.getMessage());
        }
    }
}
