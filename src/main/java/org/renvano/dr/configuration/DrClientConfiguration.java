package org.renvano.dr.configuration;

import org.apache.ignite.configuration.ConfigurationTree;
import org.apache.ignite.configuration.ConfigurationValue;
import org.apache.ignite.internal.network.configuration.IgniteClientAuthenticatorConfiguration;
import org.apache.ignite.internal.network.configuration.SslConfiguration;

/**
 * Live node of the DR service's Ignite client section.
 */
public interface DrClientConfiguration extends ConfigurationTree<DrClientView, DrClientChange> {
    /**
     * Port to connect to.
     *
     * @return Port.
     */
    ConfigurationValue<Integer> port();

    /**
     * Connect timeout in milliseconds.
     *
     * @return Connect timeout.
     */
    ConfigurationValue<Integer> connectTimeout();

    /**
     * Metrics enabled flag.
     *
     * @return Metrics enabled flag.
     */
    ConfigurationValue<Boolean> metricsEnabled();

    /**
     * Heartbeat interval in milliseconds.
     *
     * @return Heartbeat interval.
     */
    ConfigurationValue<Long> heartbeatInterval();

    /**
     * Heartbeat timeout in milliseconds.
     *
     * @return Heartbeat timeout.
     */
    ConfigurationValue<Long> heartbeatTimeout();

    /**
     * Background reconnect interval in milliseconds.
     *
     * @return Background reconnect interval.
     */
    ConfigurationValue<Long> backgroundReconnectInterval();

    /**
     * SSL configuration.
     *
     * @return SSL configuration.
     */
    SslConfiguration ssl();

    /**
     * Server endpoints.
     *
     * @return Server endpoints.
     */
    ConfigurationValue<String[]> serverEndpoints();

    /**
     * Authenticator configuration.
     *
     * @return Authenticator configuration.
     */
    IgniteClientAuthenticatorConfiguration authenticator();

    /** {@inheritDoc} */
    @Override
    DrClientConfiguration directProxy();
}
