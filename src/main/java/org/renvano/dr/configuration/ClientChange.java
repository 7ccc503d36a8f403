package org.renvano.dr.configuration;

import java.util.function.Consumer;

import org.apache.ignite.internal.network.configuration.IgniteClientAuthenticatorChange;
import org.apache.ignite.internal.network.configuration.SslChange;

/**
 * Mutable side of the Ignite client configuration.
 */
public interface ClientChange extends ClientView {
    /**
     * Sets port to connect to.
     *
     * @param port Port.
     * @return {@code this}
     */
    ClientChange changePort(int port);

    /**
     * Sets connect timeout in milliseconds.
     *
     * @param connectTimeout Connect timeout.
     * @return {@code this}
     */
    ClientChange changeConnectTimeout(int connectTimeout);

    /**
     * Sets metrics enabled flag.
     *
     * @param metricsEnabled Metrics enabled flag.
     * @return {@code this}
     */
    ClientChange changeMetricsEnabled(boolean metricsEnabled);

    /**
     * Sets heartbeat interval in milliseconds.
     *
     * @param heartbeatInterval Heartbeat interval.
     * @return {@code this}
     */
    ClientChange changeHeartbeatInterval(long heartbeatInterval);

    /**
     * Sets heartbeat timeout in milliseconds.
     *
     * @param heartbeatTimeout Heartbeat timeout.
     * @return {@code this}
     */
    ClientChange changeHeartbeatTimeout(long heartbeatTimeout);

    /**
     * Sets background reconnect interval in milliseconds.
     *
     * @param backgroundReconnectInterval Background reconnect interval.
     * @return {@code this}
     */
    ClientChange changeBackgroundReconnectInterval(long backgroundReconnectInterval);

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
    ClientChange changeSsl(Consumer<SslChange> ssl);

    /**
     * Sets addresses of server endpoints.
     *
     * @param addresses Addresses of server endpoints.
     * @return {@code this}
     */
    ClientChange changeAddresses(String... addresses);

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
    ClientChange changeAuthenticator(Consumer<IgniteClientAuthenticatorChange> authenticator);
}
