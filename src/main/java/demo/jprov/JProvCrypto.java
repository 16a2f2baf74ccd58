/*
 * Wraps the JCA engine classes for key generation, key agreement, symmetric, asymmetric and
 * password-based encryption, signing, digests and MACs. The key, cipher, signature, digest, MAC
 * and agreement lookups all pass the provider name from JProvProvider, and all generated keys and
 * IVs draw on one SecureRandom set up in the constructor. Two kinds of state carry over between
 * calls: the iv field, written by the symmetric encrypt and read by the symmetric decrypt, and the
 * default DH and DSA parameter specs that getDefaultSpec returns and setDefaultSpec replaces. A
 * symmetric decrypt must therefore run before any later encrypt replaces iv, unless setIv restores
 * it.
 */
package demo.jprov;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides a range of useful crypto functions.
 * Most require a JProvProvider instance.
 */
public class JProvCrypto {
    private JProvProvider provider;
    private SecureRandom randomizer;
    private byte[] iv = new byte[0];
    private DHParameterSpec dhPar = null;
    private DSAParameterSpec dsaPar = null;
    /**
     * These BigInteger fields are read only while building dhPar and dsaPar; setDefaultSpec later
     * replaces the specs but leaves these values as they are.
     */
    private BigInteger dhPrime;
    private BigInteger dhGenerator;
    private BigInteger dsaPrime;
    private BigInteger dsaGenerator;
    private BigInteger dsaSubprime;

    public JProvCrypto(JProvProvider p) throws Throwable {
        provider=p;
        // The provider's own SecureRandom algorithm is used only when it lists exactly one; with
        // none or several the platform default is used. The lookup is by algorithm name alone, so
        // it can resolve to any registered provider offering that name.
        String[] algs = provider.getProperties("SecureRandom");
        if (algs.length == 1)
            randomizer=SecureRandom.getInstance(algs[0]);
        else
            randomizer=new SecureRandom();
        // Draws and discards one value, which makes the generator seed itself during construction.
        randomizer.nextInt();

        // Fixed 2048-bit DH group (RFC 3526 group 14) in base 16 with generator 2, returned by
        // getDefaultSpec.
        dhPrime=new BigInteger("ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a08798e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece45b3dc2007cb8a163bf0598da48361c55d39a69163fa8fd24cf5f83655d23dca3ad961c62f356208552bb9ed529077096966d670c354e4abc9804f1746c08ca18217c32905e462e36ce3be39e772c180e86039b2783a2ec07a28fb5c55df06f4c52c9de2bcbf6955817183995497cea956ae515d2261898fa051015728e5a8aacaa68ffffffffffffffff",16);
        dhGenerator=BigInteger.TWO;
        dhPar = new DHParameterSpec(dhPrime, dhGenerator);

        // Fixed DSA p (2048 bits), q (224 bits) and g in base 16, returned by getDefaultSpec for "DSA".
        dsaPrime=new BigInteger("8f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667",16);
        dsaSubprime=new BigInteger("baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d",16);
        dsaGenerator=new BigInteger("16a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde",16);
        dsaPar=new DSAParameterSpec(dsaPrime, dsaSubprime, dsaGenerator);

    }

    /**
     * iv is shared state. An encrypt in a mode with an IV overwrites it and a decrypt in any mode
     * but ECB reads it, so such a ciphertext only decrypts while the iv from its own encryption
     * is still set. It starts as an empty array.
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * Stores the array reference as given; the next non-ECB decrypt uses it, and any encrypt whose
     * cipher reports an IV replaces it.
     */
    public void setIv(byte[] n) {
        iv=n;
    }

/*
 * returns an array of n random bytes
 */
    public byte[] getRandomBytes(int n) {
        // n of 0 gives an empty array; a negative n throws NegativeArraySizeException.
        byte[] bytes = new byte[n];
        randomizer.nextBytes(bytes);
        return bytes;
    }

    public SecretKey generateKey(String alg, int n) throws GeneralSecurityException {
            // n is the key size in bits, e.g. 128 for AES; a size the generator does not support
            // makes init throw.
            KeyGenerator kgen = KeyGenerator.getInstance(alg, provider.getName());
            kgen.init(n,randomizer);
            return kgen.generateKey();
    }

    // Create a secret key using a raw byte encoding
    public SecretKey generateKey(String alg, byte[] b) throws GeneralSecurityException {
        // No provider or length check happens here; the bytes are wrapped as they are, so a wrong
        // length shows up only when a cipher or Mac is initialised with the key.
        return new SecretKeySpec(b, alg);
    }

