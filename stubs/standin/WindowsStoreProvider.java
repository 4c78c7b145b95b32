/*
 * Stand-in for the Windows certificate store ("Windows-MY", which only the JDK on Windows has).
 * A read-only JCA provider backed by a PKCS12 file: the system property windows.store.file names
 * the file and windows.store.password its password. stubs/java.security installs it.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsStoreProvider extends Provider {

    public WindowsStoreProvider() {
        super("WindowsStoreStandIn", "1.0", "Windows-MY store stand-in backed by a PKCS12 file");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    /** The store: reads through to the PKCS12 file and refuses every change. */
    public static class Store extends KeyStoreSpi {

        private KeyStore file;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
            password = System.getProperty("windows.store.password", "").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("windows.store.file"))) {
                file = KeyStore.getInstance("PKCS12");
                file.load(in, password);
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }

        /** As the Windows store, answers without a key password. */
        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            return call(() -> file.getKey(alias, password));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> file.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> file.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> file.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> file.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> file.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> file.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> file.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> file.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> file.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pw) {
            throw new UnsupportedOperationException("read-only store");
        }

        private interface Read<T> {
            T get() throws java.security.GeneralSecurityException;
        }

        private static <T> T call(Read<T> read) {
            try {
                return read.get();
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
