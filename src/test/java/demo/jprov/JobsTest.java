/*
 * Each test drives one job of the window by calling JProvProvider, JProvCrypto, JProvKeyManager
 * and JProvUtil directly with the arguments JProvDemo's buttons pass, without the Swing handler.
 * The crypto and keyManager helpers build fresh objects on every call, so tests share no kept IV
 * or aliases through them. Removing or re-adding a provider changes the JVM-wide Security list. In
 * job 17, keys written to the store loaded with a null file are seen by a second key manager that
 * loads it.
 */
package demo.jprov;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.spec.DSAParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One short test a job of the window, through the classes as JProvDemo joins them.
 */
public class JobsTest {
    /**
     * Shared with RulesTest by static import; five ASCII bytes.
     */
    static final byte[] HELLO = "hello".getBytes(StandardCharsets.US_ASCII);

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Also used by RulesTest; each call opens its own JProvProvider and JProvCrypto.
     */
    static JProvCrypto crypto(String provider) throws Throwable {
        return new JProvCrypto(new JProvProvider(provider));
    }

    /**
     * Built the same way as JProvDemo builds its key manager.
     */
    static JProvKeyManager keyManager(String provider) throws Throwable {
        return new JProvKeyManager(new JProvProvider(provider), "");
    }

    @Test
    public void job1OpenListAndRemoveProviders() throws Throwable {
        // Category listings give bare algorithm names; attribute entries such as "AES
        // SupportedModes" are left out.
        assertTrue(Arrays.asList(new JProvProvider("SunJCE").getProperties("Cipher")).contains("AES"));
        assertFalse(Arrays.asList(new JProvProvider("SunJCE").getProperties("Cipher")).contains("AES SupportedModes"));
        // After removeProvider the name is gone from Security, and constructing JProvProvider with
        // it again makes it registered once more.
        JProvProvider safenet = new JProvProvider("SAFENET");
        assertTrue(Arrays.asList(safenet.getProperties("Signature")).contains("SHA256withDSA"));
        safenet.removeProvider("SAFENET");
        assertNull(Security.getProvider("SAFENET"));
        new JProvProvider("SAFENET");
        assertTrue(Security.getProvider("SAFENET") != null);
    }

    @Test
    public void job2HexAndText() {
        // Text to hex, then hex to bytes, must give back the original characters.
        JTextArea area = new JTextArea("Hi there, 12345");
        JProvUtil.changeToHex(area);
        assertTrue(JProvUtil.validateHex(area.getText()));
        assertEquals("Hi there, 12345", new String(JProvUtil.hex2bytes(area.getText()), StandardCharsets.US_ASCII));
        // readBigInt reads hex: "1ff" is 511.
        assertEquals(BigInteger.valueOf(0x1ff), JProvUtil.readBigInt(new JTextField("1ff")));
    }

    @Test
    public void job3RandomBytes() throws Throwable {
        JProvCrypto crypto = crypto("SUN");
        byte[] a = crypto.getRandomBytes(16);
        assertEquals(16, a.length);
        // Two 16-byte draws are expected to differ; a chance match has probability 2^-128.
        assertFalse(Arrays.equals(a, crypto.getRandomBytes(16)));
    }

    @Test
    public void job4SecretKeys() throws Throwable {
        JProvCrypto crypto = crypto("SunJCE");
        JProvKeyManager keyManager = keyManager("SunJCE");
        assertEquals(16, crypto.generateKey("AES", 128).getEncoded().length);
        SecretKey key = crypto.generateKey("AES", JProvUtil.hex2bytes("00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF"));
        keyManager.setSecretKey("k", key);
        assertEquals(key, keyManager.getSecretKey("k"));
    }

    @Test
    public void job5KeyPairs() throws Throwable {
        JProvCrypto sun = crypto("SUN");
        JProvKeyManager keyManager = keyManager("SunJCE");
        // The three ways to make a pair follow the three branches of the Key Pair button;
        // rebuilding from the encodings must give an equal public key.
        KeyPair bySize = sun.generateKeyPair("DSA", 1024);
        KeyPair bySpec = sun.generateKeyPair("DSA", sun.getDefaultSpec("DSA"));
        KeyPair bySpecs = sun.createKeyPair("DSA", new X509EncodedKeySpec(bySize.getPublic().getEncoded()),
            new PKCS8EncodedKeySpec(bySize.getPrivate().getEncoded()));
        assertEquals(bySize.getPublic(), bySpecs.getPublic());
        // Storing under "p" also makes the halves reachable as "p_pub" and "p_pri".
        keyManager.setKeyPair("p", bySpec);
        assertEquals(bySpec.getPublic(), keyManager.getPublicKey("p_pub"));
        assertEquals(bySpec.getPrivate(), keyManager.getPrivateKey("p_pri"));
        assertEquals(bySpec, keyManager.getKeyPair("p"));
    }

