package de.meldalio.util;

/**
 * Enumerates the cipher algorithms used by {@link OTPCipher}.
 *
 */
public enum Algorithm {
    /**
     * getValue gives the cipher transformation, which OTPCipher also takes as the key algorithm
     * name. No padding: every block the app ciphers is a whole number of 8-byte blocks.
     */
    DESWithECB("DES/ECB/NoPadding"),
    DESWithCBC("DES/CBC/NoPadding"),
    DESedeWithECB("DESede/ECB/NoPadding"),
    DESedeWithCBC("DESede/CBC/NoPadding");

    private final String value;

    private Algorithm(String transformation) {
        value = transformation;
    }

    public String getValue() {
        return value;
    }
}
