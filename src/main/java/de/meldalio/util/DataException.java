package de.meldalio.util;

/**
 * The {@code DataException} signals that the data read or write has an error.
 *
 */
public class DataException extends Exception {
    /**
     * Stays null for every constructor except the one taking an ErrorType.
     */
    private ErrorType errorType;

    public DataException() {
        super();
    }

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataException(Throwable cause) {
        super(cause);
    }

    /**
     * Only this constructor sets an ErrorType; callers checking getErrorType must expect null
     * otherwise.
     */
    public DataException(String message, ErrorType error) {
        super(message);
        errorType = error;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
