package org.renvano.dr.configuration;

import org.apache.ignite.internal.network.configuration.IgniteClientAuthenticatorView;
import org.apache.ignite.internal.network.configuration.SslView;

/**
 * Read-only snapshot of the Ignite client configuration.
 */
public interface ClientView {
    /**
     * Port to connect to.
     *
     * @return Port.
     */
    int port();

    /**
     * Connect timeout in milliseconds.
     *
     * @return Connect timeout.
     */
    int connectTimeout();

    /**
     * Metrics enabled flag.
     *
     * @return Metrics enabled flag.
     */
    boolean metricsEnabled();

    /**
     * Heartbeat interval in milliseconds.
     *
     * @return Heartbeat interval.
     */
    long heartbeatInterval();

    /**
     * Heartbeat timeout in milliseconds.
     *
     * @return Heartbeat timeout.
     */
    long heartbeatTimeout();

    /**
     * Background reconnect interval in milliseconds.
     *
     * @return Background reconnect interval.
     */
    long backgroundReconnectInterval();

    /**
     * SSL configuration.
     *
     * @return SSL configuration.
     */
    SslView ssl();

    /**
     * Addresses of server endpoints.
     *
     * @return Addresses of server endpoints.
     */
    String[] addresses();

    /**
     * Authenticator configuration.
     *
     * @return Authenticator configuration.
     */
    IgniteClientAuthenticatorView authenticator();
}
