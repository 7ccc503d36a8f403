package org.renvano.internal.dr.messages;

import org.apache.ignite.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

/**
 * Handshake response.
 */
public class DrExternalHandshakeResponse {
    /** Error text, {@code null} when the handshake succeeded. */
    @Nullable
    private final String error;

    /**
     * Constructor.
     *
     * @param error Error text, {@code null} when the handshake succeeded.
     */
    public DrExternalHandshakeResponse(@Nullable String error) {
        this.error = error;
    }

    /** Returns error text, {@code null} when the handshake succeeded. */
    @Nullable
    public String error() {
        return error;
    }

    @Override
    public String toString() {
        return S.toString(DrExternalHandshakeResponse.class, this);
    }
}
