/*
 * Runs a Swing applet that lists the certificates from WindowsKeyStore in a table, lets the user
 * pick one, and signs a document held by the server with it. Applet parameters read in init supply
 * the server paths, the session cookie, the document key and the signature reason and location.
 * initControls, setupLayout and showUserCertificate then build the window and fill it. Pressing
 * Sign stores the chosen row in signature; the XML flow then fetches the document by posting the
 * certificate and chain, signs it locally and posts the result back as multipart form data, and
 * signPdf follows the same steps with PdfSigner. A signing run ends with System.exit, after
 * opening the success path when the server returns a message, or the failure path when a step
 * throws.
 */
package com.caldaro.establishment.applet.dsig.sign;

import com.lanrano.WindowsKeyStore.PrivateKeyAndCertChain;
import com.lanrano.WindowsKeyStore.SignatureDetailsEn;
import com.lanrano.WindowsKeyStore.WindowsKeyStore;
import com.caldaro.establishment.applet.dsig.component.TextAreaRenderer;
import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;


/**
 * The applet is its own ActionListener for both buttons, and the fields below carry state between
 * steps: init fills the parameter fields, a table selection fills signature, and the fetch methods
 * fill password before a signer reads it.
 */
@SuppressWarnings("serial")
public class Base64PdfSignerApplet extends JApplet implements ActionListener {

    private static final String BUTTON_SIGN = "Sign Pdf";
    private static final String BUTTON_CLOSE = "Close";
    private static final String TITLE_SIGNATURE = "PDF SIGNATURE";
    /**
     * Set only by loadSignatureDetails from the selected table row; while it is null, signPdf and
     * signXml return without doing anything.
     */
    private SignatureDetailsEn signature;
    private String logoImageRelativeLocation;
    private String sourceUrl;
    private String destUrl;
    private String redirectUrl;
    private String failureUrl;
    /**
     * reason and location start as empty strings rather than null, so PdfSigner still gets strings
     * when those applet parameters are missing or empty.
     */
    private String reason = "";
    private String location = "";
    /**
     * Overwritten by the password entry of each fetch response, before the status is checked;
     * signPdf turns it into bytes for PdfSigner, so a response without that entry leaves it null
     * and signPdf fails with a NullPointerException.
     */
    private String password = "";
    /**
     * init replaces this with a new label when a title parameter is given; setupLayout styles and
     * adds whichever label the field holds at that moment, so init must set it before setupLayout
     * runs.
     */
    private JLabel labelTitleSignature = new JLabel(TITLE_SIGNATURE);
    /**
     * Static, so one label object is shared by every instance of the applet class.
     */
    private static final JLabel labelNote = new JLabel("Please select DSC for signing purpose.");
    private static final JLabel copyRightLabel = new JLabel("Copyright \u00a9 " + "2016" + " Example Labs. All rights reserved.");
    private JButton buttonSignPdf = new JButton(BUTTON_SIGN);
    private JButton buttonClose = new JButton(BUTTON_CLOSE);
    /**
     * pdfKey names the document in both requests and in the uploaded file name; sessionKey and
     * sessionValue form the Cookie header as name=value, which reads null=null when those
     * parameters were not given.
     */
    private String pdfKey = null;
    private String sessionKey = null;
    private String sessionValue = null;
    /**
     * The model, table and scroll pane are built with the instance; showUserCertificate fills the
     * model only after the layout has been set up.
     */
    private CertificateTableDataModel tmodel = new CertificateTableDataModel();
    private JTable jTable = new JTable(tmodel);
    private JScrollPane scrollPane = new JScrollPane(jTable);
    /**
     * Loaded in initControls only when a logo location was set beforehand; paint draws it only
     * while it is non-null.
     */
    private Image logoImage;

