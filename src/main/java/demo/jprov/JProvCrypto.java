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
    private BigInteger dhPrime;
    private BigInteger dhGenerator;
    private BigInteger dsaPrime;
    private BigInteger dsaGenerator;
    private BigInteger dsaSubprime;

    /**
     * Uses the provider's SecureRandom algorithm when it lists exactly one. With none or several,
     * it falls back to the platform default generator.
     */
    public JProvCrypto(JProvProvider p) throws Throwable {
        provider=p;
        String[] algs = provider.getProperties("SecureRandom");
        if (algs.length == 1)
            randomizer=SecureRandom.getInstance(algs[0]);
        else
            randomizer=new SecureRandom();
        // Draws and discards one value, so any seeding cost or failure shows up here rather than
        // in a later call.
        randomizer.nextInt();

        // Fixed DH group in base 16 with generator 2, returned by getDefaultSpec.
        dhPrime=new BigInteger("d899ab2f685748b9ecc46f2065f15d10894423707bdbc353835c52b03556e6516d91d817d74a858ec9ac325c97985352867e6692ab18337ab7159c447befc10b",16);
        dhGenerator=new BigInteger("2");
        dhPar = new DHParameterSpec(dhPrime, dhGenerator);

        // Fixed DSA p, q and g in base 16, returned by getDefaultSpec for "DSA".
        dsaPrime=new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17",16);
        dsaSubprime=new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5",16);
        dsaGenerator=new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4",16);
        dsaPar=new DSAParameterSpec(dsaPrime, dsaSubprime, dsaGenerator);

    }

    /**
     * iv is shared state. CBC encrypt overwrites it and CBC decrypt reads it, so a CBC ciphertext
     * only decrypts while the iv from its own encryption is still set. It starts as an empty
     * array.
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array change the IV that
     * decrypt uses.
     */
    public void setIv(byte[] n) {
        iv=n;
    }

