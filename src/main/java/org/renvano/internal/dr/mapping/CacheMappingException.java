package org.renvano.internal.dr.mapping;

/**
 * Thrown when the cache mapping configuration is invalid.
 */
public class CacheMappingException extends RuntimeException {
    private static final long serialVersionUID = 0L;

    /**
     * Constructor.
     *
     * @param message Error message.
     */
    public CacheMappingException(String message) {
        super(message);
    }
}
