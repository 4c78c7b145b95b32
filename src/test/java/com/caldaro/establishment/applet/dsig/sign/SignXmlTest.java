/*
 * Checks SignXml by validating its output against the signer's public key, and by showing that a
 * one-value change in the signed content breaks validation.
 */
package com.caldaro.establishment.applet.dsig.sign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import testsupport.TestCertificates;

public class SignXmlTest {

    /** Validates the enveloped signature of a signed document with the given key. */
    public static boolean validates(String signedXml, java.security.PublicKey publicKey) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signedXml.getBytes(StandardCharsets.UTF_8)));
        // Only the first Signature element in the XML-DSig namespace is taken, which is why the
        // document is parsed namespace-aware.
        Node signature = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM")
                .unmarshalXMLSignature(new DOMValidateContext(publicKey, signature));
        // Validation recomputes the reference digest over the document minus the Signature
        // element, so any edit outside that element makes it return false.
        return xmlSignature.validate(new DOMValidateContext(publicKey, signature));
    }

    @Test
    public void signsWholeDocumentEnveloped() throws Exception {
        KeyPair keyPair = TestCertificates.keyPair();
        X509Certificate certificate = TestCertificates.selfSigned("CN=Signer", keyPair);

        String signed = new SignXml().signXML("<order><item>pen</item><qty>2</qty></order>",
                certificate, keyPair.getPrivate());

        assertTrue(signed.contains("<X509Certificate>"));
        assertTrue(validates(signed, keyPair.getPublic()));
        // Changing qty from 2 to 3 alters the digested content but leaves the signature as it was,
        // so validation must fail.
        assertFalse(validates(signed.replace("<qty>2</qty>", "<qty>3</qty>"), keyPair.getPublic()));
    }
}
