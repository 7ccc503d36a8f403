package org.renvano.internal.dr.common;

import org.apache.ignite.internal.tostring.S;

/**
 * Version of a cache entry in the sending cluster, with the id of the data center where it was written.
 */
public class GridCacheVersion {
    /** Topology version. */
    private final int topologyVersion;

    /** Update order. */
    private final long order;

    /** Data center id. */
    private final byte dataCenterId;

    /**
     * Constructor.
     *
     * @param topologyVersion Topology version.
     * @param order Update order.
     * @param dataCenterId Data center id.
     */
    public GridCacheVersion(int topologyVersion, long order, byte dataCenterId) {
        this.topologyVersion = topologyVersion;
        this.order = order;
        this.dataCenterId = dataCenterId;
    }

    /**
     * Returns topology version.
     *
     * @return Topology version.
     */
    public int topologyVersion() {
        return topologyVersion;
    }

    /**
     * Returns update order.
     *
     * @return Update order.
     */
    public long order() {
        return order;
    }

    /**
     * Returns data center id.
     *
     * @return Data center id.
     */
    public byte dataCenterId() {
        return dataCenterId;
    }

    @Override
    public String toString() {
        return S.toString(GridCacheVersion.class, this);
    }
}
