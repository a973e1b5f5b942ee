package de.meldalio.util;

/**
 * The {@code FingerprintException} signals on a problems about encryption / decryption data by initialize cipher for
 * secret key, which uses for fingerprint response.
 *
 */
public class FingerprintException extends Exception {
    /**
     * Thrown when the keystore key or its cipher cannot be set up.
     */
    public FingerprintException() {
        super();
    }

    public FingerprintException(String message) {
        super(message);
    }

    public FingerprintException(String message, Throwable cause) {
        super(message, cause);
    }

    public FingerprintException(Throwable cause) {
        super(cause);
    }
}
