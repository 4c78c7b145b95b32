/*
 * Parses an XML string into a namespace-aware DOM and builds an XML-DSig SignedInfo with a single
 * reference to the whole document. It uses the enveloped transform, a SHA-256 digest, inclusive
 * canonicalization and RSA-SHA256, signs with the private key, and serialises the document back to
 * a string. The certificate goes into KeyInfo as X509Data, so a verifier can take the public key
 * from the signed output itself.
 */
package com.caldaro.establishment.applet.dsig.sign;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Adds an enveloped XML signature of the whole document.
 */
public class SignXml {

    public String signXML(String xml, Certificate certificate, PrivateKey privateKey) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The XML-DSig DOM API resolves the ds namespace on namespace-aware nodes. SignXmlTest
        // parses the same way to find the Signature element again.
        documentBuilderFactory.setNamespaceAware(true);
        Document document = documentBuilderFactory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // The empty URI points the reference at the whole document. The enveloped transform
        // removes the Signature element from the digested content, so appending the signature does
        // not change the digest it has to match.
        Reference reference = factory.newReference("",
                factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(certificate))));

        // DOMSignContext with the root element as parent appends the Signature element as the
        // root's last child, so the output keeps the original root.
        factory.newXMLSignature(signedInfo, keyInfo)
                .sign(new DOMSignContext(privateKey, document.getDocumentElement()));

        StringWriter writer = new StringWriter();
        // A default identity transformer writes the DOM, with no output properties set, so the
        // encoding and XML declaration are the transformer's defaults.
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
