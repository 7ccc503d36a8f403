package org.renvano.internal.dr.nio;

/**
 * Thrown when a sender's handshake is refused.
 */
public class HandshakeFailedException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * Constructor.
     *
     * @param message Error message.
     */
    public HandshakeFailedException(String message) {
        super(message);
    }
}
