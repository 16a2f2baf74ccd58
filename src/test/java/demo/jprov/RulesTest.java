/*
 * Checks the rules the jobs depend on: how provider listings are ordered and filtered, the hex
 * syntax, how CBC decryption picks its IV, one alias namespace across all key kinds, the links
 * among pairs, halves and certificates with their exact info text, what a key store file keeps,
 * and which key managers may wrap. Where an exception is expected, fail() follows the call, so
 * reaching it means the rule broke. HELLO and both factory helpers come from JobsTest.
 */
package demo.jprov;

import static demo.jprov.JobsTest.HELLO;
import static demo.jprov.JobsTest.crypto;
import static demo.jprov.JobsTest.keyManager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest {

    /**
     * A fresh temporary directory for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void providerPropertiesAreSortedAndUnknownNamesRefused() throws Throwable {
        // The full listing is in ascending String order.
        String[] properties = new JProvProvider("SUN").getProperties();
        for (int i = 1; i < properties.length; i++)
            assertTrue(properties[i - 1].compareTo(properties[i]) <= 0);
        // Category listings strip the "MessageDigest." prefix.
        for (String name : new JProvProvider("SUN").getProperties("MessageDigest"))
            assertFalse(name.startsWith("MessageDigest."));
        // An unknown category gives an empty array, not an error.
        assertEquals(0, new JProvProvider("SUN").getProperties("NoSuchCategory").length);
        try {
            new JProvProvider("NoSuchProvider");
            fail("unknown provider opened");
        }
        catch (ProviderException e) {
        }
    }

    @Test
    public void hexRules() {
        // Valid hex is two digits per byte, in either case, separated by colons; a lone digit, a
        // letter beyond F or a missing colon fails.
        assertTrue(JProvUtil.validateHex("01:AB:ef"));
        assertTrue(JProvUtil.validateHex(JProvUtil.bytes2hex8(new byte[17])));
        assertFalse(JProvUtil.validateHex("01:AG"));
        assertFalse(JProvUtil.validateHex("01AB"));
        assertFalse(JProvUtil.validateHex("01:A"));
        // hex2bytes is looser than validateHex: "ABC" gives 0xAB and then 0xC0, the lone last
        // digit becoming the high half of a byte.
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xC0}, JProvUtil.hex2bytes("ABC"));
        JTextArea area = new JTextArea("Hi there");
        JProvUtil.changeToHex(area);
        JProvUtil.changeToAscii(area);
        assertEquals("Hi there", area.getText());
    }

    @Test
    public void cbcDecryptUsesTheKeptIv() throws Throwable {
        JProvCrypto crypto = crypto("SunJCE");
        SecretKey key = crypto.generateKey("AES", 128);
        // Exactly one block with NoPadding; the second encryption replaces the kept IV, so
        // decrypting the first ciphertext with it gives wrong bytes until setIv restores firstIv.
        byte[] first = crypto.encrypt("AES", "CBC", "NoPadding", key, new byte[16]);
        byte[] firstIv = crypto.getIv();
        crypto.encrypt("AES", "CBC", "NoPadding", key, new byte[16]);
        assertFalse(Arrays.equals(new byte[16], crypto.decrypt("AES", "CBC", "NoPadding", key, first)));
        crypto.setIv(firstIv);
        assertArrayEquals(new byte[16], crypto.decrypt("AES", "CBC", "NoPadding", key, first));
    }

    @Test
    public void aliasesAreUniqueAcrossCategories() throws Throwable {
        JProvCrypto crypto = crypto("SUN");
        JProvKeyManager keyManager = keyManager("SunJCE");
        // The secret key takes "p_pri", which a pair stored as "p" would also need, so setKeyPair
        // fails and adds none of its three aliases.
        keyManager.setSecretKey("p_pri", crypto.generateKey("AES", new byte[16]));
        KeyPair pair = crypto.generateKeyPair("DSA", 1024);
        try {
            keyManager.setKeyPair("p", pair);
            fail("alias taken twice");
        }
        catch (GeneralSecurityException e) {
        }
        assertArrayEquals(new String[] {"p_pri"}, keyManager.getAliases());
        try {
            // setKey refuses a taken alias as well.
            keyManager.setKey("p_pri", pair.getPublic());
            fail("alias taken twice");
        }
        catch (GeneralSecurityException e) {
        }
    }

    @Test
    public void setKeyChoosesTheCategoryByKeyType() throws Throwable {
        JProvCrypto crypto = crypto("SUN");
        JProvKeyManager keyManager = keyManager("SunJCE");
        KeyPair pair = crypto.generateKeyPair("DSA", 1024);
        // setKey stores a secret, public or private key under the matching category, shown by the
        // is-checks below.
        keyManager.setKey("s", crypto.generateKey("AES", new byte[16]));
        keyManager.setKey("u", pair.getPublic());
        keyManager.setKey("r", pair.getPrivate());
        assertTrue(keyManager.isSecretKey("s"));
        assertTrue(keyManager.isPublicKey("u"));
        assertTrue(keyManager.isPrivateKey("r"));
    }

    @Test
    public void certificateLinksAreSetAndClearedAndDescribed() throws Throwable {
        JProvKeyManager keyManager = keyManager("SunJCE");
        KeyPair pair = keyManager.invokeKeyTool("kt", 1024);
        Certificate certificate = keyManager.getCertificate("kt_cer");
        // The four-argument form links the certificate to the pair and both halves; the exact
        // strings fix the info layout, including the right-aligned labels.
        keyManager.setKeyPair("p", pair, "c", certificate);
        assertEquals("c is a Certificate for a DSA Key Pair\n   Key Pair Alias: p\n Public Key Alias: p_pub\nPrivate Key Alias: p_pri\n",
            keyManager.getAliasInfo("c"));
        assertEquals("p is a DSA Key Pair\n Public Key Alias: p_pub\nPrivate Key Alias: p_pri\nCertificate Alias: c",
            keyManager.getAliasInfo("p"));
        assertTrue(keyManager.getAliasInfo("p_pri").startsWith("p_pri is a DSA Private Key\n   Key Pair Alias: p\n Public Key Alias: p_pub\nCertificate Alias: c\n"));
        // Deleting the certificate and the public half removes their lines from the pair's info.
        keyManager.deleteAlias("c");
        keyManager.deleteAlias("p_pub");
        assertEquals("p is a DSA Key Pair\nPrivate Key Alias: p_pri\n", keyManager.getAliasInfo("p"));
        // A certificate stored alone gets a derived public key alias, c2_pub, linked back to it.
        keyManager.setCertificate("c2", certificate);
        assertTrue(keyManager.getAliasInfo("c2_pub").contains("Certificate Alias: c2\n"));
        assertEquals("x does not occur in the Key Store...", keyManager.getAliasInfo("x"));
    }

    @Test
    public void keyStoreFilesKeepSecretKeysOnly() throws Throwable {
        String file = new File(folder.getRoot(), "keys.jceks").getPath();
        JProvKeyManager keyManager = keyManager("SunJCE");
        // Only the secret key survives a save and load; the pair and its halves are not kept.
        keyManager.setSecretKey("s", crypto("SunJCE").generateKey("AES", 128));
        keyManager.setKeyPair("p", crypto("SUN").generateKeyPair("DSA", 1024));
        keyManager.saveKeyStore(file);
        keyManager.loadKeyStore(file);
        assertArrayEquals(new String[] {"s"}, keyManager.getAliases());
        try {
            // A missing file throws IOException and leaves the key manager with no aliases.
            keyManager.loadKeyStore(file + ".missing");
            fail("missing file loaded");
        }
        catch (IOException e) {
        }
        assertEquals(0, keyManager.getAliases().length);
    }

    @Test
    public void hardwareStoreRebuildsPairsAndOthersRefuseWrapping() throws Throwable {
        JProvKeyManager keyManager = keyManager("SAFENET");
        keyManager.loadKeyStore(null);
        // A pair stored through one key manager on this provider is rebuilt by a second one that
        // loads the store, but with no certificate line in its info.
        keyManager.setKeyPair("sp", crypto("SUN").generateKeyPair("DSA", 1024));
        JProvKeyManager other = keyManager("SAFENET");
        other.loadKeyStore(null);
        assertEquals(keyManager.getPrivateKey("sp_pri"), other.getKeyPair("sp").getPrivate());
        assertEquals("sp is a DSA Key Pair\n Public Key Alias: sp_pub\nPrivate Key Alias: sp_pri\n", other.getAliasInfo("sp"));
        SecretKey key = crypto("SunJCE").generateKey("AES", 128);
        try {
            // Wrapping through a key manager on SunJCE must throw GeneralSecurityException.
            keyManager("SunJCE").wrapKey(key, "AES", key);
            fail("wrapped off SAFENET");
        }
        catch (GeneralSecurityException e) {
        }
    }
}
