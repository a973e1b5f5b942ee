package de.meldalio.util;

/**
 * The {@code NoDataException} signals that required application data does not exist.
 *
 */
public class NoDataException extends Exception {
    /**
     * Signals that the required application data files are absent.
     */
    public NoDataException() {
        super();
    }

    public NoDataException(String message) {
        super(message);
    }

    public NoDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoDataException(Throwable cause) {
        super(cause);
    }
}
