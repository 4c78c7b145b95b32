/*
 * Stand-in for the browser's Java plug-in: gives an applet its page URL and parameters, shows it
 * in a window and calls init() and start(); showDocument prints where the page would go.
 * Run as: AppletHost <applet class> <document base URL> [name=value ...]
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

    private final URL documentBase;
    private final Map<String, String> parameters;
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private Applet applet;

    public AppletHost(URL documentBase, Map<String, String> parameters) {
        this.documentBase = documentBase;
        this.parameters = parameters;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            String[] nameValue = args[i].split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        AppletHost host = new AppletHost(new URL(args[1]), parameters);
        host.applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);

        JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(host.applet);
        frame.setSize(800, 600);
        frame.setVisible(true);
        host.applet.init();
        host.applet.start();
        frame.validate();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        return documentBase;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applet == null ? Collections.<Applet>emptyList() : Collections.singletonList(applet));
    }

    @Override
    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    @Override
    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " target=" + target);
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    @Override
    public InputStream getStream(String key) {
        return streams.get(key);
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
