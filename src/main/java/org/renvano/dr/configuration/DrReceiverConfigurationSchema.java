/*
 * Schema behind the dr-service-config root, stored as local configuration, nesting the receiver
 * server and client schemas and a named list of cache mappings.
 */
package org.renvano.dr.configuration;

import org.apache.ignite.configuration.annotation.ConfigValue;
import org.apache.ignite.configuration.annotation.ConfigurationRoot;
import org.apache.ignite.configuration.annotation.ConfigurationType;
import org.apache.ignite.configuration.annotation.NamedConfigValue;

/**
 * rootName and type must match the RootKey in DrReceiverConfiguration; cacheMapping entries are
 * keyed under the synthetic name cache.
 */
@ConfigurationRoot(rootName = "dr-service-config", type = ConfigurationType.LOCAL)
public class DrReceiverConfigurationSchema {
    /** DR Receiver configuration. */
    @ConfigValue
    public DrReceiverServerConfigurationSchema drReceiverConfiguration;

    /** Client configuration. */
    @ConfigValue
    public DrClientConfigurationSchema clientConfiguration;

    /** Cache mappings. */
    @NamedConfigValue(syntheticKeyName = "cache")
    public CacheMappingConfigurationSchema cacheMapping;
}
