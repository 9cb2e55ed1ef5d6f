/*
 * Stand-in for the web service's key material. standin-tls.p12 holds the self-signed TLS key of
 * 127.0.0.1/localhost (the same file is the trust store of the JVM that runs the app).
 * standin-password.p12 holds the private half of the RSA key whose certificate the app ships as
 * assets/PublicKey.cer; passwords the app encrypts with it (RSA/ECB/PKCS1Padding, Base64) are
 * decrypted here. Both stores use the password "standin".
 */
package standin.web;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StandInCrypto {
    static final String STORE_PASSWORD = "standin";

    private final SSLContext tlsContext;
    private final PrivateKey passwordKey;

    /**
     * dir is the folder that holds both key stores (stubs/standin/web of the project).
     */
    StandInCrypto(Path dir) throws Exception {
        char[] password = STORE_PASSWORD.toCharArray();
        KeyStore tls = load(dir.resolve("standin-tls.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, password);
        tlsContext = SSLContext.getInstance("TLS");
        tlsContext.init(kmf.getKeyManagers(), null, null);
        KeyStore keys = load(dir.resolve("standin-password.p12"), password);
        passwordKey = (PrivateKey) keys.getKey("password", password);
    }

    private static KeyStore load(Path file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    SSLContext tlsContext() {
        return tlsContext;
    }

    /**
     * The app's Base64 breaks lines every 76 characters; the MIME decoder skips them. An empty
     * value is an empty password (the app sends those unencrypted). Returns null when the value
     * is not a ciphertext of this key.
     */
    String decryptPassword(String base64) {
        if (base64 == null) {
            return null;
        }
        if (base64.trim().isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