    @Override
    public void init() {
        try {
            // Each parameter is taken only when present and non-empty, so an empty value leaves
            // the field at its default instead of storing an empty path.
            if (null != getParameter("pdfKey") && !getParameter("pdfKey").isEmpty()) {
                pdfKey = getParameter("pdfKey");
            }
            if (null != getParameter("sessionKey") && !getParameter("sessionKey").isEmpty()) {
                sessionKey = getParameter("sessionKey");
            }
            if (null != getParameter("sessionValue") && !getParameter("sessionValue").isEmpty()) {
                sessionValue = getParameter("sessionValue");
            }
            if (null != getParameter("sourceUrl") && !getParameter("sourceUrl").isEmpty()) {
                sourceUrl = getParameter("sourceUrl");
            }
            if (null != getParameter("destUrl") && !getParameter("destUrl").isEmpty()) {
                destUrl = getParameter("destUrl");
            }
            if (null != getParameter("title") && !getParameter("title").isEmpty()) {
                // A new label object is made rather than changing the text, which works because
                // setupLayout, which adds and styles the label, runs afterwards.
                labelTitleSignature = new JLabel(getParameter("title"));
            }
            if (null != getParameter("redirectUrl") && !getParameter("redirectUrl").isEmpty()) {
                redirectUrl = getParameter("redirectUrl");
            }
            // successUrl is checked after redirectUrl, so when both parameters are given
            // successUrl wins.
            if (null != getParameter("successUrl") && !getParameter("successUrl").isEmpty()) {
                redirectUrl = getParameter("successUrl");
            }
            if (null != getParameter("failureUrl") && !getParameter("failureUrl").isEmpty()) {
                failureUrl = getParameter("failureUrl");
            }
            if (null != getParameter("reason") && !getParameter("reason").isEmpty()) {
                reason = getParameter("reason");
            }
            if (null != getParameter("location") && !getParameter("location").isEmpty()) {
                location = getParameter("location");
            }
            // Order matters: controls first, then layout, then the certificate list, and the
            // button check last, because it reads the row count that the list has just filled.
            initControls();
            setupLayout();
            showUserCertificate();
            // With no certificates the Sign button is hidden, leaving only Close. If
            // showUserCertificate throws, this step is skipped and the button stays visible.
            if (tmodel != null && tmodel.getRowCount() == 0) {
                buttonSignPdf.setVisible(false);
            }
        } catch (InvalidNameException ex) {
            // Both handlers only log; init never rethrows, so a failure leaves the applet running
            // with whatever was built before it.
            Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(
                    Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * This method is used for initializing all the controls
     */
    public void initControls() {
        try {
            // No applet parameter sets this location, so the logo appears only when
            // setLogoImageRelativeLocation was called before initControls; getImage resolves the
            // path against the page address.
            if (null != getLogoImageRelativeLocation()) {
                logoImage = getImage(getDocumentBase(), getLogoImageRelativeLocation());
            }
            scrollPane.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setHorizontalScrollBarPolicy(
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            jTable.setRowHeight(30);
            // The loop assumes the model has at least four columns; with fewer, getColumn throws,
            // and the catch below logs it and skips the rest of this setup.
            for (int i = 0; i < 4; i++) {
                // Columns 0 and 1 get width 300 with a 300 cap, and columns 2 and 3 a preferred
                // 200 with no cap; AUTO_RESIZE_ALL_COLUMNS then spreads spare width over the
                // columns within those limits.
                if (i < 2) {
                    jTable.getColumnModel().getColumn(i).setWidth(300);
                    jTable.getColumnModel().getColumn(i).setMaxWidth(300);
                    jTable.getColumnModel().getColumn(i).setPreferredWidth(300);
                } else if (i == 2 || i == 3) {
                    jTable.getColumnModel().getColumn(i).setWidth(200);
                    jTable.getColumnModel().getColumn(i).setPreferredWidth(200);
                } else {
                    jTable.getColumnModel().getColumn(i).setWidth(100);
                    jTable.getColumnModel().getColumn(i).setMaxWidth(100);
                    jTable.getColumnModel().getColumn(i).setPreferredWidth(100);
                }
                // Each of the four columns gets its own TextAreaRenderer instance.
                jTable.getColumnModel().getColumn(i).setCellRenderer(
                        new TextAreaRenderer());
            }
            jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            jTable.setRowSelectionAllowed(true);
            jTable.getTableHeader().setFont(new Font("Verdana", Font.BOLD, 12));
        } catch (Exception ex) {
            Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * This method is used for setting up the app layout
     */
    public void setupLayout() {
        setLayout(new BorderLayout());
        setFont(new Font("Verdana", Font.PLAIN, 10));
        setBackground(Color.WHITE);
        // actionPerformed tells the two buttons apart by comparing the event source with each
        // button object.
        buttonSignPdf.addActionListener(this);
        buttonClose.addActionListener(this);

        labelTitleSignature.setFont(new Font("Verdana", Font.BOLD, 12));
        labelTitleSignature.setForeground(Color.BLACK);
        labelTitleSignature.setHorizontalAlignment(SwingConstants.CENTER);
        labelTitleSignature.setVerticalAlignment(SwingConstants.CENTER);
        labelTitleSignature.setBorder(new EmptyBorder(10, 5, 5, 5));
        labelNote.setFont(new Font("Verdana", Font.BOLD | Font.ITALIC, 10));
        labelNote.setBorder(new EmptyBorder(30, 5, 5, 5));

        copyRightLabel.setHorizontalAlignment(SwingConstants.CENTER);
        copyRightLabel.setVerticalAlignment(SwingConstants.CENTER);

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setMinimumSize(new Dimension(0, 250));
        add(BorderLayout.NORTH, northPanel);
        northPanel.add(BorderLayout.CENTER, labelTitleSignature);
        northPanel.add(BorderLayout.SOUTH, labelNote);
        add(BorderLayout.CENTER, scrollPane);
        JPanel southPanel = new JPanel(new BorderLayout());
        add(BorderLayout.SOUTH, southPanel);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(buttonSignPdf);
        buttonPanel.add(buttonClose);
        southPanel.add(BorderLayout.NORTH, buttonPanel);
        southPanel.add(BorderLayout.SOUTH, copyRightLabel);
    }

    private void showUserCertificate() throws KeyStoreException, InvalidNameException, Exception {
        // A fresh WindowsKeyStore is opened here and again in each fetch and sign step; the table
        // holds only SignatureDetailsEn entries, and the key material is looked up later by the
        // issuedTo value of the chosen entry.
        WindowsKeyStore windowsKeyStore = new WindowsKeyStore();
        tmodel.clearAndAddRows(windowsKeyStore.getSignatureList());
        // Forces an immediate repaint so the filled rows show without waiting for the next paint
        // event.
        paintAll(getGraphics());
    }

    /**
     * Runs the PDF flow for the chosen certificate: fetch, sign, upload, then navigate and exit.
     * Does nothing when no certificate has been chosen.
     */
    public void signPdf() throws IOException {
        if (null != this.signature) {
            try {
                // getPdfStream must run before PdfSigner is built, because it sets password from
                // the server response.
                byte[] pdfInputStreamArray = getPdfStream();
                PdfSigner pdfSigner = new PdfSigner(signature, reason, location, password.getBytes());
                ByteArrayOutputStream pdfByteArrayOutputStream = pdfSigner.sign(pdfInputStreamArray);
                // Navigates only when the upload returns a non-empty message; otherwise the
                // finally block exits without navigating anywhere.
                String message = sendPdfStream(pdfByteArrayOutputStream);
                if (null != message && !message.isEmpty()) {
                    JOptionPane.showMessageDialog(getRootPane(), message);
                    getAppletContext().showDocument(getRedirectUrl(), "_self");
                }
            } catch (MalformedURLException ex) {
                // The specific handlers must precede Exception. A MalformedURLException here comes
                // from building a server or redirect URL, since getPdfStream rethrows it
                // unchanged; each handler shows a dialog, logs and opens the failure path.
                JOptionPane.showMessageDialog(getRootPane(), "UNEXPECTED ERROR OCCURED WHILE SIGNING. MalformedURLException= " + ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (DocumentSignException ex) {
                // DocumentSignException texts are already either an upper-cased server message or
                // the fixed administrator text, so they are shown as they are.
                JOptionPane.showMessageDialog(getRootPane(), ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (NullPointerException ex) {
                JOptionPane.showMessageDialog(getRootPane(), "UNEXPECTED ERROR OCCURED WHILE SIGNING.NullPointerException = " + ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(getRootPane(), "UNEXPECTED ERROR OCCURED WHILE SIGNING.Exception = " + ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } finally {
                // Runs on success and failure alike and ends the JVM, so a MalformedURLException
                // thrown by getFailureUrl inside a handler never reaches the caller.
                setVisible(false);
                System.exit(0);
            }
        }
    }

    /**
     * Function to get input stream of pdf to sign.
     */
    public byte[] getPdfStream() throws Exception {
        try {
            // The pdfKey argument does not shape the URL; the key reaches the server in the POST
            // body below.
            URL servletURL = getServletUrlToGetPdf(getPdfKey());
            HttpURLConnection servletConnect = (HttpURLConnection) servletURL.openConnection();
            servletConnect.setRequestMethod("POST");
            servletConnect.setDoOutput(true);
            servletConnect.setDoInput(true);
            servletConnect.setUseCaches(false);
            servletConnect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            servletConnect.setRequestProperty("Cookie", sessionKey + "=" + sessionValue);
            // The MIME encoder breaks its output into lines of at most 76 characters joined by
            // CRLF; URL-encoding below turns those breaks into %0D%0A, so they survive inside the
            // form body.
            Base64.Encoder encoder = Base64.getMimeEncoder();
            WindowsKeyStore windowsKeyStore = new WindowsKeyStore();
            PrivateKeyAndCertChain privateKeyAndCertChain = windowsKeyStore.getCertificateDetails(signature.getIssuedTo());
            Certificate certificate = privateKeyAndCertChain.getCertificate();
            Certificate[] certificateChain = privateKeyAndCertChain.getCertificateChain();
            String x509CertificateStr = encoder.encodeToString(certificate.getEncoded());
            StringBuilder chainBuilder = new StringBuilder();
            // The chain certificates are joined with "$$$" and there is no separator after the
            // last one. For example, a chain of three gives A$$$B$$$C. Each part keeps the line
            // breaks added by the MIME encoder.
            int certCount = 0;
            for (Certificate cert : certificateChain) {
                chainBuilder.append(encoder.encodeToString(cert.getEncoded()));
                certCount++;
                if (certCount < certificateChain.length) {
                    chainBuilder.append("$$$");
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Form body: certificate=<encoded leaf>&certificateChain=<joined chain>&pdfKey=<key>,
            // each value URL-encoded as UTF-8. The result is pure ASCII, so writeBytes, which
            // keeps only the low byte of each char, loses nothing.
            stringBuilder.append("certificate").append("=").append(URLEncoder.encode(x509CertificateStr, "UTF-8")).append("&").append("certificateChain").append("=").append(URLEncoder.encode(chainBuilder.toString(), "UTF-8")).append("&").append("pdfKey").append("=").append(URLEncoder.encode(getPdfKey(), "UTF-8"));
            DataOutputStream outputToServlet = new DataOutputStream(servletConnect.getOutputStream());
            outputToServlet.writeBytes(stringBuilder.toString());
            outputToServlet.flush();
            outputToServlet.close();
            Map<String, String> map = new HashMap<String, String>();
            // readLine drops line ends, so the JSON is rebuilt as one line; the parser does not
            // care, because line breaks between tokens are only whitespace.
            try (InputStream inputStream = servletConnect.getInputStream(); BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                Gson gson = new Gson();
                // Gson fills a HashMap typed only by its raw class, and the entries read below are
                // cast to String on access, so status, message, password and fileBase64String must
                // be JSON strings.
                map = gson.fromJson(response.toString(), map.getClass());
                rd.close();
            } catch (Exception ex) {
                // A failed read or parse is printed, not thrown, and leaves the map empty; this
                // includes an HTTP error status, which makes getInputStream throw. The status
                // check below then throws the generic administrator text.
                ex.printStackTrace();
                for (Throwable t : ex.getSuppressed()) {
                    t.printStackTrace();
                }
            }
            String status = map.get("status");
            String message = map.get("message");
            // password is taken before the status check, so even an error response replaces the
            // earlier value.
            password = map.get("password");
            // Only a status of SUCCESS, in any letter case, passes. For example, status error with
            // message file locked throws FILE LOCKED, while a missing status, any other status, or
            // ERROR with an empty message throws the fixed text.
            if (null == status || !status.equalsIgnoreCase("SUCCESS")) {
                if (null != status && status.equalsIgnoreCase("ERROR") && null != message && !message.isEmpty()) {
                    throw new DocumentSignException(message.toUpperCase());
                } else {
                    throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
                }
            }
            String base64EncodedFile = map.get("fileBase64String");
            // The MIME decoder skips line separators and other characters outside the Base64
            // alphabet, so line-wrapped server output decodes; a missing fileBase64String makes
            // decode fail with a NullPointerException.
            byte[] fileInputStreamByteArray = Base64.getMimeDecoder().decode(base64EncodedFile);
            return fileInputStreamByteArray;
        } catch (Exception ex) {
            // Every failure is shown in a dialog and rethrown unchanged; signPdf then shows its
            // own dialog and opens the failure path.
            JOptionPane.showMessageDialog(getRootPane(), ex.getMessage());
            Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Function to post signedPdf stream to server.
     */
    public String sendPdfStream(ByteArrayOutputStream pdfStream) throws Exception {
        String message = null;
        String attachmentName = "pdf";
        String attachmentFileName = getPdfKey() + ".pdf";
        String crlf = "\r\n";
        String twoHyphens = "--";
        // The boundary is fixed and the body is written by hand as a single part, so the
        // Content-Type header and every delimiter line must use this same value.
        String boundary = "*****";
        try {
            HttpURLConnection httpUrlConnection = null;
            URL url = getServletUrlToSendPdf(getPdfKey());
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            httpUrlConnection
                    .setRequestProperty(
                            "Content-Type",
                            "multipart/form-data;boundary=" + boundary);
            httpUrlConnection.setRequestProperty("Cookie", sessionKey + "=" + sessionValue);
            DataOutputStream request = new DataOutputStream(
                    httpUrlConnection.getOutputStream());
            // Body for key K: the line --*****, the Content-Disposition line naming field pdf and
            // file K.pdf, a blank line, the raw bytes, CRLF, then the closing --*****--. The part
            // carries no Content-Type header of its own.
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\""
                    + attachmentName + "\";filename=" + "\""
                    + attachmentFileName + "\"" + crlf);
            request.writeBytes(crlf);
            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(pdfStream.toByteArray());
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte PDF goes out as 1024,
            // 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            int bytesread = 0;
            while ((bytesread = fileInputStream.read(buf)) > -1) {
                request.write(buf, 0, bytesread);
            }
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            fileInputStream.close();
            request.flush();
            request.close();
            // Only the message entry of the reply is used and its status is not read, so the
            // caller treats any non-empty message as success.
            Map<String, String> map = new HashMap<String, String>();
            try (InputStream inputStream = httpUrlConnection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                Gson gson = new Gson();
                map = gson.fromJson(response.toString(), map.getClass());
            }
            message = map.get("message");
            httpUrlConnection.disconnect();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getRootPane(), ex.getMessage());
            Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
        } finally {
            // The stream passed in is closed on every path, whether or not the upload worked.
            try {
                pdfStream.close();
            } catch (IOException ex) {
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return message;
    }
    
    /**
     * Runs the XML flow that the Sign button uses: fetch the document, sign it with SignXml using
     * the private key and certificate of the chosen entry, upload it, then navigate and exit. Does
     * nothing when no certificate has been chosen.
     */
    public void signXml() throws IOException {
        if (null != this.signature) {
            try {
                byte[] xmlInputStreamArray = getXmlStream();
                SignXml signXml = new SignXml();
                WindowsKeyStore windowsKeyStore = new WindowsKeyStore();
                // The store is opened again here because signature holds only the entry
                // description; the private key comes from the store for this signing.
                PrivateKeyAndCertChain privateKeyAndCertChain = windowsKeyStore.getCertificateDetails(signature.getIssuedTo());
                PrivateKey privateKey = privateKeyAndCertChain.getPrivateKey();
                Certificate certificate = privateKeyAndCertChain.getCertificate();
                
                // The XML moves between bytes and String as UTF-8, both on the way in and on the way
                // out, the encoding that the signed document declares.
                String xmlString = new String(xmlInputStreamArray, StandardCharsets.UTF_8);
                String signedXml = signXml.signXML(xmlString, certificate, privateKey);
                
                //Send Signed XML
                String message = sendXmlStream(signedXml.getBytes(StandardCharsets.UTF_8));
                // Same rule as signPdf: navigate only on a non-empty message, and the finally
                // block exits in every case.
                if (null != message && !message.isEmpty()) {
                    JOptionPane.showMessageDialog(getRootPane(), message);
                    getAppletContext().showDocument(getRedirectUrl(), "_self");
                }
            } catch (MalformedURLException ex) {
                // The handlers match those in signPdf one for one; a DocumentSignException from
                // getXmlStream or sendXmlStream carries the text the user sees.
                JOptionPane.showMessageDialog(getRootPane(), "UNEXPECTED ERROR OCCURED WHILE SIGNING. MalformedURLException= " + ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (DocumentSignException ex) {
                JOptionPane.showMessageDialog(getRootPane(), ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (NullPointerException ex) {
                JOptionPane.showMessageDialog(getRootPane(), "UNEXPECTED ERROR OCCURED WHILE SIGNING.NullPointerException = " + ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(getRootPane(), "UNEXPECTED ERROR OCCURED WHILE SIGNING.Exception = " + ex.getMessage());
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } finally {
                setVisible(false);
                System.exit(0);
            }
        }
    }

    /**
     * Function to get input stream of xml to sign.
     */
    public byte[] getXmlStream() throws Exception {
        try {
            // The request is the same as the one getPdfStream sends: the same source URL, the same
            // three form fields and the same cookie; only what the caller does with the returned
            // bytes differs.
            URL servletURL = getServletUrlToGetPdf(getPdfKey());
            HttpURLConnection servletConnect = (HttpURLConnection) servletURL.openConnection();
            servletConnect.setRequestMethod("POST");
            servletConnect.setDoOutput(true);
            servletConnect.setDoInput(true);
            servletConnect.setUseCaches(false);
            servletConnect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            servletConnect.setRequestProperty("Cookie", sessionKey + "=" + sessionValue);
            Base64.Encoder encoder = Base64.getMimeEncoder();
            WindowsKeyStore windowsKeyStore = new WindowsKeyStore();
            PrivateKeyAndCertChain privateKeyAndCertChain = windowsKeyStore.getCertificateDetails(signature.getIssuedTo());
            Certificate certificate = privateKeyAndCertChain.getCertificate();
            Certificate[] certificateChain = privateKeyAndCertChain.getCertificateChain();
            String x509CertificateStr = encoder.encodeToString(certificate.getEncoded());
            StringBuilder chainBuilder = new StringBuilder();
            // Same chain layout as getPdfStream: parts joined by $$$ with none after the last, so
            // a chain of one certificate sends just that certificate.
            int certCount = 0;
            for (Certificate cert : certificateChain) {
                chainBuilder.append(encoder.encodeToString(cert.getEncoded()));
                certCount++;
                if (certCount < certificateChain.length) {
                    chainBuilder.append("$$$");
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("certificate").append("=").append(URLEncoder.encode(x509CertificateStr, "UTF-8")).append("&").append("certificateChain").append("=").append(URLEncoder.encode(chainBuilder.toString(), "UTF-8")).append("&").append("pdfKey").append("=").append(URLEncoder.encode(getPdfKey(), "UTF-8"));
            DataOutputStream outputToServlet = new DataOutputStream(servletConnect.getOutputStream());
            outputToServlet.writeBytes(stringBuilder.toString());
            outputToServlet.flush();
            outputToServlet.close();
            Map<String, String> map = new HashMap<String, String>();
            try (InputStream inputStream = servletConnect.getInputStream(); BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                Gson gson = new Gson();
                map = gson.fromJson(response.toString(), map.getClass());
                rd.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                for (Throwable t : ex.getSuppressed()) {
                    t.printStackTrace();
                }
            }
            String status = map.get("status");
            String message = map.get("message");
            // As in getPdfStream, the password entry is copied before the status check; signXml
            // itself signs with the private key taken from the store.
            password = map.get("password");
            // Status rules match getPdfStream: SUCCESS in any case passes, ERROR with a message
            // throws that message upper-cased, and anything else throws the fixed text.
            if (null == status || !status.equalsIgnoreCase("SUCCESS")) {
                if (null != status && status.equalsIgnoreCase("ERROR") && null != message && !message.isEmpty()) {
                    throw new DocumentSignException(message.toUpperCase());
                } else {
                    throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
                }
            }
            String base64EncodedFile = map.get("fileBase64String");
            // Returned as raw bytes; signXml turns them into a String as UTF-8.
            byte[] fileInputStreamByteArray = Base64.getMimeDecoder().decode(base64EncodedFile);
            return fileInputStreamByteArray;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getRootPane(), ex.getMessage());
            Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }
    
    /**
     * Function to post signed xml stream to server.
     */
    public String sendXmlStream(byte[] xmlByteStream) throws Exception {
        String message = null;
        // The form field keeps the name pdf, as in sendPdfStream, while the file name ends in
        // .xml, so for key K the part is named K.xml.
        String attachmentName = "pdf";
        String attachmentFileName = getPdfKey() + ".xml";
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        try {
            HttpURLConnection httpUrlConnection = null;
            URL url = getServletUrlToSendPdf(getPdfKey());
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            httpUrlConnection
                    .setRequestProperty(
                            "Content-Type",
                            "multipart/form-data;boundary=" + boundary);
            httpUrlConnection.setRequestProperty("Cookie", sessionKey + "=" + sessionValue);
            DataOutputStream request = new DataOutputStream(
                    httpUrlConnection.getOutputStream());
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\""
                    + attachmentName + "\";filename=" + "\""
                    + attachmentFileName + "\"" + crlf);
            request.writeBytes(crlf);
            // The bytes are the UTF-8 form of the signed XML that signXml built.
            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(xmlByteStream);
            byte[] buf = new byte[1024];
            int bytesread = 0;
            while ((bytesread = fileInputStream.read(buf)) > -1) {
                request.write(buf, 0, bytesread);
            }
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            fileInputStream.close();
            request.flush();
            request.close();
            Map<String, String> map = new HashMap<String, String>();
            try (InputStream inputStream = httpUrlConnection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                Gson gson = new Gson();
                map = gson.fromJson(response.toString(), map.getClass());
            }
            // As with sendPdfStream, only message is read back, and any non-empty value counts as
            // success in signXml.
            message = map.get("message");
            httpUrlConnection.disconnect();
        } catch (Exception ex) {
            // Any failure is shown with its own text and then replaced by the generic
            // DocumentSignException; there is no finally block here, so nothing is closed on the
            // caller's behalf.
            JOptionPane.showMessageDialog(getRootPane(), ex.getMessage());
            Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
        }
        return message;
    }

    /*
     * Loads certificate details without any validation.
     */
    public void loadSignatureDetails(int selectedRow) throws Exception {
        // selectedRow must be a valid index into the table data.
        signature = tmodel.getTableData().get(selectedRow);
    }

    /**
     * Function to show validation message.
     */
    public void showMessage(String message) {
        // Upper-cases every message, so the prompt from actionPerformed appears as PLEASE SELECT
        // THE CERTIFICATE TO SIGN.; message must not be null.
        JOptionPane.showMessageDialog(getRootPane(), message.toUpperCase());
    }

    /**
     * Listens to the button events.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Close opens the success path and ends the JVM; when that URL cannot be built, it falls
        // back to the page's own address.
        if (e.getSource() == buttonClose) {
            try {
                getAppletContext().showDocument(getRedirectUrl(), "_self");
            } catch (MalformedURLException ex) {
                Logger.getLogger(Base64PdfSignerApplet.class.getName()).log(
                        Level.SEVERE, null, ex);
                getAppletContext().showDocument(getDocumentBase(), "_self");
            } finally {
                setVisible(false);
                System.exit(0);
            }
        } else if (e.getSource() == buttonSignPdf) {
            try {
                // getSelectedRow returns -1 when no row is selected, which leads to the prompt
                // instead of signing.
                if (jTable.getSelectedRow() >= 0) {
                    loadSignatureDetails(jTable.getSelectedRow());
                    // The button labelled Sign Pdf runs signXml, the XML flow.
                    signXml();
                } else {
                    showMessage("Please select the certificate to sign.");
                }
            } catch (KeyStoreException ex) {
                // These handlers see failures from loadSignatureDetails; once signXml starts with
                // a chosen certificate, it handles its own errors and exits.
                showMessage("Can not load DSC.");
            } catch (Exception ex) {
                // The text is joined without a space: a failure with no message shows ERROR
                // OCCURED PLEASE CONTACT ADMINISTRATOR.NULL POINTER after showMessage upper-cases
                // it.
                showMessage("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR." + ((ex.getMessage()) != null && !ex.getMessage().isEmpty() ? ex.getMessage() : "Null Pointer"));
            }
        }
    }

    /**
     * Builds the https URL on the document host from which the document to sign is fetched.
     */
    public URL getServletUrlToGetPdf(String pdfKey) throws MalformedURLException {
        // Always uses https with the host and port of the page, whatever scheme the page has, then
        // appends sourceUrl; for example, authority h:8443 with sourceUrl /get gives h:8443/get
        // after the https prefix. sourceUrl must therefore start with a slash.
        StringBuilder pathBuilder = new StringBuilder("https://").append(
                getDocumentBase().getAuthority());
        // With no sourceUrl, the result is just the host root.
        if (null != getSourceUrl()) {
            pathBuilder.append(getSourceUrl());
        }
        return new URL(pathBuilder.toString());
    }

    /**
     * Builds the https URL on the document host to which the signed document is posted.
     */
    public URL getServletUrlToSendPdf(String pdfKey) throws MalformedURLException {
        StringBuilder pathBuilder = new StringBuilder("https://").append(
                getDocumentBase().getAuthority());
        // Built the same way as getServletUrlToGetPdf, but from destUrl; the pdfKey argument does
        // not enter this URL either.
        if (null != getDestUrl()) {
            pathBuilder.append(getDestUrl());
        }
        return new URL(pathBuilder.toString());
    }

    /**
     * @param pdfKey the pdfKey to set
     */
    public void setPdfKey(String pdfKey) {
        // The key is read again for each request, so a new value takes effect on the next fetch or
        // upload.
        this.pdfKey = pdfKey;
    }

    /**
     * @return the pdfKey.
     */
    public String getPdfKey() {
        return pdfKey;
    }

    /**
     * @return the sourceUrl
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * @param sourceUrl the sourceUrl to set
     */
    public void setSourceUrl(String sourceUrl) {
        // Read each time the fetch URL is built, so a new value applies to the next request.
        this.sourceUrl = sourceUrl;
    }

    /**
     * @return the destUrl
     */
    public String getDestUrl() {
        return destUrl;
    }

    /**
     * @param destUrl the destUrl to set
     */
    public void setDestUrl(String destUrl) {
        // Read each time the upload URL is built, so a new value applies to the next request.
        this.destUrl = destUrl;
    }

    /**
     * @return the logoImageRelativeLocation
     */
    public String getLogoImageRelativeLocation() {
        return logoImageRelativeLocation;
    }

    /**
     * @param logoImageRelativeLocation the logoImageRelativeLocation to set
     */
    public void setLogoImageRelativeLocation(String logoImageRelativeLocation) {
        // Has an effect only when called before initControls, because that is the only place the
        // image is loaded.
        this.logoImageRelativeLocation = logoImageRelativeLocation;
    }

    /**
     * Builds the success address the same way: https, the page's authority, then redirectUrl,
     * which holds successUrl when that parameter was given; with neither set, it gives the host
     * root.
     */
    public URL getRedirectUrl() throws MalformedURLException {
        StringBuilder pathBuilder = new StringBuilder("https://").append(getDocumentBase().getAuthority());
        if (null != redirectUrl) {
            pathBuilder.append(redirectUrl);
        }
        return new URL(pathBuilder.toString());
    }

    /**
     * Uses failureUrl first, then the success path, then the host root, so a page that sets only
     * successUrl sends failures there too.
     */
    public URL getFailureUrl() throws MalformedURLException {
        StringBuilder pathBuilder = new StringBuilder("https://").append(getDocumentBase().getAuthority());
        if (null != failureUrl) {
            pathBuilder.append(failureUrl);
        } else if (null != redirectUrl) {
            pathBuilder.append(redirectUrl);
        }
        return new URL(pathBuilder.toString());
    }

    /**
     * super.paint runs first so the Swing children are drawn, then the logo is drawn on top,
     * scaled to 70 by 70 near the top-left corner; passing this as the image observer makes the
     * applet repaint as the image finishes loading.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (null != logoImage) {
            g.drawImage(logoImage, 5, 5, 70, 70, this);
        }
    }
}
