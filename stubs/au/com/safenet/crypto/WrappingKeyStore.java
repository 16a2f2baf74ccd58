/*
 * Stand-in for the SafeNet hardware key store (a device, not rebuilt here). The token is a table
 * of keys held in memory for the life of the JVM and shared by every instance; any Key is
 * accepted and no PIN is checked. Wrapping and unwrapping are done for real with
 * javax.crypto.Cipher.
 */
package au.com.safenet.crypto;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;

public class WrappingKeyStore {
    private static final Hashtable<String, Key> token = new Hashtable<String, Key>();

    public static WrappingKeyStore getInstance(String type, String provider) {
        return new WrappingKeyStore();
    }

    public void load(InputStream stream, char[] password) {
    }

    public Enumeration<String> aliases() {
        return token.keys();
    }

    public boolean isCertificateEntry(String alias) {
        return false;
    }

    public boolean isKeyEntry(String alias) {
        return token.containsKey(alias);
    }

    public Key getKey(String alias, char[] password) {
        return token.get(alias);
    }

    public void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        token.put(alias, key);
    }

    public void deleteEntry(String alias) {
        token.remove(alias);
    }

    public byte[] wrapKey(Key key, String wrappingAlgorithm, Key wrappingKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(wrappingAlgorithm);
        cipher.init(Cipher.WRAP_MODE, wrappingKey);
        return cipher.wrap(key);
    }

    /**
     * The unwrapping key's own algorithm is the transformation; the unwrapped secret key is kept
     * on the token under alias.
     */
    public Key unwrapKey(Key unwrappingKey, String wrappedKeyAlgorithm, byte[] wrappedKey, String alias) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(unwrappingKey.getAlgorithm());
        cipher.init(Cipher.UNWRAP_MODE, unwrappingKey);
        Key key = cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, Cipher.SECRET_KEY);
        token.put(alias, key);
        return key;
    }
}
