package org.renvano.dr.configuration;

import org.apache.ignite.internal.network.configuration.SslView;

/**
 * Read-only snapshot of the DR receiver server section.
 */
public interface DrReceiverServerView {
    /**
     * Host to listen on. Empty means all interfaces.
     *
     * @return Inbound host.
     */
    String inboundHost();

    /**
     * Port to listen on.
     *
     * @return Inbound port.
     */
    int inboundPort();

    /**
     * The one sender data center id accepted.
     *
     * @return Data center id.
     */
    byte dataCenterId();

    /**
     * Tombstone TTL in milliseconds.
     *
     * @return Tombstone TTL.
     */
    long tombstoneTtl();

    /**
     * Number of acceptor threads.
     *
     * @return Selector count.
     */
    int selectorCnt();

    /**
     * Number of connection I/O threads.
     *
     * @return Worker threads.
     */
    int workerThreads();

    /**
     * Read idle timeout in milliseconds.
     *
     * @return Idle timeout.
     */
    int idleTimeout();

    /**
     * Write idle timeout in milliseconds.
     *
     * @return Write timeout.
     */
    int writeTimeout();

    /**
     * TCP_NODELAY flag.
     *
     * @return TCP_NODELAY flag.
     */
    boolean tcpNodelay();

    /**
     * Socket receive buffer size. 0 means the OS default.
     *
     * @return Socket receive buffer size.
     */
    int socketReceiveBufferSize();

    /**
     * Socket send buffer size. 0 means the OS default.
     *
     * @return Socket send buffer size.
     */
    int socketSendBufferSize();

    /**
     * SSL configuration.
     *
     * @return SSL configuration.
     */
    SslView ssl();
}