    @Test
    public void job6Parameters() throws Throwable {
        JProvCrypto crypto = crypto("SunJCE");
        JProvKeyManager keyManager = keyManager("SunJCE");
        // fixed is taken before setDefaultSpec, so it keeps the provider's original spec, whose P
        // has 2048 bits.
        DHParameterSpec fixed = (DHParameterSpec) crypto.getDefaultSpec("DH");
        DHParameterSpec generated = (DHParameterSpec) crypto.generateSpec("DH", 512);
        crypto.setDefaultSpec("DH", generated);
        // The default set under "DH" is returned for "DiffieHellman", so both names reach the same
        // stored default.
        assertEquals(generated, crypto.getDefaultSpec("DiffieHellman"));
        keyManager.setKeyPair("p", crypto.generateKeyPair("DH", fixed));
        // getSpecFrom returns the parameters the stored pair was made with.
        assertEquals(fixed.getP(), ((DHParameterSpec) keyManager.getSpecFrom("p")).getP());
        assertEquals(2048, fixed.getP().bitLength());
        // Replacing the DH default leaves the DSA default at 2048 bits.
        assertEquals(2048, ((DSAParameterSpec) crypto.getDefaultSpec("DSA")).getP().bitLength());
    }

    @Test
    public void job7KeyAgreement() throws Throwable {
        JProvCrypto crypto = crypto("SunJCE");
        KeyPair a = crypto.generateKeyPair("DH", crypto.getDefaultSpec("DH"));
        KeyPair b = crypto.generateKeyPair("DH", crypto.getDefaultSpec("DH"));
        // Each side's private key with the other's public key gives the same secret.
        byte[] secret = crypto.keyAgree("DH", b.getPublic(), a.getPrivate());
        assertArrayEquals(secret, crypto.keyAgree("DH", a.getPublic(), b.getPrivate()));
        // As a TlsPremasterSecret key, the agreed secret encodes to the same bytes as the raw
        // form.
        assertArrayEquals(secret, crypto.keyAgree("DH", "TlsPremasterSecret", a.getPublic(), b.getPrivate()).getEncoded());
    }

    @Test
    public void job8SecretKeyEncryption() throws Throwable {
        JProvCrypto crypto = crypto("SunJCE");
        SecretKey key = crypto.generateKey("AES", 128);
        // Decrypting right after encrypting works because crypto keeps the last IV; for AES CBC it
        // is 16 bytes, one block.
        byte[] cbc = crypto.encrypt("AES", "CBC", "PKCS5Padding", key, HELLO);
        assertEquals(16, crypto.getIv().length);
        assertArrayEquals(HELLO, crypto.decrypt("AES", "CBC", "PKCS5Padding", key, cbc));
        byte[] ecb = crypto.encrypt("AES", "ECB", "PKCS5Padding", key, HELLO);
        assertArrayEquals(HELLO, crypto.decrypt("AES", "ECB", "PKCS5Padding", key, ecb));
        // CTR needs no padding, so the five-byte input needs no full block.
        byte[] ctr = crypto.encrypt("AES", "CTR", "NoPadding", key, HELLO);
        assertArrayEquals(HELLO, crypto.decrypt("AES", "CTR", "NoPadding", key, ctr));
    }

    @Test
    public void job9PublicKeyEncryption() throws Throwable {
        // The pair comes from SunRsaSign and the cipher from SunJCE, so keys cross providers here.
        KeyPair pair = crypto("SunRsaSign").generateKeyPair("RSA", 2048);
        JProvCrypto crypto = crypto("SunJCE");
        byte[] ciphertext = crypto.encrypt("RSA", "PKCS1Padding", pair.getPublic(), HELLO);
        assertArrayEquals(HELLO, crypto.decrypt("RSA", "PKCS1Padding", pair.getPrivate(), ciphertext));
    }

    @Test
    public void job10PasswordBasedEncryption() throws Throwable {
        JProvCrypto crypto = crypto("SunJCE");
        // Decryption succeeds only with the same password, second string and count as encryption.
        byte[] ciphertext = crypto.encrypt("PBEWithMD5AndDES", "secret", "saltsalt", 1000, HELLO);
        assertArrayEquals(HELLO, crypto.decrypt("PBEWithMD5AndDES", "secret", "saltsalt", 1000, ciphertext));
    }

    @Test
    public void job11SignAndVerify() throws Throwable {
        JProvCrypto crypto = crypto("SUN");
        KeyPair pair = crypto.generateKeyPair("DSA", 1024);
        // One changed letter makes verify return false rather than throw.
        byte[] signature = crypto.sign("SHA256withDSA", pair.getPrivate(), HELLO);
        assertTrue(crypto.verify("SHA256withDSA", pair.getPublic(), HELLO, signature));
        assertFalse(crypto.verify("SHA256withDSA", pair.getPublic(), "hellp".getBytes(StandardCharsets.US_ASCII), signature));
    }

