package org.renvano.dr.configuration;

import org.apache.ignite.configuration.ConfigurationTree;
import org.apache.ignite.configuration.ConfigurationValue;
import org.apache.ignite.configuration.RootKey;
import org.apache.ignite.configuration.annotation.ConfigurationType;
import org.apache.ignite.internal.network.configuration.IgniteClientAuthenticatorConfiguration;
import org.apache.ignite.internal.network.configuration.SslConfiguration;

/**
 * Ignite client configuration.
 */
public interface ClientConfiguration extends ConfigurationTree<ClientView, ClientChange> {
    /** Configuration root key. */
    RootKey<ClientConfiguration, ClientView, ClientChange> KEY =
            new RootKey<>("clientConfig", ConfigurationType.LOCAL, ClientConfigurationSchema.class, false);

    /**
     * Returns the client connector TCP port.
     *
     * @return Client connector port.
     */
    ConfigurationValue<Integer> port();

    /**
     * Returns the client connector connect timeout in milliseconds.
     *
     * @return Client connect timeout.
     */
    ConfigurationValue<Integer> connectTimeout();

    /**
     * Returns {@code true} if clients must store metrics.
     *
     * @return boolean flag.
     */
    ConfigurationValue<Boolean> metricsEnabled();

    /**
     * Returns the client heartbeat interval in milliseconds.
     *
     * @return Client heartbeat interval.
     */
    ConfigurationValue<Long> heartbeatInterval();

    /**
     * Returns the client heartbeat ack timeout in milliseconds.
     *
     * @return Client heartbeat ack timeout.
     */
    ConfigurationValue<Long> heartbeatTimeout();

    /**
     * Returns the client background reconnection interval in milliseconds.
     *
     * @return Client background reconnect interval.
     */
    ConfigurationValue<Long> backgroundReconnectInterval();

    /**
     * Returns SSL configuration.
     *
     * @return SSL config.
     */
    SslConfiguration ssl();

    /**
     * Returns addresses of server endpoints.
     *
     * @return Server endpoints.
     */
    ConfigurationValue<String[]> addresses();

    /**
     * Returns client authenticator configuration.
     *
     * @return Client authenticator config.
     */
    IgniteClientAuthenticatorConfiguration authenticator();

    /** {@inheritDoc} */
    @Override
    ClientConfiguration directProxy();
}
