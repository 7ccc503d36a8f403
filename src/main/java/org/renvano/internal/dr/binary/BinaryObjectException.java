package org.renvano.internal.dr.binary;

/**
 * Thrown when binary data can not be read.
 */
public class BinaryObjectException extends RuntimeException {
    private static final long serialVersionUID = 0L;

    /**
     * Constructor.
     *
     * @param message Error message.
     */
    public BinaryObjectException(String message) {
        super(message);
    }
}