    public KeyPair generateKeyPair(String alg, int n) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, provider.getName());
        // n is the key size in bits, and the provider picks any domain parameters itself, so two
        // DH pairs made here need not share a group.
        kpg.initialize(n, randomizer);
        return kpg.generateKeyPair();
    }

    public KeyPair generateKeyPair(String alg, AlgorithmParameterSpec spec) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, provider.getName());
        // Passing getDefaultSpec("DH") for both parties gives keys in the same group, which
        // keyAgree needs.
        kpg.initialize(spec, randomizer);
        return kpg.generateKeyPair();
    }

    public KeyPair createKeyPair(String alg, KeySpec pub, KeySpec priv) throws GeneralSecurityException {
        // pub and priv are converted independently, so nothing checks that the two keys belong
        // together.
        KeyFactory kf = KeyFactory.getInstance(alg, provider.getName());
        PublicKey publicKey = kf.generatePublic(pub);
        PrivateKey privateKey = kf.generatePrivate(priv);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * "DH" and "DiffieHellman" both select the DH spec: the fixed group until setDefaultSpec
     * replaces it. Any name other than those and "DSA" returns null.
     */
    public AlgorithmParameterSpec getDefaultSpec(String algorithm) {
        if(algorithm.equals("DH") || algorithm.equals("DiffieHellman")) {
            return dhPar;
        }
        if(algorithm.equals("DSA"))
            return dsaPar;
        else
            return null;
    }

    public void setDefaultSpec(String algorithm, AlgorithmParameterSpec spec) throws GeneralSecurityException {
        // The cast throws ClassCastException if spec is of the other kind; names other than DH,
        // DiffieHellman and DSA are ignored without error, and a null spec makes getDefaultSpec
        // return null afterwards.
        if(algorithm.equals("DH") || algorithm.equals("DiffieHellman"))
            dhPar = (DHParameterSpec)spec;
        else if(algorithm.equals("DSA"))
            dsaPar = (DSAParameterSpec)spec;
    }

    public AlgorithmParameterSpec generateSpec(String alg, int n) throws GeneralSecurityException {
        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance(alg, provider.getName());
        apg.init(n , randomizer);
        AlgorithmParameters ap = apg.generateParameters();
        AlgorithmParameterSpec aps = null;
        // Parameters are generated for any alg, but only DH, DiffieHellman and DSA are turned into
        // a spec; every other name returns null.
        if(alg.equals("DH") || alg.equals("DiffieHellman"))
            aps =  ap.getParameterSpec(DHParameterSpec.class);
        else if(alg.equals("DSA"))
            aps = ap.getParameterSpec(DSAParameterSpec.class);
        return aps;
    }

    public byte[] keyAgree(String alg, PublicKey pubKey, PrivateKey priKey) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance(alg, provider.getName());
        // Two-party agreement: a single doPhase marked as the last phase, given the other side's
        // public key, completes it, and both keys must use the same domain parameters.
        ka.init(priKey);
        ka.doPhase(pubKey, true);
        return ka.generateSecret();
    }

    public SecretKey keyAgree(String agreementAlg, String alg, PublicKey pubKey, PrivateKey priKey) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance(agreementAlg, provider.getName());
        ka.init(priKey);
        ka.doPhase(pubKey, true);
        // Derives a SecretKey of algorithm alg, e.g. "AES", from the shared secret instead of
        // returning the raw bytes.
        return ka.generateSecret(alg);
    }

    public byte[] encrypt(String alg, String mode, String padding, SecretKey key, byte[] plaintext) throws GeneralSecurityException {
        // The parts are joined with slashes, so "AES", "CBC", "PKCS5Padding" gives
        // "AES/CBC/PKCS5Padding".
        Cipher cipher= Cipher.getInstance(alg+"/"+mode+"/"+padding, provider.getName());
        if(mode.equals("CBC")) {
            // Only CBC gets an IV made here, one block long, e.g. 16 bytes for AES; the test is
            // case-sensitive, so "cbc" takes the branch without parameters.
            byte[] freshIv = new byte[cipher.getBlockSize()];
            randomizer.nextBytes(freshIv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(freshIv), randomizer);
        }
        else
            cipher.init(Cipher.ENCRYPT_MODE, key, randomizer);
        // Stores the IV the cipher reports, if it uses one, so the next decrypt uses it.
        byte[] cipherIv = cipher.getIV();
        // In ECB the cipher reports null, so iv keeps whatever an earlier call left in it.
        if(cipherIv != null)
            iv = cipherIv;
   
        byte[] ciphertext = cipher.doFinal(plaintext);
        return ciphertext;
    }

    public byte[] encrypt(String alg, String padding, PublicKey pubKey, byte[] plaintext) throws GeneralSecurityException {
        // The mode is fixed to ECB and no IV is involved, so iv is untouched. With RSA and
        // PKCS1Padding the plaintext is limited by the key, e.g. 256 - 11 = 245 bytes for a
        // 2048-bit key.
        Cipher cipher= Cipher.getInstance(alg+"/ECB/"+padding, provider.getName());
        cipher.init(Cipher.ENCRYPT_MODE, pubKey, randomizer);
        byte[] ciphertext = cipher.doFinal(plaintext);
        return ciphertext;
    }

    /**
     * The US-ASCII bytes of salt serve as the PBE salt, and count is the iteration count. Decrypt
     * needs the same passphrase, salt and count.
     */
    public byte[] encrypt(String algorithm, String passPhrase, String salt, int count, byte[] plaintext) throws GeneralSecurityException {
        // The factory turns the passphrase into a PBE key, and the salt and count go in through
        // pbeParamSpec at init. algorithm must name a PBE scheme both the factory and the cipher
        // accept.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray());
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm, provider.getName());
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt.getBytes(StandardCharsets.US_ASCII), count);
        Cipher pbeCipher = Cipher.getInstance(algorithm, provider.getName());
        pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
        byte[] ciphertext = pbeCipher.doFinal(plaintext);
        return ciphertext;
    }

    public byte[] decrypt(String alg, String
        mode, String padding, SecretKey key, byte[] ciphertext) throws GeneralSecurityException {
        // The transformation must match the one used by the encrypt, and iv must still hold that
        // encrypt's IV.
        Cipher cipher= Cipher.getInstance(alg+"/"+mode+"/"+padding, provider.getName());
        // In every mode but ECB, iv must hold the IV from the matching encrypt. Otherwise init
        // throws, or the output is wrong.
        if(!mode.equalsIgnoreCase("ECB"))
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        else cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] plaintext = cipher.doFinal(ciphertext);
        return plaintext;
    }

    public byte[] decrypt(String alg, String padding, PrivateKey priKey, byte[] ciphertext) throws GeneralSecurityException {
        Cipher cipher= Cipher.getInstance(alg+"/ECB/"+padding, provider.getName());
        // priKey must pair with the public key used at encrypt, and padding must match.
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        byte[] plaintext = cipher.doFinal(ciphertext);
        return plaintext;
    }

    public byte[] decrypt(String algorithm, String passPhrase, String salt, int count, byte[] ciphertext) throws GeneralSecurityException {
        // Mirrors the PBE encrypt step by step, so a different passphrase, salt or count yields a
        // different key and doFinal either throws or returns wrong bytes.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray());
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm, provider.getName());
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt.getBytes(StandardCharsets.US_ASCII), count);
        Cipher pbeCipher = Cipher.getInstance(algorithm, provider.getName());
        pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
        byte[] plaintext = pbeCipher.doFinal(ciphertext);
        return plaintext;
    } 

    public byte[] sign(String alg, PrivateKey priKey, byte[]
data) throws GeneralSecurityException {
        // Signs the whole array in one update; alg names both digest and key type, e.g.
        // "SHA256withRSA", and must fit priKey.
        Signature signature = Signature.getInstance(alg, provider.getName());
        signature.initSign(priKey);
        signature.update(data);
        return signature.sign();
    }

    public boolean verify(String alg, PublicKey pubKey, byte[] data, byte[] signatureBytes) throws GeneralSecurityException {
        // A signature that does not match returns false, while malformed signatureBytes can make
        // verify throw SignatureException instead.
        Signature signature = Signature.getInstance(alg, provider.getName());  
        signature.initVerify(pubKey);
        signature.update(data);
        return signature.verify(signatureBytes);
    }

    public byte[] messageDigest(String alg, byte[] data) throws GeneralSecurityException {
        // One-shot digest whose length depends only on alg, e.g. 32 bytes for "SHA-256", even for
        // empty data.
        MessageDigest md = MessageDigest.getInstance(alg, provider.getName());
        return md.digest(data);
    }

    public byte[] mac(String alg, SecretKey key, byte[] data) throws GeneralSecurityException {
        // One-shot MAC over data; e.g. "HmacSHA256" gives 32 bytes.
        Mac mac = Mac.getInstance(alg, provider.getName());
        mac.init(key);
        return mac.doFinal(data);
    }

}
