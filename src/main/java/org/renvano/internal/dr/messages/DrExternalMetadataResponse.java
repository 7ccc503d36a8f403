package org.renvano.internal.dr.messages;

import org.apache.ignite.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

/**
 * Metadata response.
 */
public class DrExternalMetadataResponse {
    /** Metadata version of the request. */
    private final int version;

    /** Error text, {@code null} on success. */
    @Nullable
    private final String error;

    /**
     * Constructor.
     *
     * @param version Metadata version of the request.
     * @param error Error text, {@code null} on success.
     */
    public DrExternalMetadataResponse(int version, @Nullable String error) {
        this.version = version;
        this.error = error;
    }

    /** Returns metadata version of the request. */
    public int version() {
        return version;
    }

    /** Returns error text, {@code null} on success. */
    @Nullable
    public String error() {
        return error;
    }

    @Override
    public String toString() {
        return S.toString(DrExternalMetadataResponse.class, this);
    }
}
