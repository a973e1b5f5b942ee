package de.meldalio.util;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Container class for the keys and initialization vector, which are required for crypto operations
 * with the OTP application.
 */
public class OTPKeys {
    private byte[] otpKey3DES;
    private byte[] initValue;
    private byte[] baseKey3DES;
    // key material placeholder (87 bytes)
    private final byte[] keys = new byte[87];

    /**
     * Returns a copy of bytes 0 to 23 of {@code keys}, the FBZ 3DES key.
     *
     * @return 24 byte key
     */
    public byte[] getFbzKey3DES() {
        // Each getter returns a fresh copy, so callers cannot alter keys.
        return Arrays.copyOfRange(keys, 0, 24);
    }

    /**
     * Returns a copy of bytes 24 to 47 of {@code keys}, the app 3DES key.
     *
     * @return 24 byte key
     */
    public byte[] getAppKey3DES() {
        return Arrays.copyOfRange(keys, 24, 48);
    }

    /**
     * Returns a copy of bytes 48 to 71 of {@code keys}, the transport 3DES key.
     *
     * @return 24 byte key
     */
    public byte[] getTransportKey3DES() {
        return Arrays.copyOfRange(keys, 48, 72);
    }

    /**
     * Returns the reference to the IV (initialization vector) byte array.
     *
     * @return a reference to the IV (initialization vector) byte array
     * @see #setInitValue(byte[])
     */
    public byte[] getInitValue() {
        return initValue;
    }

    /**
     * Unsafe assignment of the initialization vector.
     *
     * @param initValue the initialization vector
     * @see #getInitValue()
     */
    public void setInitValue(byte[] initValue) {
        // Stores the caller's array itself, so later changes by the caller show here.
        this.initValue = initValue;
    }

    /**
     * Returns the reference to the key {@code 3DES-OTP-FBZ}.
     *
     * @return the instance byte array {@code otpKey3DES}
     * @see #setOtpKey3DES(byte[])
     */
    public byte[] getOtpKey3DES() {
        return otpKey3DES;
    }

    /**
     * Unsafe assignment of the key {@code 3DES-OTP-FBZ}.
     *
     * @param otpKey3DES the key {@code 3DES-OTP-FBZ}
     * @see #getOtpKey3DES()
     */
    public void setOtpKey3DES(byte[] otpKey3DES) {
        this.otpKey3DES = otpKey3DES;
    }

    /**
     * Changes values in all keys by a constant formula: swaps bit pairs within each byte and
     * XORs the result with {@code index + 118}.
     */
    public void mutate() {
        // Each call applies the transform again; it is not its own inverse, so calling it twice
        // does not restore the keys.
        int len = keys.length;

        // mutate keys
        for (int i = 0; i < len; i++) {
            byte b = keys[i];
            // Example: 0xB4 (10 11 01 00) becomes 11 10 00 01, 0xE1, by swapping the two upper
            // pairs and the two lower pairs.
            keys[i] = (byte) (((byte) ((b & 0x30) << 2))
                    | ((byte) ((b & 0xc0) >> 2))
                    | ((byte) ((b & 0x0c) >> 2))
                    | ((byte) ((b & 0x03) << 2)));
            // The casts keep only the low eight bits, so at index 0 the XOR byte is 118 (0x76) and
            // at index 86 it is 204 (0xCC).
            keys[i] = (byte) (keys[i] ^ (byte) (i + 118));
        }

    }

    /**
     * Returns the base key, the dimension of which is {@code 24 byte}.
     * It is generated randomly on the first call and reused afterwards.
     *
     * @return {@code baseKey3DES} the base key, the dimension of which is {@code 24 byte}
     */
    public byte[] generateBaseKey3DES() {
        // Generated lazily and cached per instance; a new OTPKeys yields a new random key.
        if (baseKey3DES == null) {
            baseKey3DES = new byte[24];
            new SecureRandom().nextBytes(baseKey3DES);
        }

        return baseKey3DES;
    }
}
