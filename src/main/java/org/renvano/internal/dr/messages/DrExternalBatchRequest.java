package org.renvano.internal.dr.messages;

import org.apache.ignite.internal.tostring.S;

/**
 * Batch request: marshalled entries of one cache.
 */
public class DrExternalBatchRequest {
    /** Request id. */
    private final long reqId;

    /** Sender data center id. */
    private final byte dataCenterId;

    /** Cache name. */
    private final String cacheName;

    /** Number of entries. */
    private final int entryCnt;

    /** Marshalled entries. */
    private final byte[] data;

    /**
     * Constructor.
     *
     * @param reqId Request id.
     * @param dataCenterId Sender data center id.
     * @param cacheName Cache name.
     * @param entryCnt Number of entries.
     * @param data Marshalled entries.
     */
    public DrExternalBatchRequest(long reqId, byte dataCenterId, String cacheName, int entryCnt, byte[] data) {
        this.reqId = reqId;
        this.dataCenterId = dataCenterId;
        this.cacheName = cacheName;
        this.entryCnt = entryCnt;
        this.data = data;
    }

    /** Returns request id. */
    public long requestId() {
        return reqId;
    }

    /** Returns sender data center id. */
    public byte dataCenterId() {
        return dataCenterId;
    }

    /** Returns cache name. */
    public String cacheName() {
        return cacheName;
    }

    /** Returns number of entries. */
    public int entryCount() {
        return entryCnt;
    }

    /** Returns size of the marshalled entries in bytes. */
    public int dataSize() {
        return data.length;
    }

    /** Returns marshalled entries. */
    public byte[] data() {
        return data;
    }

    @Override
    public String toString() {
        return S.toString(DrExternalBatchRequest.class, this);
    }
}
