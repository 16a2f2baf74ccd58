/*
 * Keeps an in-memory catalogue of secret keys, public keys, private keys, key pairs and
 * certificates, each in its own array of JProvAliasObject records that carry an alias, an
 * algorithm name, the object and alias links to related records. loadKeyStore fills the arrays
 * from a file-based KeyStore or, when the provider is named SAFENET, from a WrappingKeyStore, and
 * then pairs public and private keys by their "_pub"/"_pri" suffixes; saveKeyStore writes the
 * arrays to a new file-based store. The public set methods refuse an alias already used in any of
 * the five arrays, and the delete methods clear the links on the other side before removing a
 * record. On SAFENET add and delete also write each change to the WrappingKeyStore, so
 * loadKeyStore must run before those calls, because that store is only created there.
 */
package demo.jprov;

import au.com.safenet.crypto.WrappingKeyStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;

/**
 * One instance serves one provider, and the provider name decides in each method whether the
 * WrappingKeyStore or a file-based KeyStore is used.
 */
public class JProvKeyManager {

    /**
     * Each array is replaced rather than changed in size: add, addInitial and delete return a new
     * copy. Records therefore refer to each other by alias string, not by index.
     */
    private JProvAliasObject[] secretKeys;
    /**
     * Includes public keys taken from certificate entries on load, filed under the entry's alias
     * plus "_pub".
     */
    private JProvAliasObject[] publicKeys;
    private JProvAliasObject[] privateKeys;
    /**
     * Key pair records hold a KeyPair object; their publicKey and privateKey fields name the
     * matching entries in publicKeys and privateKeys.
     */
    private JProvAliasObject[] keyPairs;
    /**
     * Certificate records; their certificate field names an issuer certificate alias, as read by
     * getAliasInfo and cleared by deleteCertificate.
     */
    private JProvAliasObject[] certificates;

    /**
     * Its getName() result selects the branch in most methods; the strings "SAFENET", "SUN" and
     * "SunJCE" are compared exactly, case included.
     */
    private JProvProvider provider;

    /**
     * File-based store for providers other than SAFENET; created in loadKeyStore and created again
     * in saveKeyStore.
     */
    private KeyStore keyStore = null;
    /**
     * Only assigned by loadKeyStore on SAFENET; add, delete, wrapKey and unwrapKey use it on that
     * provider.
     */
    private WrappingKeyStore wrappingKeyStore = null;

    /**
     * Serves both as the store password and as the protection password of every entry; null after
     * logOut, or on SAFENET when an empty string was given.
     */
    private char[] password;


    /**
     * setPassword reads the provider, so the provider field must be assigned first; the arrays
     * start empty.
     */
    public JProvKeyManager(JProvProvider provider, String password) throws GeneralSecurityException, IOException {
        this.provider = provider;
        setPassword(password);
        clearKeyStore();

        // parse the embedded hex-encoded X.509 certificate
        final String certHex =
                "308203023082026F0204499602D2300906052B0E03021D0500303F310B3009060355040613024E4C31173015060355040A130E436F6E636F72642D457261636F6D311730150603550403130E42656E6E65206465205765676572301E170D3030303132343133313332315A170D3031303132343133313332315A303F310B3009060355040613024E4C31173015060355040A130E436F6E636F72642D457261636F6D311730150603550403130E42656E6E65206465205765676572308201B83082012C06072A8648CE3804013082011F02818100E6C6E3426C488D2215D88A221F36AB82D959FA12E83447F34E0A3DDFE24BAAB9027CE16829A2B590301D5C3C22217F215E8C8895F937435FE1A5AD65692DFD4E9B06A56D0A2C77518B74C65207D7A71899034ECA4B0453135AAFD448B822F39C6A900DAA571C9D743CA53ABA615DCD52AC9C4781CDD430A20DDF56A1CBA1018B021500E6CA28AEAA63F3FA5BC73F7A33A331D27312E4330281810098686C5BAB52A9D616D01581C02434EDB77520B3F560BA05BC9874A413C584481F0FDF6E537D4E6D0D037018527E8EE8F92482536FA4C716D9515590E63BA515A6FDF8D577CE7B224D70E4A7BF3BD487D57579C66A7A6126C967BB36C217E88A2AA70DEC7EFA04E8D4293C89357BCA3773C0B948695A267BC8C09EC9F6BCE8E8038185000281810087E725AFCDF0FE83F63A109B162C48508548D83A165219644EE09AA0A0B02F2411BCFE84A6322C7D4C1AD71A1C1029802017D01EE1ADC45D9B70967266530E9FC093214F0F5B453578437D353C0354B21E011098703D57C60375C590F645C4DDDCD514A6F344FC4483A2F4D815C7960AF3BB862F42C99AD274D47FCA00615724300906052B0E03021D05000381810050E101C48A29FB74010F30ED925F8F856E7AE147D70603A567852A601598024E267E6496C3ED86EE492D868B9FB690E74D6683215FF79DBC4280F14CF3F7F524D23EAB57E855BDDD9615BAE257DCB65FC67D82CE51C640582A6D446BB09F2F1447414D482A6B3F38230C5C6B85494D614D8683DE08454C117E171F52978715FA";
        // The hex text is turned into bytes and parsed as an X.509 certificate; the result is not
        // stored, so the only visible effect is that a parse failure throws out of the
        // constructor.
        InputStream cer = new ByteArrayInputStream(JProvUtil.hex2bytes(certHex));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        cf.generateCertificate(cer);
        cer.close();
    }


    /**
     * Only the in-memory arrays are emptied; keyStore, wrappingKeyStore and any entries held by
     * them are left as they are.
     */
    public void clearKeyStore() {
        secretKeys = new JProvAliasObject[0];
        publicKeys = new JProvAliasObject[0];
        privateKeys = new JProvAliasObject[0];
        keyPairs = new JProvAliasObject[0];
        certificates = new JProvAliasObject[0];
    }


