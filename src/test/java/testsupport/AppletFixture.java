package testsupport;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.caldaro.establishment.applet.dsig.sign.CertificateTableDataModel;
import com.sun.net.httpserver.HttpsServer;

import standin.AppletHost;
import standin.DocumentServer;

/**
 * Runs an applet as the plug-in stand-in does, against the document server stand-in, recording
 * the pages it shows. Modal dialogs are closed and System.exit is refused, in the tests alone.
 */
public class AppletFixture {

    public final HttpsServer server;
    public final Path uploads;
    public final List<URL> shownPages = new ArrayList<URL>();

    public AppletFixture(Path document, String pdfPassword) throws Exception {
        uploads = Files.createTempDirectory("uploads");
        server = DocumentServer.start(0, document, uploads, pdfPassword);
    }

    public String base() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Gives the applet its stub and calls init(), as the plug-in does. */
    @SuppressWarnings("removal")
    public <T extends Applet> T init(T applet, Map<String, String> parameters) throws Exception {
        applet.setStub(new AppletHost(new URL(base() + "/page"), parameters) {
            @Override
            public void showDocument(URL url, String target) {
                shownPages.add(url);
            }
        });
        applet.init();
        return applet;
    }

    /** Behind the pinned-root check: puts the stand-in's signing entry in the table and selects it. */
    public static void chooseSigningCertificate(Container applet) throws Exception {
        JTable table = find(applet, JTable.class, null);
        ((CertificateTableDataModel) table.getModel()).clearAndAddRows(
                new ArrayList<>(Arrays.asList(StandIn.signature("signing"))));
        table.setRowSelectionInterval(0, 0);
    }

    /** The first component of the type, with the text when one is given (buttons, labels). */
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(textOf(component)))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component component) {
        try {
            return (String) component.getClass().getMethod("getText").invoke(component);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Closes every message dialog shown until interrupted, adding its message to messages. */
    public static Thread closeDialogs(List<String> messages) {
        List<Window> closed = new ArrayList<Window>();
        Thread closer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        if (!closed.contains(window)) {
                            closed.add(window);
                            messages.add(String.valueOf(find((JDialog) window, JOptionPane.class, null).getMessage()));
                        }
                        // Again on every round: a dispose that lands while the dialog is still opening is lost.
                        SwingUtilities.invokeLater(window::dispose);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
        return closer;
    }

    /** Runs the action with System.exit refused and the dialogs it shows closed; their messages. */
    @SuppressWarnings("removal")
    public static List<String> runUntilExit(ThrowingRunnable action) throws Exception {
        List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<String>();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Thread closer = closeDialogs(messages);
        try {
            action.run();
            throw new AssertionError("no System.exit");
        } catch (SecurityException exit) {
            return messages;
        } finally {
            closer.interrupt();
            System.setSecurityManager(previous);
        }
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
