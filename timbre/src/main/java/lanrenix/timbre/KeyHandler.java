/*
 * Reads a private key and an X.509 certificate from a PKCS#12 file, or a private key from PEM
 * text, and caches the PKCS#12 store and the values taken from it in static fields shared by every
 * caller. Each PKCS#12 getter first calls loadPKCS12KeyStore, which reloads the store only when
 * none is loaded or the hash in the sibling .md5 file differs from the last one read. The getter
 * then fills its own cached value from the store's first alias on demand. Only one store is cached
 * at a time, and a reload depends on that hash, not on the path or password passed in.
 */
package lanrenix.timbre;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

class KeyHandler {

    private static KeyStore keyStore = null;
    private static String hash = "";
    private static PrivateKey privateKey = null;
    private static X509Certificate x509Certificate = null;

    static void loadPKCS12KeyStore(String FilePath, String password)
            throws FileNotFoundException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        String lastHash = hash;
        BufferedReader in = null;
        try {
            // The hash is read from a sibling ".md5" file; a changed hash forces a reload of the key store
            in = new BufferedReader(new FileReader(FilePath.substring(0, FilePath.length() - 3) + "md5"));
            hash = in.readLine();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        // Clearing the cached key and certificate makes the getters read them again from the newly
        // loaded store.
        // A failed load leaves nothing cached, so the next call loads the store again.
        if ((keyStore == null) || (!lastHash.equalsIgnoreCase(hash))) {
            keyStore = null;
            KeyStore store = KeyStore.getInstance("PKCS12");
            FileInputStream fis = new FileInputStream(FilePath);
            try {
                store.load(fis, password.toCharArray());
            } finally {
                fis.close();
            }
            keyStore = store;
            privateKey = null;
            x509Certificate = null;
        }
    }

    static PrivateKey getPrivateKeyPKCS12(
            String FilePath, String password)
            throws FileNotFoundException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        loadPKCS12KeyStore(FilePath, password);
        // The cached key is reused across calls until a changed hash reloads the store and clears
        // it.
        if (null == privateKey) {
            // Only the first alias the store enumerates is used, so a file with several entries
            // always yields that entry's key.
            String alias = keyStore.aliases().nextElement();
            privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
        }
        return privateKey;
    }

    static X509Certificate getX509CertificatePKCS12(
            String FilePath, String password)
            throws KeyStoreException, FileNotFoundException, IOException,
            NoSuchAlgorithmException, CertificateException {
        loadPKCS12KeyStore(FilePath, password);
        if (x509Certificate == null) {
            String alias = keyStore.aliases().nextElement();
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // The first element of a certificate chain is the entity's own certificate, the one
            // paired with the private key from the same alias.
            x509Certificate = (X509Certificate) chain[0];
        }
        return x509Certificate;
    }

    static PrivateKey getPrivateKeyPEM(String pem)
            throws InvalidKeyException, IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        // Registers the Bouncy Castle provider once per JVM, checked by its name "BC", before
        // PEMReader parses the text.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        PEMReader pemReader = new PEMReader(new StringReader(pem));
        // The cast expects the PEM block to parse as a key pair; any other PEM object makes it
        // throw ClassCastException. Nothing here is cached, so each call parses again.
        KeyPair keyPair = (KeyPair) pemReader.readObject();
        return keyPair.getPrivate();
    }
}
