/*
 * Runs in a web page as a PDF signing applet. On start it fills a table with the signatures listed
 * by the key store class. When the user picks a row and presses the sign button, it downloads a
 * PDF from the page's server and checks it against a server-encrypted hash. It then signs the PDF
 * with the chosen certificate and uploads the result. The chosen row is kept in the signature
 * field, which both the download request and the signer read. All server and navigation URLs are
 * built from the page's host plus a stored path.
 */
package com.caldaro.establishment.applet.dsig.sign;

import com.lanrano.WindowsKeyStore.PrivateKeyAndCertChain;
import com.lanrano.WindowsKeyStore.SignatureDetailsEn;
import com.lanrano.WindowsKeyStore.WindowsKeyStore;
import com.caldaro.establishment.applet.dsig.component.EncryptionUtil;
import com.caldaro.establishment.applet.dsig.component.TextAreaRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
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
 *
 * This applet fetches the certificate details from the local system and signs
 * the PDF with the selected certificate.
 *
 */
public class PdfSignerApplet extends JApplet implements ActionListener {

    private final static String BUTTON_SIGN = "Sign Pdf";
    private final static String BUTTON_CLOSE = "Close";
    private final static String TITLE_SIGNATURE = "PDF SIGNATURE";
    /**
     * Row chosen in the table. It is set by loadSignatureDetails, signPdf does nothing while it is
     * null, and getPdfStream uses its issued-to value to find the private key and chain.
     */
    private SignatureDetailsEn signature;

   
    /**
     * Path relative to the document base. initControls reads it once during init, so it must be
     * set before init runs or no logo is loaded.
     */
    private String logoImageRelativeLocation;    
    private String sourceUrl;
    private String destUrl;
    private String redirectUrl;
    private String failureUrl;

    private JLabel labelTitleSignature = new JLabel(TITLE_SIGNATURE);
    private final static JLabel labelNote = new JLabel("Please select DSC for signing purpose.");
    private final static JLabel copyRightLabel = new JLabel("Copyright \u00a9 2016 Example Org. All rights reserved.");

    private JButton buttonSignPdf = new JButton(BUTTON_SIGN);
    private JButton buttonClose = new JButton(BUTTON_CLOSE);

    /**
     * Names the document in the download request map and in the upload file name, pdfKey + ".pdf";
     * a null key makes that name null.pdf.
     */
    private String pdfKey = null;    
    /**
     * Sent together as one Cookie header, key=value, on both the download and the upload requests.
     */
    private String sessionKey = null;
    private String sessionValue = null;
    /**
     * Source of the table rows; jTable shows it, scrollPane wraps jTable, and the table's selected
     * row index is used directly to fetch an entry from this model.
     */
    private CertificateTableDataModel tmodel = new CertificateTableDataModel();
    private JTable jTable = new JTable(tmodel);
    private JScrollPane scrollPane = new JScrollPane(jTable);
    private Image logoImage;

