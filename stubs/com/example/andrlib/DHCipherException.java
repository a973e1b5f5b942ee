// Stand-in for the maker's shared library com.example.andrlib (not available here):
// the checked exception DHCipher throws when key agreement or encryption fails.
package com.example.andrlib;

public class DHCipherException extends Exception {
    public DHCipherException(String message) {
        super(message);
    }

    public DHCipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
