package org.renvano.dr.configuration;

import org.apache.ignite.configuration.annotation.Config;
import org.apache.ignite.configuration.annotation.ConfigValue;
import org.apache.ignite.configuration.annotation.Value;
import org.apache.ignite.internal.network.configuration.SslConfigurationSchema;
import org.apache.ignite.internal.network.configuration.SslConfigurationValidator;

/**
 * DR receiver server configuration schema. Every value has a default, so an empty section starts
 * a receiver on all interfaces at port 49000.
 */
@Config
public class DrReceiverServerConfigurationSchema {
    /** Host to listen on. Empty means all interfaces. */
    @Value(hasDefault = true)
    public String inboundHost = "";

    /** Port to listen on. */
    @Value(hasDefault = true)
    public int inboundPort = 49000;

    /** The one sender data center id accepted. */
    @Value(hasDefault = true)
    public byte dataCenterId = 1;

    /** Tombstone TTL in milliseconds. */
    @Value(hasDefault = true)
    public long tombstoneTtl = 1_800_000L;

    /** Number of acceptor threads. */
    @Value(hasDefault = true)
    public int selectorCnt = 1;

    /** Number of connection I/O threads. */
    @Value(hasDefault = true)
    public int workerThreads = 4;

    /** Read idle timeout in milliseconds. */
    @Value(hasDefault = true)
    public int idleTimeout = 60_000;

    /** Write idle timeout in milliseconds. */
    @Value(hasDefault = true)
    public int writeTimeout = 60_000;

    /** TCP_NODELAY flag. */
    @Value(hasDefault = true)
    public boolean tcpNodelay = true;

    /** Socket receive buffer size. 0 means the OS default. */
    @Value(hasDefault = true)
    public int socketReceiveBufferSize = 0;

    /** Socket send buffer size. 0 means the OS default. */
    @Value(hasDefault = true)
    public int socketSendBufferSize = 0;

    /** SSL configuration. */
    @ConfigValue
    @SslConfigurationValidator
    public SslConfigurationSchema ssl;
}
