package de.meldalio.util;

/**
 * Enumerates data fault types depending on the error location (read, write, indicator, no data).
 *
 */
public enum ErrorType {
    /**
     * Carried by DataException to tell callers where the failure happened.
     */
    READ,
    WRITE,
    INDICATOR,
    NODATA
}
