package org.renvano.dr.configuration;

import org.apache.ignite.configuration.ConfigurationTree;
import org.apache.ignite.configuration.ConfigurationValue;
import org.apache.ignite.internal.network.configuration.SslConfiguration;

/**
 * Live node of the DR receiver server section.
 */
public interface DrReceiverServerConfiguration extends ConfigurationTree<DrReceiverServerView, DrReceiverServerChange> {
    /**
     * Host to listen on. Empty means all interfaces.
     *
     * @return Inbound host.
     */
    ConfigurationValue<String> inboundHost();

    /**
     * Port to listen on.
     *
     * @return Inbound port.
     */
    ConfigurationValue<Integer> inboundPort();

    /**
     * The one sender data center id accepted.
     *
     * @return Data center id.
     */
    ConfigurationValue<Byte> dataCenterId();

    /**
     * Tombstone TTL in milliseconds.
     *
     * @return Tombstone TTL.
     */
    ConfigurationValue<Long> tombstoneTtl();

    /**
     * Number of acceptor threads.
     *
     * @return Selector count.
     */
    ConfigurationValue<Integer> selectorCnt();

    /**
     * Number of connection I/O threads.
     *
     * @return Worker threads.
     */
    ConfigurationValue<Integer> workerThreads();

    /**
     * Read idle timeout in milliseconds.
     *
     * @return Idle timeout.
     */
    ConfigurationValue<Integer> idleTimeout();

    /**
     * Write idle timeout in milliseconds.
     *
     * @return Write timeout.
     */
    ConfigurationValue<Integer> writeTimeout();

    /**
     * TCP_NODELAY flag.
     *
     * @return TCP_NODELAY flag.
     */
    ConfigurationValue<Boolean> tcpNodelay();

    /**
     * Socket receive buffer size. 0 means the OS default.
     *
     * @return Socket receive buffer size.
     */
    ConfigurationValue<Integer> socketReceiveBufferSize();

    /**
     * Socket send buffer size. 0 means the OS default.
     *
     * @return Socket send buffer size.
     */
    ConfigurationValue<Integer> socketSendBufferSize();

    /**
     * SSL configuration.
     *
     * @return SSL configuration.
     */
    SslConfiguration ssl();

    /** {@inheritDoc} */
    @Override
    DrReceiverServerConfiguration directProxy();
}
