/*
 * Typed root of the local dr-service-config tree, registered through KEY, grouping the receiver
 * server settings, the client settings and a named list of cache mappings.
 */
package org.renvano.dr.configuration;

import org.apache.ignite.configuration.ConfigurationTree;
import org.apache.ignite.configuration.NamedConfigurationTree;
import org.apache.ignite.configuration.RootKey;
import org.apache.ignite.configuration.annotation.ConfigurationType;

/**
 * Resolving a column goes cacheMapping by cache name, then fields by field name, then column;
 * table on the same cache entry gives the target table.
 */
public interface DrReceiverConfiguration extends ConfigurationTree<DrReceiverView, DrReceiverChange> {

    /** Configuration root key. */
    RootKey<DrReceiverConfiguration, DrReceiverView, DrReceiverChange> KEY =
            new RootKey<>("dr-service-config", ConfigurationType.LOCAL, DrReceiverConfigurationSchema.class, false);

    /**
     * DR Receiver configuration.
     *
     * @return DR Receiver configuration.
     */
    DrReceiverServerConfiguration drReceiverConfiguration();

    /**
     * Client configuration.
     *
     * @return Client configuration.
     */
    DrClientConfiguration clientConfiguration();

    /**
     * Cache mappings.
     *
     * @return Cache mappings.
     */
    NamedConfigurationTree<CacheMappingConfiguration, CacheMappingView, CacheMappingChange> cacheMapping();

    /** {@inheritDoc} */
    @Override
    DrReceiverConfiguration directProxy();
}
