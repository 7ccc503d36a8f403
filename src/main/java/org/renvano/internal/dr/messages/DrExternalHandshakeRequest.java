package org.renvano.internal.dr.messages;

import org.apache.ignite.internal.tostring.S;

/**
 * Handshake request: the first message of a sender's connection.
 */
public class DrExternalHandshakeRequest {
    /** DR protocol version. */
    private final String protoVer;

    /** Class name of the sender's marshaller. */
    private final String marshClsName;

    /** Sender data center id. */
    private final byte dataCenterId;

    /** Whether the sender waits for a batch response until the batch is processed. */
    private final boolean awaitAck;

    /** Sender tombstone TTL in milliseconds. */
    private final long tombstoneTtl;

    /**
     * Constructor.
     *
     * @param protoVer DR protocol version.
     * @param marshClsName Class name of the sender's marshaller.
     * @param dataCenterId Sender data center id.
     * @param awaitAck Whether the sender waits for a batch response until the batch is processed.
     * @param tombstoneTtl Sender tombstone TTL in milliseconds.
     */
    public DrExternalHandshakeRequest(String protoVer, String marshClsName, byte dataCenterId, boolean awaitAck,
            long tombstoneTtl) {
        this.protoVer = protoVer;
        this.marshClsName = marshClsName;
        this.dataCenterId = dataCenterId;
        this.awaitAck = awaitAck;
        this.tombstoneTtl = tombstoneTtl;
    }

    /** Returns DR protocol version. */
    public String protocolVersion() {
        return protoVer;
    }

    /** Returns class name of the sender's marshaller. */
    public String marshallerClassName() {
        return marshClsName;
    }

    /** Returns sender data center id. */
    public byte dataCenterId() {
        return dataCenterId;
    }

    /** Returns whether the sender waits for a batch response until the batch is processed. */
    public boolean awaitAcknowledge() {
        return awaitAck;
    }

    /** Returns sender tombstone TTL in milliseconds. */
    public long getTombstoneTtl() {
        return tombstoneTtl;
    }

    @Override
    public String toString() {
        return S.toString(DrExternalHandshakeRequest.class, this);
    }
}
