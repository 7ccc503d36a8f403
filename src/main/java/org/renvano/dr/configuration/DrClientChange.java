package org.renvano.dr.configuration;

import java.util.function.Consumer;

import org.apache.ignite.internal.network.configuration.IgniteClientAuthenticatorChange;
import org.apache.ignite.internal.network.configuration.SslChange;

/**
 * Mutable side of the DR service's Ignite client section.
 */
public interface DrClientChange extends DrClientView {
    /**
     * Sets port to connect to.
     *
     * @param port Port.
     * @return {@code this}
     */
    DrClientChange changePort(int port);

    /**
     * Sets connect timeout in milliseconds.
     *
     * @param connectTimeout Connect timeout.
     * @return {@code this}
     */
    DrClientChange changeConnectTimeout(int connectTimeout);

    /**
     * Sets metrics enabled flag.
     *
     * @param metricsEnabled Metrics enabled flag.
     * @return {@code this}
     */
    DrClientChange changeMetricsEnabled(boolean metricsEnabled);

    /**
     * Sets heartbeat interval in milliseconds.
     *
     * @param heartbeatInterval Heartbeat interval.
     * @return {@code this}
     */
    DrClientChange changeHeartbeatInterval(long heartbeatInterval);

    /**
     * Sets heartbeat timeout in milliseconds.
     *
     * @param heartbeatTimeout Heartbeat timeout.
     * @return {@code this}
     */
    DrClientChange changeHeartbeatTimeout(long heartbeatTimeout);

    /**
     * Sets background reconnect interval in milliseconds.
     *
     * @param backgroundReconnectInterval Background reconnect interval.
     * @return {@code this}
     */
    DrClientChange changeBackgroundReconnectInterval(long backgroundReconnectInterval);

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
    DrClientChange changeSsl(Consumer<SslChange> ssl);

    /**
     * Sets server endpoints.
     *
     * @param serverEndpoints Server endpoints.
     * @return {@code this}
     */
    DrClientChange changeServerEndpoints(String... serverEndpoints);

    /**
     * Authenticator configuration.
     *
     * @return Authenticator configuration change.
     */
    IgniteClientAuthenticatorChange changeAuthenticator();

    /**
     * Authenticator configuration.
     *
     * @param authenticator Authenticator configuration.
     * @return {@code this}
     */
    DrClientChange changeAuthenticator(Consumer<IgniteClientAuthenticatorChange> authenticator);
}
