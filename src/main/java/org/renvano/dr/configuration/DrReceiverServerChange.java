package org.renvano.dr.configuration;

import java.util.function.Consumer;

import org.apache.ignite.internal.network.configuration.SslChange;

/**
 * Mutable side of the DR receiver server section.
 */
public interface DrReceiverServerChange extends DrReceiverServerView {
    /**
     * Sets host to listen on.
     *
     * @param inboundHost Inbound host.
     * @return {@code this}
     */
    DrReceiverServerChange changeInboundHost(String inboundHost);

    /**
     * Sets port to listen on.
     *
     * @param inboundPort Inbound port.
     * @return {@code this}
     */
    DrReceiverServerChange changeInboundPort(int inboundPort);

    /**
     * Sets the sender data center id accepted.
     *
     * @param dataCenterId Data center id.
     * @return {@code this}
     */
    DrReceiverServerChange changeDataCenterId(byte dataCenterId);

    /**
     * Sets tombstone TTL in milliseconds.
     *
     * @param tombstoneTtl Tombstone TTL.
     * @return {@code this}
     */
    DrReceiverServerChange changeTombstoneTtl(long tombstoneTtl);

    /**
     * Sets number of acceptor threads.
     *
     * @param selectorCnt Selector count.
     * @return {@code this}
     */
    DrReceiverServerChange changeSelectorCnt(int selectorCnt);

    /**
     * Sets number of connection I/O threads.
     *
     * @param workerThreads Worker threads.
     * @return {@code this}
     */
    DrReceiverServerChange changeWorkerThreads(int workerThreads);

    /**
     * Sets read idle timeout in milliseconds.
     *
     * @param idleTimeout Idle timeout.
     * @return {@code this}
     */
    DrReceiverServerChange changeIdleTimeout(int idleTimeout);

    /**
     * Sets write idle timeout in milliseconds.
     *
     * @param writeTimeout Write timeout.
     * @return {@code this}
     */
    DrReceiverServerChange changeWriteTimeout(int writeTimeout);

    /**
     * Sets TCP_NODELAY flag.
     *
     * @param tcpNodelay TCP_NODELAY flag.
     * @return {@code this}
     */
    DrReceiverServerChange changeTcpNodelay(boolean tcpNodelay);

    /**
     * Sets socket receive buffer size.
     *
     * @param socketReceiveBufferSize Socket receive buffer size.
     * @return {@code this}
     */
    DrReceiverServerChange changeSocketReceiveBufferSize(int socketReceiveBufferSize);

    /**
     * Sets socket send buffer size.
     *
     * @param socketSendBufferSize Socket send buffer size.
     * @return {@code this}
     */
    DrReceiverServerChange changeSocketSendBufferSize(int socketSendBufferSize);

    /**
     * SSL configuration.
     *
     * @return SSL configuration change.
     */
    SslChange changeSsl();

    /**
     * SSL configuration.
     *
     * @param ssl SSL configuration.
     * @return {@code this}
     */
    DrReceiverServerChange changeSsl(Consumer<SslChange> ssl);
}