/*
 * returns an array of n random bytes
 */
    public byte[] getRandomBytes(int n) {
        // A negative n makes the array allocation throw NegativeArraySizeException.
        byte[] bytes = new byte[n];
        randomizer.nextBytes(bytes);
        return bytes;
    }

    /**
     * n is the key size in bits, as the KeyGenerator for alg interprets it.
     */
    public SecretKey generateKey(String alg, int n) throws GeneralSecurityException {
            KeyGenerator kgen = KeyGenerator.getInstance(alg, provider.getName());
            kgen.init(n,randomizer);
            return kgen.generateKey();
    }

    // Create a secret key using a raw byte encoding
    public SecretKey generateKey(String alg, byte[] b) throws GeneralSecurityException {
        // The bytes are used as given, with no length check against alg.
        return new SecretKeySpec(b, alg);
    }

    /**
     * n is the key size in bits for alg.
     */
    public KeyPair generateKeyPair(String alg, int n) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, provider.getName());
        kpg.initialize(n, randomizer);
        return kpg.generateKeyPair();
    }

    public KeyPair generateKeyPair(String alg, AlgorithmParameterSpec spec) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, provider.getName());
        kpg.initialize(spec, randomizer);
        return kpg.generateKeyPair();
    }

    public KeyPair createKeyPair(String alg, KeySpec pub, KeySpec priv) throws GeneralSecurityException {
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
            return (AlgorithmParameterSpec) dhPar;
        }
        if(algorithm.equals("DSA"))
            return (AlgorithmParameterSpec) dsaPar;
        else
            return null;
    }

    /**
     * A spec of the wrong type for the name throws ClassCastException. Unknown names are ignored.
     */
    public void setDefaultSpec(String algorithm, AlgorithmParameterSpec spec) throws GeneralSecurityException {
        if(algorithm.equals("DH") || algorithm.equals("DiffieHellman"))
            dhPar = (DHParameterSpec)spec;
        else if(algorithm.equals("DSA"))
            dsaPar = (DSAParameterSpec)spec;
    }

    /**
     * Returns null for any name other than DH, DiffieHellman or DSA, after the parameters have
     * already been generated.
     */
    public AlgorithmParameterSpec generateSpec(String alg, int n) throws GeneralSecurityException {
        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance(alg, provider.getName());
        apg.init(n , randomizer);
        AlgorithmParameters ap = apg.generateParameters();
        AlgorithmParameterSpec aps = null;
        if(alg.equals("DH") || alg.equals("DiffieHellman"))
            aps =  ap.getParameterSpec(DHParameterSpec.class);
        else if(alg.equals("DSA"))
            aps = ap.getParameterSpec(DSAParameterSpec.class);
        return aps;
    }

    /**
     * Single-phase two-party agreement: own private key, peer's public key, last phase true.
     */
    public byte[] keyAgree(String alg, PublicKey pubKey, PrivateKey priKey) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance(alg, provider.getName());
        ka.init(priKey);
        ka.doPhase(pubKey, true);
        return ka.generateSecret();
    }

    /**
     * Same agreement, but the shared secret is returned as a SecretKey for alg.
     */
    public SecretKey keyAgree(String agreementAlg, String alg, PublicKey pubKey, PrivateKey priKey) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance(agreementAlg, provider.getName());
        ka.init(priKey);
        ka.doPhase(pubKey, true);
        return ka.generateSecret(alg);
    }

    public byte[] encrypt(String alg, String mode, String padding, SecretKey key, byte[] plaintext) throws GeneralSecurityException {
        Cipher cipher= Cipher.getInstance(alg+"/"+mode+"/"+padding, provider.getName());
        // Only the exact string "CBC" gets a fresh random IV one block long. Other modes are given
        // no explicit IV.
        if(mode.equals("CBC")) {
            byte[] freshIv = new byte[cipher.getBlockSize()];
            randomizer.nextBytes(freshIv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(freshIv), randomizer);
            // Stores the IV the cipher reports, so the next CBC decrypt uses it.
            iv = cipher.getIV();
        }
        else
            cipher.init(Cipher.ENCRYPT_MODE, key, randomizer);
   
        byte[] ciphertext = cipher.doFinal(plaintext);
        return ciphertext;
    }

    public byte[] encrypt(String alg, String padding, PublicKey pubKey, byte[] plaintext) throws GeneralSecurityException {
        // Public-key encryption always puts ECB in the transformation string.
        Cipher cipher= Cipher.getInstance(alg+"/ECB/"+padding, provider.getName());
        cipher.init(Cipher.ENCRYPT_MODE, pubKey, randomizer);
        byte[] ciphertext = cipher.doFinal(plaintext);
        return ciphertext;
    }

    /**
     * The US-ASCII bytes of mode serve as the PBE salt, and count is the iteration count. Decrypt
     * needs the same passphrase, mode and count.
     */
    public byte[] encrypt(String algorithm, String passPhrase, String mode, int count, byte[] plaintext) throws GeneralSecurityException {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray());
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm, provider.getName());
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(mode.getBytes(StandardCharsets.US_ASCII), count);
        Cipher pbeCipher = Cipher.getInstance(algorithm, provider.getName());
        pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
        byte[] ciphertext = pbeCipher.doFinal(plaintext);
        return ciphertext;
    }

    public byte[] decrypt(String alg, String
        mode, String padding, SecretKey key, byte[] ciphertext) throws GeneralSecurityException {
        Cipher cipher= Cipher.getInstance(alg+"/"+mode+"/"+padding, provider.getName());
        // iv must hold the IV from the matching CBC encrypt. Otherwise init throws, or the output
        // is wrong.
        if(mode.equals("CBC"))
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        else cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] plaintext = cipher.doFinal(ciphertext);
        return plaintext;
    }

    /**
     * padding must match the one used by the public-key encrypt.
     */
    public byte[] decrypt(String alg, String padding, PrivateKey priKey, byte[] ciphertext) throws GeneralSecurityException {
        Cipher cipher= Cipher.getInstance(alg+"/ECB/"+padding, provider.getName());
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        byte[] plaintext = cipher.doFinal(ciphertext);
        return plaintext;
    }

    public byte[] decrypt(String algorithm, String passPhrase, String mode, int count, byte[] ciphertext) throws GeneralSecurityException {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray());
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm, provider.getName());
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(mode.getBytes(StandardCharsets.US_ASCII), count);
        Cipher pbeCipher = Cipher.getInstance(algorithm, provider.getName());
        pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
        byte[] plaintext = pbeCipher.doFinal(ciphertext);
        return plaintext;
    } 

    public byte[] sign(String alg, PrivateKey priKey, byte[]
ciphertext) throws GeneralSecurityException {
        // Works with any signature algorithm the provider offers under alg.
        Signature dsa = Signature.getInstance(alg, provider.getName());
        dsa.initSign(priKey);
        dsa.update(ciphertext);
        return dsa.sign();
    }

    /**
     * A mismatch returns false, but a malformed signature may throw SignatureException instead.
     */
    public boolean verify(String alg, PublicKey pubKey, byte[] ciphertext, byte[] sin) throws GeneralSecurityException {
        Signature dsa = Signature.getInstance(alg, provider.getName());  
        dsa.initVerify(pubKey);
        dsa.update(ciphertext);
        return dsa.verify(sin);
    }

    public byte[] messageDigest(String alg, byte[] ciphertext) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(alg, provider.getName());
        return md.digest(ciphertext);
    }

    /**
     * A new Mac is created on each call, so no state carries over between calls.
     */
    public byte[] mac(String alg, SecretKey key, byte[] ciphertext) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(alg, provider.getName());
        mac.init(key);
        return mac.doFinal(ciphertext);
    }

}