    @Test
    public void job12MessageDigest() throws Throwable {
        // bytes2hex separates bytes with colons, which are removed before comparing with the fixed
        // expected digest.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
            JProvUtil.bytes2hex(crypto("SUN").messageDigest("SHA-256", "abc".getBytes(StandardCharsets.US_ASCII))).replace(":", ""));
    }

    @Test
    public void job13Mac() throws Throwable {
        JProvCrypto crypto = crypto("SunJCE");
        // A 20-byte key of 0x0b bytes, made into a key object with generateKey from raw bytes.
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        assertEquals("B0344C61D8DB38535CA8AFCEAF0BF12B881DC200C9833DA726E9376C2E32CFF7",
            JProvUtil.bytes2hex(crypto.mac("HmacSHA256", crypto.generateKey("HmacSHA256", key), "Hi There".getBytes(StandardCharsets.US_ASCII))).replace(":", ""));
    }

    @Test
    public void job14KeyRegister() throws Throwable {
        JProvCrypto crypto = crypto("SUN");
        JProvKeyManager keyManager = keyManager("SunJCE");
        keyManager.setSecretKey("s", crypto.generateKey("AES", new byte[16]));
        keyManager.setKeyPair("p", crypto.generateKeyPair("DSA", 1024));
        // getAliases is sorted, and the pair adds three names: "p", "p_pri" and "p_pub".
        assertArrayEquals(new String[] {"p", "p_pri", "p_pub", "s"}, keyManager.getAliases());
        assertTrue(keyManager.getAliasInfo("p_pub").startsWith("p_pub is a DSA Public Key\n   Key Pair Alias: p\n"));
        // Deleting the pair alias keeps the halves but drops their link back to it.
        keyManager.deleteAlias("p");
        assertFalse(keyManager.isKeyPair("p"));
        assertFalse(keyManager.getAliasInfo("p_pub").contains("Key Pair Alias"));
        // getKey returns the same key as the typed getter.
        assertEquals(keyManager.getSecretKey("s"), keyManager.getKey("s"));
    }

    @Test
    public void job15KeyStoreFile() throws Throwable {
        String file = new File(folder.getRoot(), "keys.jceks").getPath();
        JProvKeyManager keyManager = keyManager("SunJCE");
        SecretKey key = crypto("SunJCE").generateKey("AES", 128);
        keyManager.setSecretKey("k", key);
        // A password is set before saving; deleting "k" and then loading the file restores it.
        keyManager.setPassword("pw");
        keyManager.saveKeyStore(file);
        keyManager.deleteAlias("k");
        keyManager.loadKeyStore(file);
        assertEquals(key, keyManager.getSecretKey("k"));
        // After logOut no password remains for saving, so saveKeyStore must throw
        // KeyStoreException.
        keyManager.logOut();
        try {
            keyManager.saveKeyStore(file);
            fail("saved with no password after log out");
        }
        catch (KeyStoreException e) {
        }
    }

    @Test
    public void job16KeyTool() throws Throwable {
        JProvKeyManager keyManager = keyManager("SUN");
        // Under SUN the tool yields a DSA pair and stores its certificate under "kt_cer", with the
        // same public key.
        KeyPair pair = keyManager.invokeKeyTool("kt", 1024);
        assertEquals("DSA", pair.getPrivate().getAlgorithm());
        assertEquals(pair.getPublic(), keyManager.getCertificate("kt_cer").getPublicKey());
        keyManager.setKeyPair("kt", pair);
        assertTrue(keyManager.isPrivateKey("kt_pri"));
    }

    @Test
    public void job17HardwareKeyStore() throws Throwable {
        JProvCrypto crypto = crypto("SAFENET");
        JProvKeyManager keyManager = keyManager("SAFENET");
        // A null file loads the provider's own store rather than a file.
        keyManager.loadKeyStore(null);
        keyManager.setSecretKey("w1", crypto.generateKey("AES", 128));
        keyManager.setSecretKey("w2", crypto.generateKey("AES", 128));
        // w1 is wrapped with w2, then unwrapped with w2 into the new alias w3, which must encode
        // to the same bytes as w1.
        byte[] wrapped = keyManager.wrapKey(keyManager.getKey("w1"), "AES", keyManager.getKey("w2"));
        Key unwrapped = keyManager.unwrapKey(keyManager.getKey("w2"), "AES", wrapped, "w3");
        assertArrayEquals(keyManager.getKey("w1").getEncoded(), unwrapped.getEncoded());
        keyManager.invokeKeyTool("kt", 1024);
        assertTrue(keyManager.isCertificate("kt_cer"));
        keyManager.deleteAlias("w1");
        // A second key manager loading the same store sees w3 and no longer sees the deleted w1,
        // so changes reach the store itself.
        JProvKeyManager other = keyManager("SAFENET");
        other.loadKeyStore(null);
        assertTrue(other.isSecretKey("w3"));
        assertFalse(other.isSecretKey("w1"));
    }
}
