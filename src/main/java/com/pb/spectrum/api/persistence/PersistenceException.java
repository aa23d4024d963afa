/*
 * Unchecked exception that the persistence code throws, with either a message or a wrapped cause.
 */
package com.pb.spectrum.api.persistence;

public class PersistenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
