package org.renvano.dr.configuration;

import org.apache.ignite.configuration.annotation.ConfigValue;
import org.apache.ignite.configuration.annotation.ConfigurationRoot;
import org.apache.ignite.configuration.annotation.ConfigurationType;
import org.apache.ignite.configuration.annotation.Value;
import org.apache.ignite.configuration.validation.Range;
import org.apache.ignite.internal.network.configuration.IgniteClientAuthenticatorConfigurationSchema;
import org.apache.ignite.internal.network.configuration.SslConfigurationSchema;
import org.apache.ignite.internal.network.configuration.SslConfigurationValidator;

/** Ignite client configuration schema definition. */
@ConfigurationRoot(rootName = "clientConfig", type = ConfigurationType.LOCAL)
public class ClientConfigurationSchema {
    /** Port to connect to. */
    @Range(min = 1024, max = 0xFFFF)
    @Value(hasDefault = true)
    public final int port = 10800;

    /** Connect timeout in milliseconds. */
    @Range(min = 0)
    @Value(hasDefault = true)
    public final int connectTimeout = 5000;

    /** Metrics enabled flag. */
    @Value(hasDefault = true)
    public boolean metricsEnabled = false;

    /** Heartbeat interval. */
    @Value(hasDefault = true)
    public final long heartbeatInterval = 30000L;

    /** Heartbeat timeout. */
    @Value(hasDefault = true)
    public final long heartbeatTimeout = 5000L;

    /** Background reconnect interval. */
    @Value(hasDefault = true)
    public final long backgroundReconnectInterval = 30000L;

    /** SSL configuration. */
    @ConfigValue
    @SslConfigurationValidator
    public SslConfigurationSchema ssl;

    /** Addresses. */
    @Value(hasDefault = true)
    public String[] addresses = {""};

    /** Authenticator configuration. */
    @ConfigValue
    public IgniteClientAuthenticatorConfigurationSchema authenticator;
}
