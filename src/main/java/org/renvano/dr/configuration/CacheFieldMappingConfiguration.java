package org.renvano.dr.configuration;

import org.apache.ignite.configuration.ConfigurationTree;
import org.apache.ignite.configuration.ConfigurationValue;

/**
 * Live configuration node for one field mapping. field() reads the injected named-list key, and
 * column() reads the mapped column.
 */
public interface CacheFieldMappingConfiguration extends
        ConfigurationTree<CacheFieldMappingView, CacheFieldMappingChange> {
    /**
     * Field name.
     *
     * @return Field name.
     */
    ConfigurationValue<String> field();

    /**
     * Column name.
     *
     * @return Column name.
     */
    ConfigurationValue<String> column();

    /** {@inheritDoc} */
    @Override
    CacheFieldMappingConfiguration directProxy();
}
