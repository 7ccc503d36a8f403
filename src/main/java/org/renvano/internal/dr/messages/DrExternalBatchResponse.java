package org.renvano.internal.dr.messages;

import org.apache.ignite.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

/**
 * Batch response.
 */
public class DrExternalBatchResponse {
    /** Request id. */
    private final long reqId;

    /** Error text, {@code null} on success. */
    @Nullable
    private final String error;

    /**
     * Constructor.
     *
     * @param reqId Request id.
     * @param error Error text, {@code null} on success.
     */
    public DrExternalBatchResponse(long reqId, @Nullable String error) {
        this.reqId = reqId;
        this.error = error;
    }

    /** Returns request id. */
    public long requestId() {
        return reqId;
    }

    /** Returns error text, {@code null} on success. */
    @Nullable
    public String error() {
        return error;
    }

    @Override
    public String toString() {
        return S.toString(DrExternalBatchResponse.class, this);
    }
}
