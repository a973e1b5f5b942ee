package de.meldalio.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The {@code OTPCipher} class provides cryptographic operations for encryption, decryption and hashing.
 *
 */
public class OTPCipher {
    /**
     * Eight bytes, the DES and 3DES block size; shared by every CBC call, so equal plaintexts give
     * equal ciphertexts.
     */
    static private final byte[] IV = new byte[]{0x10, (byte) 0xe2, 0x08, (byte) 0x98, (byte) 0xbe, (byte) 0xf0, 0x23, (byte) 0x8a};

    /**
     * Encrypts defined byte array with the given key and algorithm.
     *
     * @param key             the key
     * @param dataToEncrypt   byte array to encrypt
     * @param algorithm       the {@link Algorithm}; CBC variants use the fixed IV
     * @return encrypted data
     * @throws OTPException if errors were occurred during encryption
     */
    public byte[] encrypt(byte[] key, byte[] dataToEncrypt, Algorithm algorithm) throws OTPException {
        if (key == null) throw new NullPointerException("key cannot be null");
        if (dataToEncrypt == null) throw new NullPointerException("dataToEncrypt cannot be null");

        try {
            // algorithm.getValue() serves both as the cipher transformation and as the key
            // algorithm name.
            Cipher cipher = Cipher.getInstance(algorithm.getValue());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm.getValue());

            // Only the CBC variants take an IV; other modes get none.
            if (algorithm == Algorithm.DESWithCBC || algorithm == Algorithm.DESedeWithCBC)
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(IV));
            else
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

            return cipher.doFinal(dataToEncrypt);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException e) {
            // Only the message is kept; the original cause and stack trace are lost.
            throw new OTPException(e.getMessage());
        }
    }

    /**
     * Encrypts the given data with the help of defined key and corresponding algorithm type.
     *
     * @param key             the key
     * @param dataToEncrypt   byte array to encrypt
     * @param algorithm       the {@link Algorithm}; CBC variants use the fixed IV
     * @return encrypted data
     * @throws OTPException If errors were occurred during encryption
     */
    public byte[] encryptOTP(byte[] key, byte[] dataToEncrypt, Algorithm algorithm) throws OTPException {
        // Performs the same steps as encrypt.
        if (key == null) throw new NullPointerException("key cannot be null");
        if (dataToEncrypt == null) throw new NullPointerException("dataToEncrypt cannot be null");

        try {
            Cipher cipher = Cipher.getInstance(algorithm.getValue());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm.getValue());

            if (algorithm == Algorithm.DESWithCBC || algorithm == Algorithm.DESedeWithCBC)
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(IV));
            else
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

            return cipher.doFinal(dataToEncrypt);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | InvalidKeyException | BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new OTPException(e.getMessage());
        }
    }

    /**
     * Decrypts the given data with the help of defined key and corresponding algorithm type.
     *
     * @param key             the key
     * @param dataToDecrypt   byte array to decrypt
     * @param algorithm       the {@link Algorithm}; CBC variants use the fixed IV
     * @return decrypted data
     * @throws OTPException if there is no such algorithm, or data is padded incorrectly
     */
    public byte[] decrypt(byte[] key, byte[] dataToDecrypt, Algorithm algorithm) throws OTPException {
        if (key == null) throw new NullPointerException("key cannot be null");
        // The message names dataToEncrypt although it checks dataToDecrypt.
        if (dataToDecrypt == null) throw new NullPointerException("dataToEncrypt cannot be null");

        try {
            Cipher cipher = Cipher.getInstance(algorithm.getValue());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm.getValue());

            if (algorithm == Algorithm.DESWithCBC || algorithm == Algorithm.DESedeWithCBC)
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(IV));
            else
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            // Wrong key or corrupted data usually shows as BadPaddingException, reported as
            // OTPException.
            return cipher.doFinal(dataToDecrypt);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | IllegalBlockSizeException |
                BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new OTPException(e.getMessage());
        }
    }

    /**
     * Returns a byte array containing the hashed data.
     *
     * @param data the data, which is to be hashed
     * @return A byte array containing the hashed data
     * @throws OTPException if no Provider supports a MessageDigestSpi implementation for the specified algorithm
     */
    public byte[] sha256(byte[] data) throws OTPException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null data argument fails here with NullPointerException, not OTPException.
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new OTPException(e.getMessage());
        }
    }
}
