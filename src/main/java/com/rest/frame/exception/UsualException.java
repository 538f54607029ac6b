package com.rest.frame.exception;

/**
 * <p><b>
 *   Usual Exception.
 * </p></b>
 *
 */
public class UsualException extends Exception {
    /**
     * General checked exception that carries only a message; no cause is chained.
     */
    public UsualException(String message) {
        super(message);
    }

}