    /**
     * Replaces the catalogue with the store's content; fileName is only read for providers other
     * than SAFENET.
     */
    public void loadKeyStore(String fileName) throws GeneralSecurityException, IOException {
        clearKeyStore();
        // On SAFENET the store is loaded with a null stream and the current password, so fileName
        // plays no part.
        if (provider.getName().equals("SAFENET")) {
            wrappingKeyStore = WrappingKeyStore.getInstance("CRYPTOKI", "SAFENET");
            wrappingKeyStore.load(null, password);
        }
        else {
            File file = new File(fileName);
            // The store type is the first KeyStore property the provider reports; the instance is
            // made before the file check, so an unknown type fails before a missing file does.
            keyStore = KeyStore.getInstance(provider.getProperties("KeyStore")[0], provider.getName());
            if (!file.exists()) {
                throw new IOException("Key Store File " + fileName + " Not Found...");
            }
            // The stream is closed in finally, so a wrong password or a corrupt file still
            // releases it.
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                keyStore.load(fileInputStream, password);
            }
            finally {
                fileInputStream.close();
            }
        }
        Enumeration<String> aliases;
        if (provider.getName().equals("SAFENET"))
            aliases = wrappingKeyStore.aliases();
        else
            aliases = keyStore.aliases();
        // Each entry must be a key or, for non-SAFENET providers, a certificate; anything else,
        // including a certificate entry on SAFENET, aborts with KeyStoreException and leaves the
        // arrays filled only up to that entry. A certificate entry adds just its public key: entry
        // "server" becomes public key "server_pub", and the certificate itself is not kept.
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            boolean isCertificate, isKeyEntry;
            if (provider.getName().equals("SAFENET")) {
                isCertificate = wrappingKeyStore.isCertificateEntry(alias);
                isKeyEntry = wrappingKeyStore.isKeyEntry(alias);
            }
            else {
                isCertificate = keyStore.isCertificateEntry(alias);
                isKeyEntry = keyStore.isKeyEntry(alias);
            }
            // On SAFENET setKeyInitial files the key by type without writing it back to the store
            // it came from; other providers go through setKey, which rejects an alias already
            // present and throws for a key that is neither secret, public nor private.
            if (isKeyEntry) {
                String providerName = provider.getName();
                if (providerName.equals("SAFENET")) {
                    setKeyInitial(alias, wrappingKeyStore.getKey(alias, password));
                }
                else
                    if (providerName.equals("SUN"))
                        setKey(alias, keyStore.getKey(alias, password));
                    else if (providerName.equals("SunJCE"))
                        setKey(alias, keyStore.getKey(alias, password));
                    else
                        setKey(alias, keyStore.getKey(alias, password));
            }
            else
                if (isCertificate && !provider.getName().equals("SAFENET"))
                    setKey(alias + "_pub", keyStore.getCertificate(alias).getPublicKey());
                else
                    throw new KeyStoreException(alias + " is Not a Key or Certificate...");
        }
        /// finally check if key pairs can be composed ...
        for (int i = 0; i < publicKeys.length; i++) {
            // A public key alias ending in "_pub" names a possible pair: for "sig_pub" the pair
            // alias is "sig" and the private key sought is "sig_pri". A key pair record is built
            // only when that private key exists.
            String alias = publicKeys[i].alias;
            String algorithm = publicKeys[i].algorithm;
            if (alias.endsWith("_pub")) {
                // lastIndexOf strips only the final suffix, so "a_pub_pub" gives the pair alias
                // "a_pub".
                String keyPairAlias = alias.substring(0, alias.lastIndexOf("_pub"));
                String privateKeyAlias = keyPairAlias + "_pri";
                if (isPrivateKey(privateKeyAlias)) {
                    PublicKey publicKey = (PublicKey) publicKeys[i].object;
                    PrivateKey privateKey = getPrivateKey(privateKeyAlias);
                    KeyPair keyPair = new KeyPair(publicKey, privateKey);
                    // addInitial is used because a KeyPair is not a Key and both halves already
                    // exist in the loaded store; the new record is the last of keyPairs, which the
                    // next line relies on.
                    keyPairs = addInitial(keyPairs, keyPairAlias, algorithm, keyPair);
                    int j = keyPairs.length - 1;
                    keyPairs[j].publicKey = alias;
                    keyPairs[j].privateKey = privateKeyAlias;
                    // Both key records are linked back to the pair and to each other, so
                    // deletePublicKey and deletePrivateKey can later clear these references.
                    j = getIndex(publicKeys, alias);
                    publicKeys[j].keyPair = keyPairAlias;
                    publicKeys[j].privateKey = privateKeyAlias;
                    j = getIndex(privateKeys, privateKeyAlias);
                    privateKeys[j].keyPair = keyPairAlias;
                    privateKeys[j].publicKey = alias;
                }
            }
        }
    }


    /**
     * Does nothing on SAFENET, where add and delete have already written each change to the
     * WrappingKeyStore.
     */
    public void saveKeyStore(String fileName) throws GeneralSecurityException, IOException {
        if (!provider.getName().equals("SAFENET")) {
            // A fresh empty store is made on each call, so the file holds exactly what the arrays
            // hold now, not what was loaded earlier.
            keyStore = KeyStore.getInstance(provider.getProperties("KeyStore")[0], provider.getName());
            keyStore.load(null, null);

            // Secret keys are written for every provider, with a null chain.
            for (int i = 0; i < secretKeys.length; i++)
                keyStore.setKeyEntry(secretKeys[i].alias, (Key) secretKeys[i].object, password, null);

            // A one-slot chain whose slot is null goes with every public and private key entry.
            Certificate[] chain = new Certificate[1];

            // For SUN and SunJCE only secret keys reach the file; public keys, private keys and
            // certificates are skipped. Key pair records are never written, and loadKeyStore
            // rebuilds them from the "_pub"/"_pri" names.
            if (!provider.getName().equals("SUN") && !provider.getName().equals("SunJCE")) {
                for (int i = 0; i < publicKeys.length; i++)
                    keyStore.setKeyEntry(publicKeys[i].alias, (PublicKey) publicKeys[i].object, password, chain);
            }

            for (int i = 0; i < privateKeys.length; i++) {
                String alias = privateKeys[i].alias;
                if (!provider.getName().equals("SUN") && !provider.getName().equals("SunJCE"))
                    keyStore.setKeyEntry(alias, (PrivateKey) privateKeys[i].object, password, chain);
            }

            // Certificates are saved as certificate entries, so on the next load certificate "c"
            // comes back as public key "c_pub" rather than as a certificate.
            if (!provider.getName().equals("SUN") && !provider.getName().equals("SunJCE")) {
                for (int i = 0; i < certificates.length; i++)
                    keyStore.setCertificateEntry(certificates[i].alias, (Certificate) certificates[i].object);
            }

            // FileOutputStream truncates an existing file; the stream is closed in finally even
            // when store fails.
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            try {
                keyStore.store(fileOutputStream, password);
            }
            finally {
                fileOutputStream.close();
            }
        }
    }


    /**
     * Only the password is dropped, and the arrays keep their keys. On SAFENET the wrapping store
     * is loaded again with a null password; the null check covers a logout before any load.
     */
    public void logOut() throws GeneralSecurityException, IOException {
        password = null;
        if (provider.getName().equals("SAFENET") && wrappingKeyStore != null)
            wrappingKeyStore.load(null, null);
    }


    /**
     * The provider must already be set. On SAFENET an empty string becomes a null password; other
     * providers keep the characters as given, so an empty string yields an empty array.
     */
    public void setPassword(String password) {

        if (provider.getName().equals("SAFENET")) {
            if ((password.length() == 0))
                this.password = null;
            else
                this.password = password.toCharArray();
        }
        else
            this.password = password.toCharArray();

    }


    /**
     * Runs keytool from the process PATH to make a DSA key pair of keySize bits in a temporary
     * store in the working directory, reads the pair back and returns it. Only the certificate
     * enters the catalogue, as keyPairAlias plus "_cer"; the returned keys are not added to the
     * arrays here.
     */
    public KeyPair invokeKeyTool(String keyPairAlias, int keySize) throws Exception {
    /// Note this requires that Sun Provider is used by Runtime !!!!

        String[] command = {
            "keytool",
            "-genkey",
            "-alias", "tempKey",
            "-keysize", Integer.toString(keySize),
            "-dname", "CN=Test_User,O=Example_Company_BV,C=NL",
            "-keypass", "temppassword",
            "-keystore", "temp.keystore",
            "-storepass", "",
            "-keyalg", "DSA"
        };
        // Index 13 is the -storepass value and index 9 the -keypass value, so both passwords
        // become "temppassword"; the store is read back below with that same value.
        command[13] = command[9];

        // Index 11 is the -keystore value; a file left from an earlier run is removed first so
        // keytool starts without an existing store.
        File tempFile = new File(command[11]);
        if (tempFile.exists() && !tempFile.delete())
            throw new IOException("Could not delete temporary file");

        // The array form passes each argument separately, so no shell splitting or quoting is
        // applied.
        Process proc = Runtime.getRuntime().exec(command);
        BufferedReader procReader = new BufferedReader(
            new InputStreamReader(proc.getInputStream(), StandardCharsets.US_ASCII)
        );

        // waitFor blocks until keytool exits; only on a non-zero exit code is its standard output
        // read, lines joined with "/", into the exception message.
        if (proc.waitFor() != 0) {
            String line;
            StringBuffer messageBuffer = new StringBuffer();
            line = procReader.readLine();
            while (line != null) {
                messageBuffer.append(line).append("/");
                line = procReader.readLine();
            }
            throw new Exception(messageBuffer.toString());
        }
        KeyPair keyPair = null;
        // The temporary store is read as JKS from the SUN provider whatever this manager's
        // provider is.
        KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");

        if (tempFile.exists()) {
            FileInputStream fileInputStream = new FileInputStream(tempFile);
            try {
                keyStore.load(fileInputStream, command[9].toCharArray());
            }
            finally {
                fileInputStream.close();
            }
            // Index 3 is the -alias value; the key and the certificate are fetched under it, and
            // the key is unlocked with the -keypass value.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(command[3], command[9].toCharArray());
            Certificate cert = keyStore.getCertificate(command[3]);
            PublicKey publicKey = cert.getPublicKey();
            keyPair = new KeyPair(publicKey, privateKey);

            // The certificate is added without the alias check the public setters make and without
            // links to any key record.
            setCertificateWithoutPublicKey(keyPairAlias + "_cer", cert);
            // The temporary store is removed after use; if that fails an IOException is thrown
            // even though the pair was made.
            if (!tempFile.delete())
                throw new IOException("Could not delete temporary keystore");
        }
        else
            throw new IOException("Temporary Key Store File " + command[11] + " Not Found...");
        return keyPair;
    }


    /**
     * Concatenates the five arrays in a fixed order and sorts the result in natural String order.
     * Each section starts at the running offset: with 2 secret keys and 3 public keys, public
     * aliases fill slots 2 to 4 and private keys start at slot 5.
     */
    public String[] getAliases() {
        String[] aliases = new String[secretKeys.length + publicKeys.length + privateKeys.length + keyPairs.length + certificates.length];
        int counter = 0;
        for (int i = 0; i < secretKeys.length; i++)
            aliases[i + counter] = secretKeys[i].alias;
        counter += secretKeys.length;
        for (int i = 0; i < publicKeys.length; i++)
            aliases[i + counter] = publicKeys[i].alias;
        counter += publicKeys.length;
        for (int i = 0; i < privateKeys.length; i++)
            aliases[i + counter] = privateKeys[i].alias;
        counter += privateKeys.length;
        for (int i = 0; i < keyPairs.length; i++)
            aliases[i + counter] = keyPairs[i].alias;
        counter += keyPairs.length;
        for (int i = 0; i < certificates.length; i++)
            aliases[i + counter] = certificates[i].alias;
        Arrays.sort(aliases);
        return aliases;
    }


    /**
     * Same pattern as getAliases but over secret, public and private keys only; key pairs and
     * certificates are left out.
     */
    public String[] getKeyAliases() {
        String[] keyAliases = new String[secretKeys.length + publicKeys.length + privateKeys.length];
        int counter = 0;
        for (int i = 0; i < secretKeys.length; i++)
            keyAliases[i + counter] = secretKeys[i].alias;
        counter += secretKeys.length;
        for (int i = 0; i < publicKeys.length; i++)
            keyAliases[i + counter] = publicKeys[i].alias;
        counter += publicKeys.length;
        for (int i = 0; i < privateKeys.length; i++)
            keyAliases[i + counter] = privateKeys[i].alias;
        Arrays.sort(keyAliases);
        return keyAliases;
    }


    /**
     * This and the getters after it copy one array's aliases into a new array and sort it; an
     * empty array gives an empty result.
     */
    public String[] getSecretKeyAliases() {
        String[] secretKeyAliases = new String[secretKeys.length];
        for (int i = 0; i < secretKeys.length; i++)
            secretKeyAliases[i] = secretKeys[i].alias;
        Arrays.sort(secretKeyAliases);
        return secretKeyAliases;
    }


    public String[] getPublicKeyAliases() {
        String[] publicKeyAliases = new String[publicKeys.length];
        for (int i = 0; i < publicKeys.length; i++)
            publicKeyAliases[i] = publicKeys[i].alias;
        Arrays.sort(publicKeyAliases);
        return publicKeyAliases;
    }


    public String[] getPrivateKeyAliases() {
        String[] privateKeyAliases = new String[privateKeys.length];
        for (int i = 0; i < privateKeys.length; i++)
            privateKeyAliases[i] = privateKeys[i].alias;
        Arrays.sort(privateKeyAliases);
        return privateKeyAliases;
    }


    public String[] getKeyPairAliases() {
        String[] keyPairAliases = new String[keyPairs.length];
        for (int i = 0; i < keyPairs.length; i++)
            keyPairAliases[i] = keyPairs[i].alias;
        Arrays.sort(keyPairAliases);
        return keyPairAliases;
    }


    public String[] getCertificateAliases() {
        String[] certificateAliases = new String[certificates.length];
        for (int i = 0; i < certificates.length; i++)
            certificateAliases[i] = certificates[i].alias;
        Arrays.sort(certificateAliases);
        return certificateAliases;
    }


    /**
     * Searches key pairs, public keys, private keys, secret keys and certificates in that order
     * and describes the first match, adding a line for each link field that is set.
     */
    public String getAliasInfo(String alias) {
        int i;
        String info = "";
        if ((i = getIndex(keyPairs, alias)) >= 0) {
            info = alias + " is a " + keyPairs[i].algorithm + " Key Pair\n";
            if (keyPairs[i].publicKey != null)
                info += " Public Key Alias: " + keyPairs[i].publicKey + "\n";
            if (keyPairs[i].privateKey != null)
                info += "Private Key Alias: " + keyPairs[i].privateKey + "\n";
            if (keyPairs[i].certificate != null)
                info += "Certificate Alias: " + keyPairs[i].certificate;
            return info;
        }
        else
            if ((i = getIndex(publicKeys, alias)) >= 0) {
                info = alias + " is a " + publicKeys[i].algorithm + " Public Key\n";
                if (publicKeys[i].keyPair != null)
                    info += "   Key Pair Alias: " + publicKeys[i].keyPair + "\n";
                if (publicKeys[i].privateKey != null)
                    info += "Private Key Alias: " + publicKeys[i].privateKey + "\n";
                if (publicKeys[i].certificate != null)
                    info += "Certificate Alias: " + publicKeys[i].certificate + "\n";
                PublicKey publicKey = getPublicKey(alias);
                // The public key's toString text is appended; a null key object prints as
                // "<empty>".
                return info + "Value:\n" + ((publicKey == null) ? "<empty>" : publicKey.toString());
            }
            else
                if ((i = getIndex(privateKeys, alias)) >= 0) {
                    info = alias + " is a " + privateKeys[i].algorithm + " Private Key\n";
                    if (privateKeys[i].keyPair != null)
                        info += "   Key Pair Alias: " + privateKeys[i].keyPair + "\n";
                    if (privateKeys[i].publicKey != null)
                        info += " Public Key Alias: " + privateKeys[i].publicKey + "\n";
                    if (privateKeys[i].certificate != null)
                        info += "Certificate Alias: " + privateKeys[i].certificate + "\n";
                    return info + "Value:\n" + getPrivateKey(alias).toString();
                }
                else
                    if ((i = getIndex(secretKeys, alias)) >= 0) {
                        info = alias + " is a " + secretKeys[i].algorithm + " Secret Key\n";
                        info += "Value:\n";
                        // On SAFENET the key bytes are not shown; otherwise the encoded key is
                        // shown in hex, and an absent key is shown as the hex of zero bytes.
                        if (provider.getName().equals("SAFENET"))
                            info += "hardware protected key";
                        else {
                            SecretKey secretKey = getSecretKey(alias);
                            info += JProvUtil.bytes2hex((secretKey == null) ? new byte[0] : secretKey.getEncoded());
                        }
                        return info;
                    }
                    else
                        if ((i = getIndex(certificates, alias)) >= 0) {
                            info = alias + " is a Certificate for a " + certificates[i].algorithm + " Key Pair\n";
                            if (certificates[i].keyPair != null)
                                info += "   Key Pair Alias: " + certificates[i].keyPair + "\n";
                            if (certificates[i].publicKey != null)
                                info += " Public Key Alias: " + certificates[i].publicKey + "\n";
                            if (certificates[i].privateKey != null)
                                info += "Private Key Alias: " + certificates[i].privateKey + "\n";
                            // For a certificate the certificate link names its issuer certificate,
                            // not the certificate itself.
                            if (certificates[i].certificate != null)
                                info += "Issuer Certificate Alias: " + certificates[i].certificate;
                            return info;
                        }
                        else
                            return alias + " does not occur in the Key Store...";
    }


    /**
     * Looks in secret, then public, then private keys and returns the first hit or null; key pairs
     * and certificates are not searched.
     */
    public Key getKey(String alias) {
        Key key = getSecretKey(alias);
        if (key == null) {
            key = getPublicKey(alias);
            if (key == null) {
                key = getPrivateKey(alias);
            }
        }
        return key;
    }


    /**
     * Returns the object of the first record with an equal alias, or null when none matches; alias
     * must not be null, since equals is called on it.
     */
    public SecretKey getSecretKey(String alias) {
        SecretKey key = null;
        for (int i = 0; i < secretKeys.length; i++) {
            if (alias.equals(secretKeys[i].alias)) {
                key = (SecretKey) secretKeys[i].object;
                break;
            }
        }
        return key;
    }


    public PublicKey getPublicKey(String alias) {
        PublicKey key = null;
        for (int i = 0; i < publicKeys.length; i++) {
            if (alias.equals(publicKeys[i].alias)) {
                key = (PublicKey) publicKeys[i].object;
                break;
            }
        }
        return key;
    }


    public PrivateKey getPrivateKey(String alias) {
        PrivateKey key = null;
        for (int i = 0; i < privateKeys.length; i++) {
            if (alias.equals(privateKeys[i].alias)) {
                key = (PrivateKey) privateKeys[i].object;
                break;
            }
        }
        return key;
    }


    /**
     * The stored object is the KeyPair given to setKeyPair or the one composed by loadKeyStore.
     */
    public KeyPair getKeyPair(String alias) {
        KeyPair keyPair = null;
        for (int i = 0; i < keyPairs.length; i++) {
            if (alias.equals(keyPairs[i].alias)) {
                keyPair = (KeyPair) keyPairs[i].object;
                break;
            }
        }
        return keyPair;
    }


    /**
     * Uses the same search order as getAliasInfo and returns "unknown" when the alias is found
     * nowhere. For key pairs and certificates the stored algorithm is that of the public key.
     */
    public String getAlgorithm(String alias) {
        int i;
        if ((i = getIndex(keyPairs, alias)) >= 0) {
            return keyPairs[i].algorithm;
        }
        else
            if ((i = getIndex(publicKeys, alias)) >= 0) {
                return publicKeys[i].algorithm;
            }
            else
                if ((i = getIndex(privateKeys, alias)) >= 0) {
                    return privateKeys[i].algorithm;
                }
                else
                    if ((i = getIndex(secretKeys, alias)) >= 0) {
                        return secretKeys[i].algorithm;
                    }
                    else
                        if ((i = getIndex(certificates, alias)) >= 0) {
                            return certificates[i].algorithm;
                        }
                        else
                            return "unknown";
    }


    /**
     * For a key pair or a certificate the public key supplies the parameters. Only DH,
     * DiffieHellman and DSA give a spec; any other algorithm, including "unknown" for a missing
     * alias, returns null.
     */
    public AlgorithmParameterSpec getSpecFrom(String alias) {
        AlgorithmParameterSpec spec = null;
        DSAParams dsaParams = null;
        Key key = null;
        // A key pair or a certificate has no Key of its own, so its public key is used; any other
        // alias goes through getKey.
        if (isKeyPair(alias))
            key = getKeyPair(alias).getPublic();
        else if (isCertificate(alias))
            key = getCertificate(alias).getPublicKey();
        else
            key = getKey(alias);
        String algorithm = getAlgorithm(alias);
        if (algorithm.equals("DH") || algorithm.equals("DiffieHellman"))
            spec = ((DHKey) key).getParams();
        if (algorithm.equals("DSA")) {
            dsaParams = ((DSAKey) key).getParams();
            // DSA parameters come as DSAParams, so a DSAParameterSpec is built from P, Q and G.
            spec = new DSAParameterSpec(dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
        }
        return spec;
    }


    /**
     * Public keys taken from certificate entries on load are not found here, because only their
     * key was kept.
     */
    public Certificate getCertificate(String alias) {
        Certificate certificate = null;
        for (int i = 0; i < certificates.length; i++) {
            if (alias.equals(certificates[i].alias)) {
                certificate = (Certificate) certificates[i].object;
                break;
            }
        }
        return certificate;
    }


    // Setting Keys

    private void setKeyInitial(String alias, Key key) throws GeneralSecurityException {
        // Used while loading from the SAFENET store: the key is filed by type with addInitial so
        // it is not written back. A null key, or one of none of the three types, is skipped
        // without error.
        if (key == null)
            return;
        if (key instanceof SecretKey) {
            secretKeys = addInitial(secretKeys, alias, key.getAlgorithm(), key);
        }
        else
            if (key instanceof PublicKey) {
                publicKeys = addInitial(publicKeys, alias, key.getAlgorithm(), key);
            }
            else
                if (key instanceof PrivateKey) {
                    privateKeys = addInitial(privateKeys, alias, key.getAlgorithm(), key);
                }
    }


    /**
     * Picks the setter by trying casts in the order SecretKey, PublicKey, PrivateKey; only a
     * ClassCastException moves on to the next, so a duplicate-alias GeneralSecurityException from
     * a setter propagates at once.
     */
    public void setKey(String alias, Key key) throws GeneralSecurityException {
        try {
            setSecretKey(alias, (SecretKey) key);
        }
        catch (ClassCastException e1) {
            try {
                setPublicKey(alias, (PublicKey) key);
            }
            catch (ClassCastException e2) {
                try {
                    setPrivateKey(alias, (PrivateKey) key);
                }
                catch (ClassCastException e3) {
                    throw new KeyStoreException("Cannot Set Key - Wrong Key Type...");
                }
            }
        }
    }


    /**
     * The alias must be unused in all five arrays; add appends the record and, on SAFENET, also
     * stores the key in the WrappingKeyStore.
     */
    public void setSecretKey(String alias, SecretKey secretKey) throws GeneralSecurityException {
        if (isAlias(alias))
            throw new GeneralSecurityException("Alias " + alias + " already exists in KeyStore");
        secretKeys = add(secretKeys, alias, secretKey.getAlgorithm(), secretKey);
    }


    public void setPublicKey(String alias, PublicKey publicKey) throws GeneralSecurityException {
        if (isAlias(alias))
            throw new GeneralSecurityException("Alias " + alias + " already exists in KeyStore");
        publicKeys = add(publicKeys, alias, publicKey.getAlgorithm(), publicKey);
    }


    public void setPrivateKey(String alias, PrivateKey privateKey) throws GeneralSecurityException {
        if (isAlias(alias))
            throw new GeneralSecurityException("Alias " + alias + " already exists in KeyStore");
        privateKeys = add(privateKeys, alias, privateKey.getAlgorithm(), privateKey);
    }


    /**
     * Creates three records: the pair under keyPairAlias, the public key under keyPairAlias plus
     * "_pub" and the private key under keyPairAlias plus "_pri"; for "k" these are "k", "k_pub"
     * and "k_pri". All three aliases are checked before anything is added.
     */
    public void setKeyPair(String keyPairAlias, KeyPair keyPair) throws GeneralSecurityException {
        if (isAlias(keyPairAlias))
            throw new GeneralSecurityException("Alias " + keyPairAlias + " already exists in KeyStore");
        if (isAlias(keyPairAlias + "_pub"))
            throw new GeneralSecurityException("Alias " + keyPairAlias + "_pub already exists in KeyStore");
        if (isAlias(keyPairAlias + "_pri"))
            throw new GeneralSecurityException("Alias " + keyPairAlias + "_pri already exists in KeyStore");
        // On SAFENET the KeyPair record goes through addInitial, since add would cast it to Key
        // for the WrappingKeyStore; the two halves are written there by setPublicKey and
        // setPrivateKey.
        if (provider.getName().equals("SAFENET"))
            keyPairs = addInitial(keyPairs, keyPairAlias, keyPair.getPublic().getAlgorithm(), keyPair);
        else
            keyPairs = add(keyPairs, keyPairAlias, keyPair.getPublic().getAlgorithm(), keyPair);
        setPublicKey(keyPairAlias + "_pub", keyPair.getPublic());
        setPrivateKey(keyPairAlias + "_pri", keyPair.getPrivate());
        int i;
        // Each add appends, so the records just created are the last of their arrays, and the
        // links are set at those positions.
        i = keyPairs.length - 1;
        keyPairs[i].publicKey = keyPairAlias + "_pub";
        keyPairs[i].privateKey = keyPairAlias + "_pri";
        i = publicKeys.length - 1;
        publicKeys[i].keyPair = keyPairAlias;
        publicKeys[i].privateKey = keyPairAlias + "_pri";
        i = privateKeys.length - 1;
        privateKeys[i].keyPair = keyPairAlias;
        privateKeys[i].publicKey = keyPairAlias + "_pub";
    }


    /**
     * Stores the two halves under caller-chosen aliases and links them only to each other; no key
     * pair record is created, so isKeyPair is false for both aliases.
     */
    public void setKeyPair(String publicKeyAlias, String privateKeyAlias, KeyPair keyPair) throws GeneralSecurityException {
        if (isAlias(publicKeyAlias))
            throw new GeneralSecurityException("Alias " + publicKeyAlias + " already exists in KeyStore");
        if (isAlias(privateKeyAlias))
            throw new GeneralSecurityException("Alias " + privateKeyAlias + " already exists in KeyStore");
        setPublicKey(publicKeyAlias, keyPair.getPublic());
        setPrivateKey(privateKeyAlias, keyPair.getPrivate());
        int i;
        i = publicKeys.length - 1;
        publicKeys[i].privateKey = privateKeyAlias;
        i = privateKeys.length - 1;
        privateKeys[i].publicKey = publicKeyAlias;
    }


    private void setCertificateWithoutPublicKey(String certificateAlias, Certificate certificate) throws GeneralSecurityException {
        // No alias check here; callers check first. The certificate's algorithm is taken from its
        // public key. A certificate is not a Key, so on SAFENET it goes through addInitial to
        // avoid the hardware write in add.
        certificates = addInitial(certificates, certificateAlias, certificate.getPublicKey().getAlgorithm(), certificate);
    }


    /**
     * The public key is filed under certificateAlias plus "_pub": certificate "ca" yields public
     * key "ca_pub" and certificate "ca", linked to each other.
     */
    public void setCertificate(String certificateAlias, Certificate certificate) throws GeneralSecurityException {
        if (isAlias(certificateAlias))
            throw new GeneralSecurityException("Alias " + certificateAlias + " already exists in KeyStore");
        setPublicKey(certificateAlias + "_pub", certificate.getPublicKey(), certificateAlias, certificate);
    }


    /**
     * Both aliases are checked before either record is made, so a clash of either leaves the
     * arrays unchanged; the two new records are then the last of their arrays and are linked both
     * ways.
     */
    public void setPublicKey(String publicKeyAlias, PublicKey publicKey, String certificateAlias, Certificate certificate) throws GeneralSecurityException {
        if (isAlias(publicKeyAlias))
            throw new GeneralSecurityException("Alias " + publicKeyAlias + " already exists in KeyStore");
        if (isAlias(certificateAlias))
            throw new GeneralSecurityException("Alias " + certificateAlias + " already exists in KeyStore");
        setPublicKey(publicKeyAlias, publicKey);
        setCertificateWithoutPublicKey(certificateAlias, certificate);
        int i;
        i = publicKeys.length - 1;
        publicKeys[i].certificate = certificateAlias;
        i = certificates.length - 1;
        certificates[i].publicKey = publicKeyAlias;
    }


    /**
     * Mirrors the public key variant for a private key; the certificate's algorithm still comes
     * from the certificate's public key.
     */
    public void setPrivateKey(String privateKeyAlias, PrivateKey privateKey, String certificateAlias, Certificate certificate) throws GeneralSecurityException {
        if (isAlias(privateKeyAlias))
            throw new GeneralSecurityException("Alias " + privateKeyAlias + " already exists in KeyStore");
        if (isAlias(certificateAlias))
            throw new GeneralSecurityException("Alias " + certificateAlias + " already exists in KeyStore");
        setPrivateKey(privateKeyAlias, privateKey);
        setCertificateWithoutPublicKey(certificateAlias, certificate);
        int i;
        i = privateKeys.length - 1;
        privateKeys[i].certificate = certificateAlias;
        i = certificates.length - 1;
        certificates[i].privateKey = privateKeyAlias;
    }


    /**
     * Only keyPairAlias and certificateAlias are checked here; the "_pub" and "_pri" aliases are
     * checked inside setKeyPair before it adds anything. The certificate is then linked to all
     * three records, and they to it.
     */
    public void setKeyPair(String keyPairAlias, KeyPair keyPair, String certificateAlias, Certificate certificate) throws GeneralSecurityException {

        if (isAlias(keyPairAlias))
            throw new GeneralSecurityException("Alias " + keyPairAlias + " already exists in KeyStore");
        if (isAlias(certificateAlias))
            throw new GeneralSecurityException("Alias " + certificateAlias + " already exists in KeyStore");
        setKeyPair(keyPairAlias, keyPair);
        setCertificateWithoutPublicKey(certificateAlias, certificate);
        int i;
        i = keyPairs.length - 1;
        keyPairs[i].certificate = certificateAlias;
        i = publicKeys.length - 1;
        publicKeys[i].certificate = certificateAlias;
        i = privateKeys.length - 1;
        privateKeys[i].certificate = certificateAlias;
        i = certificates.length - 1;
        certificates[i].keyPair = keyPairAlias;
        certificates[i].publicKey = keyPairAlias + "_pub";
        certificates[i].privateKey = keyPairAlias + "_pri";
    }


    // Predicates


    public boolean isAlias(String alias) {
        // True when the alias is used in any of the five arrays; each check is a linear scan, so
        // the cost grows with the total number of entries.
        return (isSecretKey(alias) || isPublicKey(alias) || isPrivateKey(alias) || isKeyPair(alias) || isCertificate(alias));
    }


    public boolean isKey(String alias) {
        // Key pairs and certificates do not count as keys here.
        return (isSecretKey(alias) || isPublicKey(alias) || isPrivateKey(alias));
    }


    public boolean isSecretKey(String alias) {
        return getIndex(secretKeys, alias) >= 0;
    }


    public boolean isPublicKey(String alias) {
        return getIndex(publicKeys, alias) >= 0;
    }


    public boolean isPrivateKey(String alias) {
        return getIndex(privateKeys, alias) >= 0;
    }


    public boolean isKeyPair(String alias) {
        return getIndex(keyPairs, alias) >= 0;
    }


    public boolean isCertificate(String alias) {
        return getIndex(certificates, alias) >= 0;
    }


    /**
     * Returns the first index whose alias equals the argument, or -1; alias must not be null,
     * since equals is called on it.
     */
    private int getIndex(JProvAliasObject[] aliasObject, String alias) {
        for (int i = 0; i < aliasObject.length; i++)
            if (alias.equals(aliasObject[i].alias))
                return i;
        return -1;
    }


    // Deleting aliases

    public void deleteAlias(String alias) throws GeneralSecurityException {
        // Each delete does nothing when the alias is absent from its array, so an alias present in
        // several arrays is removed from all of them.
        deleteSecretKey(alias);
        deletePublicKey(alias);
        deletePrivateKey(alias);
        deleteKeyPair(alias);
        deleteCertificate(alias);
    }


    /**
     * A secret key has no link fields, so it is removed without touching other records.
     */
    public void deleteSecretKey(String alias) throws GeneralSecurityException {
        int i = getIndex(secretKeys, alias);
        if (i >= 0)
            secretKeys = delete(secretKeys, i);
    }


    /**
     * Before removal each linked record has its reference to this alias cleared, so no record
     * keeps naming the deleted alias; the linked records themselves stay.
     */
    public void deletePublicKey(String alias) throws GeneralSecurityException {
        int i = getIndex(publicKeys, alias);
        if (i >= 0) {
            if (publicKeys[i].privateKey != null) {
                int k = getIndex(privateKeys, publicKeys[i].privateKey); // should be >= 0
                privateKeys[k].publicKey = null;
            }
            if (publicKeys[i].keyPair != null) {
                int k = getIndex(keyPairs, publicKeys[i].keyPair); // should be >= 0
                keyPairs[k].publicKey = null;
            }
            if (publicKeys[i].certificate != null) {
                int k = getIndex(certificates, publicKeys[i].certificate); // should be >= 0
                certificates[k].publicKey = null;
            }
            publicKeys = delete(publicKeys, i);
        }
    }


    /**
     * Clears references the same way as deletePublicKey, from the private key's side.
     */
    public void deletePrivateKey(String alias) throws GeneralSecurityException {
        int i = getIndex(privateKeys, alias);
        if (i >= 0) {
            if (privateKeys[i].publicKey != null) {
                int k = getIndex(publicKeys, privateKeys[i].publicKey);
                publicKeys[k].privateKey = null;
            }
            if (privateKeys[i].keyPair != null) {
                int k = getIndex(keyPairs, privateKeys[i].keyPair);
                keyPairs[k].privateKey = null;
            }
            if (privateKeys[i].certificate != null) {
                int k = getIndex(certificates, privateKeys[i].certificate);
                certificates[k].privateKey = null;
            }
            privateKeys = delete(privateKeys, i);
        }
    }


    /**
     * Deleting a pair removes only the pair record; its public key, private key and certificate
     * remain and lose only their keyPair link.
     */
    public void deleteKeyPair(String alias) throws GeneralSecurityException {
        int i = getIndex(keyPairs, alias);
        if (i >= 0) {
            if (keyPairs[i].publicKey != null) {
                int k = getIndex(publicKeys, keyPairs[i].publicKey);
                publicKeys[k].keyPair = null;
            }
            if (keyPairs[i].privateKey != null) {
                int k = getIndex(privateKeys, keyPairs[i].privateKey);
                privateKeys[k].keyPair = null;
            }
            if (keyPairs[i].certificate != null) {
                int k = getIndex(certificates, keyPairs[i].certificate);
                certificates[k].keyPair = null;
            }
            keyPairs = delete(keyPairs, i);
        }
    }


    /**
     * Besides the key links, the certificate named in this record's certificate field has its own
     * certificate link cleared.
     */
    public void deleteCertificate(String alias) throws GeneralSecurityException {
        int i = getIndex(certificates, alias);
        if (i >= 0) {
            if (certificates[i].publicKey != null) {
                int k = getIndex(publicKeys, certificates[i].publicKey);
                publicKeys[k].certificate = null;
            }
            if (certificates[i].privateKey != null) {
                int k = getIndex(privateKeys, certificates[i].privateKey);
                privateKeys[k].certificate = null;
            }
            if (certificates[i].keyPair != null) {
                int k = getIndex(keyPairs, certificates[i].keyPair);
                keyPairs[k].certificate = null;
            }
            if (certificates[i].certificate != null) {
                int k = getIndex(certificates, certificates[i].certificate);
                certificates[k].certificate = null;
            }
            certificates = delete(certificates, i);
        }
    }


    // add & delete methods

    private JProvAliasObject[] add(JProvAliasObject[] jProvAliasObject, String alias, String algorithm, Object object) throws GeneralSecurityException {

        // Builds a copy one longer with the new record last; the caller assigns the result to the
        // field, so if the SAFENET write below throws, the field keeps its old array.
        JProvAliasObject[] aliasObjects = new JProvAliasObject[jProvAliasObject.length + 1];
        for (int i = 0; i < jProvAliasObject.length; i++)
            aliasObjects[i] = jProvAliasObject[i];
        aliasObjects[jProvAliasObject.length] = new JProvAliasObject(alias, algorithm, object);
        // On SAFENET the object must be a Key; it is stored under the same alias and password with
        // a one-slot null chain.
        if (provider.getName().equals("SAFENET"))
            wrappingKeyStore.setKeyEntry(alias, (Key) object, password, new Certificate[1]);
        return aliasObjects;
    }


    private JProvAliasObject[] addInitial(JProvAliasObject[] jProvAliasObject, String alias, String algorithm, Object object) throws GeneralSecurityException {
        // like add, but without storing the entry in the hardware key store
        JProvAliasObject[] aliasObjects = new JProvAliasObject[jProvAliasObject.length + 1];
        for (int i = 0; i < jProvAliasObject.length; i++)
            aliasObjects[i] = jProvAliasObject[i];
        aliasObjects[jProvAliasObject.length] = new JProvAliasObject(alias, algorithm, object);
        return aliasObjects;
    }


    /**
     * Requires 0 <= i < length. Copies every record except index i, so for length 3 and i = 1 the
     * result holds the old records 0 and 2.
     */
    private JProvAliasObject[] delete(JProvAliasObject[] jProvAliasObjects, int i) throws GeneralSecurityException {
        JProvAliasObject[] aliasObjects = new JProvAliasObject[jProvAliasObjects.length - 1];
        int j;
        for (j = 0; j < i; j++)
            aliasObjects[j] = jProvAliasObjects[j];
        // On SAFENET the entry is removed under the record's alias; if that throws, the caller's
        // field still holds the old array.
        if (provider.getName().equals("SAFENET"))
            wrappingKeyStore.deleteEntry(jProvAliasObjects[i].alias);
        for (j = i + 1; j < jProvAliasObjects.length; j++)
            aliasObjects[j - 1] = jProvAliasObjects[j];
        return aliasObjects;
    }


    /**
     * Wrapping is handed to the WrappingKeyStore; every other provider gets a
     * GeneralSecurityException.
     */
    public byte[] wrapKey(Key aliasKey, String wrappingAlgorithm, Key wrappingKey) throws GeneralSecurityException, IOException {

        if (provider.getName().equals("SAFENET"))
            return wrappingKeyStore.wrapKey(aliasKey, wrappingAlgorithm, wrappingKey);
        else
            throw new GeneralSecurityException("Wrapping not implemented for this Provider...");
    }


    /**
     * The unwrapped key is returned but not added to the in-memory arrays here.
     */
    public Key unwrapKey(Key unwrappingKey, String wrappedKeyAlgorithm, byte[] wrappedKey, String aliasName) throws GeneralSecurityException, IOException {
        if (provider.getName().equals("SAFENET"))
            return wrappingKeyStore.unwrapKey(unwrappingKey, wrappedKeyAlgorithm, wrappedKey, aliasName);
        else
            throw new GeneralSecurityException("Wrapping not implemented for this Provider...");
    }

}
