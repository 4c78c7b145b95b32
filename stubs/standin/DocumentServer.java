/*
 * Stand-in for the web application behind the applets' page: an HTTPS server on localhost that
 * serves the document to sign and stores the signed upload, in both applets' protocols.
 * Run from the project's root: DocumentServer <port> <document> <uploads folder> [pdf password]
 * Its TLS key is target/stand-in/server.p12 (stubs/setup.sh); its RSA key for the document hash
 * is stubs/server-private.key, whose public half ships as /public.key.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.caldaro.establishment.applet.dsig.component.EncryptionUtil;
import com.caldaro.establishment.applet.dsig.sign.EncryptDecrypt;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DocumentServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path document;
    private final Path uploads;
    private final String pdfPassword;
    /** Whether each pdfKey's document was fetched as a serialized HashMap (PdfSignerApplet). */
    private final Map<String, Boolean> serializedFetch = new ConcurrentHashMap<String, Boolean>();

    private DocumentServer(Path document, Path uploads, String pdfPassword) {
        this.document = document;
        this.uploads = uploads;
        this.pdfPassword = pdfPassword == null ? "" : pdfPassword;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]),
                args.length > 3 ? args[3] : null);
        System.out.println("document server: https://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on localhost; port 0 takes a free one. */
    public static HttpsServer start(int port, Path document, Path uploads, String pdfPassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stand-in/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        Files.createDirectories(uploads);
        DocumentServer documentServer = new DocumentServer(document, uploads, pdfPassword);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", documentServer::handle);
        server.start();
        return server;
    }

    /** The document's hash encrypted with the server's private key, as the applet checks it. */
    public static byte[] encryptedHash(byte[] data) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("stubs/server-private.key"))) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, (Key) in.readObject());
            return cipher.doFinal(EncryptionUtil.getHash(data));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (contentType.startsWith("application/x-java-serialized-object")) {
                fetchSerialized(exchange, body);
            } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                fetchJson(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (contentType.startsWith("multipart/form-data")) {
                upload(exchange, contentType, body);
            } else {
                exchange.sendResponseHeaders(400, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** PdfSignerApplet.getPdfStream: a serialized HashMap in, a serialized HashMap out. */
    private void fetchSerialized(HttpExchange exchange, byte[] body) throws Exception {
        Map<?, ?> request = (Map<?, ?>) new ObjectInputStream(new java.io.ByteArrayInputStream(body)).readObject();
        serializedFetch.put(String.valueOf(request.get("pdfKey")), true);
        HashMap<String, Object> reply = new HashMap<String, Object>();
        try {
            byte[] data = Files.readAllBytes(document);
            reply.put("status", "SUCCESS");
            reply.put("fileInputStreamByteArray", data);
            reply.put("encHashOfFile", encryptedHash(data));
        } catch (IOException e) {
            reply.put("status", "ERROR");
            reply.put("message", "The document cannot be read: " + document);
        }
        sendSerialized(exchange, reply);
    }

    /** Base64PdfSignerApplet.getPdfStream and getXmlStream: a form in, JSON out. */
    private void fetchJson(HttpExchange exchange, String form) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        serializedFetch.put(String.valueOf(fields.get("pdfKey")), false);
        Map<String, String> reply = new HashMap<String, String>();
        try {
            reply.put("fileBase64String", Base64.getEncoder().encodeToString(Files.readAllBytes(document)));
            reply.put("password", EncryptDecrypt.encryptBytesAndBase64Encode(pdfPassword.getBytes()));
            reply.put("status", "SUCCESS");
        } catch (IOException e) {
            reply.put("status", "ERROR");
            reply.put("message", "The document cannot be read: " + document);
        }
        sendJson(exchange, reply);
    }

    /** sendPdfStream and sendXmlStream: the part "pdf" of a multipart form, saved by its file name. */
    private void upload(HttpExchange exchange, String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        Matcher fileName = Pattern.compile("name=\"pdf\";\\s*filename=\"([^\"/\\\\]+)\"")
                .matcher(text.substring(0, headerEnd));
        if (!fileName.find()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        int dataEnd = text.lastIndexOf("\r\n" + boundary + "--");
        Path saved = uploads.resolve(fileName.group(1));
        Files.write(saved, java.util.Arrays.copyOfRange(body, headerEnd + 4, dataEnd));
        String message = "Signed document saved as " + saved.getFileName();
        System.out.println("document server: " + message + " in " + uploads);

        String stem = fileName.group(1).replaceFirst("\\.[^.]*$", "");
        if (Boolean.TRUE.equals(serializedFetch.get(stem))) {
            HashMap<String, Object> reply = new HashMap<String, Object>();
            reply.put("status", "success");
            reply.put("msg", message);
            sendSerialized(exchange, reply);
        } else {
            Map<String, String> reply = new HashMap<String, String>();
            reply.put("status", "SUCCESS");
            reply.put("message", message);
            sendJson(exchange, reply);
        }
    }

    public static void sendSerialized(HttpExchange exchange, HashMap<String, Object> reply) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(reply);
        }
        send(exchange, "application/x-java-serialized-object", bytes.toByteArray());
    }

    private static void sendJson(HttpExchange exchange, Map<String, String> reply) throws IOException {
        send(exchange, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
    }
}
