package com.velnenor.libxtadditionals.util;

/**
 * Thrown when a key does not fit the cipher. Unchecked, as callers catch it around calls that
 * declare no key errors.
 */
public class InvalidEncryptionKeyException extends RuntimeException {
    public InvalidEncryptionKeyException(String message) {
        super(message);
    }
}