    @Override
    public void init() {
        // Columns are styled before layout, and certificates are loaded last. Exceptions are only
        // logged, which can leave the applet partly built. With zero rows the sign button is
        // hidden, so only Close remains.
        try {
            initControls();
            setupLayout();
            showUserCertificate();
            if (tmodel != null && tmodel.getRowCount() == 0) {
                buttonSignPdf.setVisible(false);
            }
        } catch (InvalidNameException ex) {
            Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void initControls() {
        try {
           if (getLogoImageRelativeLocation() != null) {
                logoImage = getImage(getDocumentBase(), getLogoImageRelativeLocation());
            }
            scrollPane.setVerticalScrollBarPolicy
                    (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            scrollPane.setHorizontalScrollBarPolicy
                    (JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            // The loop reads four columns, so the model needs at least four; getColumn throws for
            // a missing one, and the catch below logs it and skips the remaining styling.
            jTable.setRowHeight(30);
            for (int i = 0; i < 4; i++) {
                // Columns 0 and 1 are capped at 300 pixels, while columns 2 and 3 only get a
                // preferred 200 with no cap, so they can absorb extra width under
                // AUTO_RESIZE_ALL_COLUMNS.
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
                // Each column gets its own TextAreaRenderer instance.
                jTable.getColumnModel().getColumn(i).setCellRenderer(new TextAreaRenderer());

            }

            jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            jTable.setRowSelectionAllowed(true);
            jTable.getTableHeader().setFont(new Font("Verdana", Font.BOLD, 11));
        } catch (Exception ex) {
            Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setupLayout() {
        this.setLayout(new BorderLayout());
        this.setFont(new Font("Verdana", Font.PLAIN, 10));
        this.setBackground(Color.WHITE);

        // The applet is the listener for both buttons; actionPerformed tells them apart by
        // comparing the event source.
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

        add("North", northPanel);
        northPanel.add("Center", labelTitleSignature);
        northPanel.add("South", labelNote);

        add("Center", scrollPane);

        JPanel southPanel = new JPanel(new BorderLayout());
        add("South", southPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(buttonSignPdf);
        buttonPanel.add(buttonClose);
        southPanel.add("North", buttonPanel);
        southPanel.add("South", copyRightLabel);
    }

    /**
     * Hands the key store's signature list to the model's clearAndAddRows and repaints at once.
     * Key store failures propagate to init, which logs them.
     */
    private void showUserCertificate() throws KeyStoreException, InvalidNameException, Exception {
        WindowsKeyStore windowsKeyStore = new WindowsKeyStore();
        tmodel.clearAndAddRows(windowsKeyStore.getSignatureList());
        paintAll(getGraphics());
    }

    public void signPdf() throws IOException {
        // The flow is download, sign, upload. Once a signature is chosen, the finally block hides
        // the applet and ends the JVM whatever the outcome.
        if (this.signature != null) {
            try {
                byte[] pdfInputStreamArray = getPdfStream();
                // Signing happens in memory on the downloaded bytes; the signed PDF comes back as
                // a byte stream that is handed straight to the upload.
                PdfSigner pdfSigner = new PdfSigner(this.signature, "", "");
                ByteArrayOutputStream pdfByteArrayOutputStream = pdfSigner.sign(pdfInputStreamArray);


                String message = sendPdfStream(pdfByteArrayOutputStream);
                // The browser goes to the redirect page only when the upload returns a non-empty
                // message. Each catch shows a dialog, logs, and sends the browser to the failure
                // page.
                if (message != null && (!message.isEmpty())) {
                    JOptionPane.showMessageDialog(rootPane, message);
                    getAppletContext().showDocument(getRedirectUrl(), "_self");
                }
            } catch (MalformedURLException ex) {
                JOptionPane.showMessageDialog(rootPane, "UNEXPECTED ERROR OCCURED WHILE SIGNING. MalformedURLException= " + ex.getMessage());
                Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (DocumentSignException ex) {
                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (NullPointerException ex) {
                JOptionPane.showMessageDialog(rootPane, "UNEXPECTED ERROR OCCURED WHILE SIGNING.NullPointerException = " + ex.getMessage());
                Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(rootPane, "UNEXPECTED ERROR OCCURED WHILE SIGNING.Exception = " + ex.getMessage());
                Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(getFailureUrl(), "_self");
            } finally {
                setVisible(false);
                System.exit(0);
            }
        }
    }

    public byte[] getPdfStream() throws Exception {

        try {
            // The request body is a serialized HashMap with the certificate, its chain and pdfKey.
            // The reply is a serialized Map holding status and message, plus the file bytes and an
            // encrypted hash on success.
            URL servletURL = getServletUrlToGetPdf(getPdfKey());
            URLConnection servletConnect = servletURL.openConnection();
            servletConnect.setDoOutput(true);
            servletConnect.setUseCaches(false);
            servletConnect.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            servletConnect.setRequestProperty("Cookie", sessionKey + "=" + sessionValue);
            WindowsKeyStore windowsKeyStore = new WindowsKeyStore();
            // Only the public certificate and its chain go into the request; the private key found
            // alongside them is not sent here.
            PrivateKeyAndCertChain privateKeyAndCertChain = windowsKeyStore.getCertificateDetails(signature.getIssuedTo());
            Certificate certificate = privateKeyAndCertChain.getCertificate();
            Certificate[] certificateChain = privateKeyAndCertChain.getCertificateChain();
                        
            HashMap<String, Object> objectToSend = new HashMap<String, Object>();
            objectToSend.put("certificate", certificate);
            objectToSend.put("certificateChain", certificateChain);
            objectToSend.put("pdfKey", getPdfKey());      
           
            ObjectOutputStream outputToServlet = new ObjectOutputStream(servletConnect.getOutputStream());
            outputToServlet.writeObject(objectToSend);
            outputToServlet.flush();
            outputToServlet.close();

            InputStream inputStream = servletConnect.getInputStream();
            ObjectInputStream inputFromServlet = new ObjectInputStream(inputStream);
            Map<String, Object> serverResult = (Map<String, Object>) inputFromServlet.readObject();
            inputFromServlet.close();
            inputStream.close();
            String status = (String) serverResult.get("status");
            String message = (String) serverResult.get("message");

            // Status is compared ignoring case. SUCCESS returns the bytes once verified, Error
            // throws with the server's message, and anything else, including a missing status,
            // throws a generic error.
            if (status != null && status.equalsIgnoreCase("SUCCESS")) {

                byte[] fileInputStreamByteArray = (byte[]) serverResult.get("fileInputStreamByteArray");
                byte[] encHashOfFileFromServer = (byte[]) serverResult.get("encHashOfFile");
                // To verify, the bytes received are hashed locally and the server's hash is
                // decrypted with the key deserialized from the /public.key classpath resource. The
                // file is accepted only if both are non-null and equal.
                byte[] hashOfFile = EncryptionUtil.getHash(fileInputStreamByteArray);
                ObjectInputStream keyIn = new ObjectInputStream(this.getClass().getResourceAsStream("/public.key"));
                Key publicKey = (Key) keyIn.readObject();
                keyIn.close();

                byte[] decPdfHash = EncryptionUtil.decrypt(encHashOfFileFromServer, publicKey);

                if (hashOfFile == null || decPdfHash == null || !MessageDigest.isEqual(hashOfFile, decPdfHash)) {
                    throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
                }

                return fileInputStreamByteArray;

            } else if (status != null && status.equalsIgnoreCase("Error")) {
                throw new DocumentSignException(message);
            } else {
                throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
            }


        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged, so signPdf's catch blocks can still
            // choose a message by its type.
            Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

    /**
     * Uploads the signed PDF as multipart form data and returns the server's msg entry. Every
     * failure inside, including a non-success reply, surfaces as the same generic
     * DocumentSignException.
     */
    public String sendPdfStream(ByteArrayOutputStream pdfStream) throws Exception {
        String message = null;
        String attachmentName = "pdf";
        String attachmentFileName = getPdfKey() + ".pdf";
        String crlf = "\r\n";
        String twoHyphens = "--";
        // The body is a single part: the line --*****, a Content-Disposition naming field pdf and
        // file pdfKey.pdf, a blank line, the raw PDF bytes, a CRLF, then the closing --*****--.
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
            httpUrlConnection.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + boundary);

            httpUrlConnection.setRequestProperty("Cookie", sessionKey + "=" + sessionValue);

            DataOutputStream request = new DataOutputStream(
                    httpUrlConnection.getOutputStream());

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\""
                    + attachmentName + "\";filename=\""
                    + attachmentFileName + "\"" + crlf);
            request.writeBytes(crlf);

            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(pdfStream.toByteArray());
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte PDF goes out as 1024,
            // 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            int bytesread = 0;
            while ((bytesread = fileInputStream.read(buf)) > -1) {
                request.write(buf,
                        0, bytesread);
            }

            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            fileInputStream.close();
            request.flush();
            request.close();

            InputStream responseStream = httpUrlConnection.getInputStream();
            ObjectInputStream inputFromServlet = new ObjectInputStream(responseStream);
            HashMap<String, Object> objectReceived = (HashMap<String, Object>) inputFromServlet.readObject();
            String status = (String) objectReceived.get("status");
            // The success reply carries its text under the key msg, not message as in the download
            // reply.
            if (status != null && status.equalsIgnoreCase("success")) {
                message = (String) objectReceived.get("msg");
            } else {
                throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
            }
            inputFromServlet.close();
            responseStream.close();

            httpUrlConnection.disconnect();


        } catch (Exception ex) {
            Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            throw new DocumentSignException("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR.");
        } finally {
            try {
                // The caller's stream is closed whether or not the upload succeeded; a failure to
                // close is only logged.
                pdfStream.close();
            } catch (IOException ex) {
                Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return message;
    }

    /**
     * Takes the table's selected row as an index into the model's list; an out-of-range index
     * throws back to actionPerformed.
     */
    public void loadSignatureDetails(int selectedRow) throws Exception {        
        signature = tmodel.getTableData().get(selectedRow);
    }

    public void showMessage(String message) {
        // The text is shown upper-cased in a dialog over the root pane.
        JOptionPane.showMessageDialog(rootPane, message.toUpperCase());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Close goes to the redirect page, or to the document base if that URL cannot be built,
        // and then always hides the applet and exits.
        if (e.getSource() == buttonClose) {
            try {
                getAppletContext().showDocument(getRedirectUrl(), "_self");


            } catch (MalformedURLException ex) {
                Logger.getLogger(PdfSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
                getAppletContext().showDocument(this.getDocumentBase(), "_self");
            } finally {
                setVisible(false);
                System.exit(0);
            }
        } else if (e.getSource() == buttonSignPdf) {
            try {
                // getSelectedRow returns -1 when nothing is selected, which only prompts the user
                // and keeps the applet open.
                if (jTable.getSelectedRow() >= 0) {
   
                    loadSignatureDetails(jTable.getSelectedRow());
                    signPdf();
                } else {
                    showMessage("Please select the certificate to sign.");
                }
            } catch (KeyStoreException ex) {
                showMessage("Can not load DSC.");
            } catch (Exception ex) {
                // signPdf catches its own errors, so exceptions here come mainly from
                // loadSignatureDetails. Their text is appended straight after the prefix, or Null
                // Pointer when the text is null or empty.
                showMessage("ERROR OCCURED PLEASE CONTACT ADMINISTRATOR." + (ex.getMessage() != null && (!ex.getMessage().isEmpty()) ? ex.getMessage() : "Null Pointer"));

            }
        }
    }

    public URL getServletUrlToGetPdf(String pdfKey) throws MalformedURLException {
        StringBuilder pathBuilder = new StringBuilder("https://");
        pathBuilder.append(getDocumentBase().getAuthority());
        if (getSourceUrl() != null) {
            pathBuilder.append(getSourceUrl());
        }
        URL url = new URL(pathBuilder.toString());
        return url;
    }

    public URL getServletUrlToSendPdf(String pdfKey) throws MalformedURLException {
        StringBuilder pathBuilder = new StringBuilder("https://");
        pathBuilder.append(getDocumentBase().getAuthority());
        if (getDestUrl() != null) {
            pathBuilder.append(getDestUrl());
        }

        URL url = new URL(pathBuilder.toString());
        return url;
    }

    public void setPdfKey(String pdfKey) {
        this.pdfKey = pdfKey;
    }

    public String getPdfKey() {
        return pdfKey;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getDestUrl() {
        return destUrl;
    }

    public void setDestUrl(String destUrl) {
        this.destUrl = destUrl;
    }

    public String getLogoImageRelativeLocation() {
        return logoImageRelativeLocation;
    }

    public void setLogoImageRelativeLocation(String logoImageRelativeLocation) {
        this.logoImageRelativeLocation = logoImageRelativeLocation;
    }

    /**
     * Success target, built from redirectUrl like the servlet URLs; a null path points at the
     * server root.
     */
    public URL getRedirectUrl() throws MalformedURLException {
        StringBuilder pathBuilder = new StringBuilder("https://");
        pathBuilder.append(getDocumentBase().getAuthority());
        if (redirectUrl != null) {
            pathBuilder.append(redirectUrl);
        }
        URL url = new URL(pathBuilder.toString());
        return url;
    }

    /**
     * Falls back to redirectUrl when failureUrl is null, and to the bare authority when both are
     * null.
     */
    public URL getFailureUrl() throws MalformedURLException {
        StringBuilder pathBuilder = new StringBuilder("https://");
        pathBuilder.append(getDocumentBase().getAuthority());
        if (failureUrl != null) {
            pathBuilder.append(failureUrl);
        } else if (redirectUrl != null) {
            pathBuilder.append(redirectUrl);
        }
        URL url = new URL(pathBuilder.toString());
        return url;
    }


    @Override
    public void paint(Graphics g) {
        // super.paint draws the components first, so the logo is drawn over them, scaled to 70 by
        // 70 pixels. The null check covers a logo location that was never set.
        super.paint(g);

        if (logoImage != null) {
            // paint the logo in the top-left corner
            g.drawImage(logoImage, 5, 5, 70, 70, this);
        }


    }
}
