package de.meldalio.util;

/**
 * The {@code FingerprintWithoutPinException} signals on a problem about data encryption without the use of a
 * PIN.
 * It occurs when a new key for the fingerprint response is to be created, but no PIN code was given.
 *
 */
public class FingerprintWithoutPinException extends Exception {
    /**
     * Raised by initCipherForEncryption when a new key is requested without a PIN.
     */
    public FingerprintWithoutPinException() {
        super();
    }

    public FingerprintWithoutPinException(String message) {
        super(message);
    }

    public FingerprintWithoutPinException(Throwable cause) {
        super(cause);
    }

    public FingerprintWithoutPinException(String message, Throwable cause) {
        super(message, cause);
    }
}
