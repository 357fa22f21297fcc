/*
 * Thrown by the builders' build methods; CFError.getException creates it with text of the form
 * "NAME: message".
 */
package com.cashfree.pg.core.api.exception;

/**
 * A payment object was built or used with a missing or invalid value.
 */
public class CFInvalidArgumentException extends CFException {
    public CFInvalidArgumentException(String message) {
        super(message);
    }
}
