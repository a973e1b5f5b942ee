// Stand-in for the maker's shared library com.example.andrlib (not available here):
// a Diffie-Hellman key agreement between phone and watch, and AES encryption of the
// messages with the agreed key, as Base64 strings.
package com.example.andrlib;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One side of a DH key exchange. The side that starts calls {@link #getPublicKey()} (a 2048-bit
 * key pair), the other side calls {@link #initSecretKey(byte[])} with it and answers with its own
 * public key, which the first side passes to its {@link #initSecretKey(byte[])}. Both then hold
 * the same AES key (SHA-256 of the agreed secret); an encrypted message is Base64 of IV + ciphertext
 * (AES/CBC/PKCS5Padding).
 */
public class DHCipher {
    private static final int KEY_SIZE = 2048;
    private static final int IV_LENGTH = 16;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecureRandom random = new SecureRandom();
    private KeyPair keyPair;
    private SecretKeySpec secretKey;

    public DHCipher() {
    }

    /**
     * This side's public key; creates the key pair (default 2048-bit parameters) if there is none yet.
     */
    public synchronized PublicKey getPublicKey() throws DHCipherException {
        if (keyPair == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
                gen.initialize(KEY_SIZE, random);
                keyPair = gen.generateKeyPair();
            } catch (GeneralSecurityException ex) {
                throw new DHCipherException("DH key pair: " + ex.getMessage(), ex);
            }
        }
        return keyPair.getPublic();
    }

    /**
     * Agrees the secret key with the other side's X.509-encoded DH public key. Without a key pair of
     * its own, this side creates one with the parameters of the other side's key.
     */
    public synchronized void initSecretKey(byte[] otherPublicKeyEncoded) throws DHCipherException, InvalidKeyException {
        if (otherPublicKeyEncoded == null || otherPublicKeyEncoded.length == 0) {
            throw new InvalidKeyException("no public key");
        }
        try {
            PublicKey otherKey;
            try {
                otherKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(otherPublicKeyEncoded));
            } catch (InvalidKeySpecException | IllegalArgumentException ex) {
                throw new InvalidKeyException("not a DH public key: " + ex.getMessage(), ex);
            }
            if (!(otherKey instanceof DHPublicKey)) {
                throw new InvalidKeyException("not a DH public key");
            }
            if (keyPair == null) {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
                gen.initialize(((DHPublicKey) otherKey).getParams(), random);
                keyPair = gen.generateKeyPair();
            }

            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(otherKey, true);
            byte[] secret = agreement.generateSecret();

            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret);
            Arrays.fill(secret, (byte) 0);
            secretKey = new SecretKeySpec(key, "AES");
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (GeneralSecurityException | IllegalStateException ex) {
            throw new DHCipherException("DH key agreement: " + ex.getMessage(), ex);
        }
    }

    /** True once the secret key has been agreed. */
    public synchronized boolean isInitialized() {
        return secretKey != null;
    }

    /** Encrypts the bytes to Base64 of IV + ciphertext. */
    public String encrypt(byte[] data) throws DHCipherException {
        SecretKeySpec key = key();
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(data);

            byte[] out = new byte[IV_LENGTH + enc.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException ex) {
            throw new DHCipherException("encrypt: " + ex.getMessage(), ex);
        }
    }

    /** Decrypts a string made by {@link #encrypt(byte[])} on the other side; the text is UTF-8. */
    public String decrypt(String data) throws DHCipherException {
        SecretKeySpec key = key();
        if (data == null) {
            throw new DHCipherException("decrypt: no message");
        }
        try {
            byte[] in = Base64.getMimeDecoder().decode(data);
            if (in.length < IV_LENGTH + 16) {
                throw new DHCipherException("decrypt: message too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] dec = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(dec, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new DHCipherException("decrypt: " + ex.getMessage(), ex);
        }
    }

    private synchronized SecretKeySpec key() throws DHCipherException {
        if (secretKey == null) {
            throw new DHCipherException("no secret key agreed");
        }
        return secretKey;
    }
}
