/*
 * Typed access to one cache mapping: a table name plus a named tree of field mappings keyed by
 * field name, each read through the field mapping view and changed through the field mapping
 * change type.
 */
package org.renvano.dr.configuration;

import org.apache.ignite.configuration.ConfigurationTree;
import org.apache.ignite.configuration.ConfigurationValue;
import org.apache.ignite.configuration.NamedConfigurationTree;

/**
 * directProxy is narrowed to return this same interface type.
 */
public interface CacheMappingConfiguration extends ConfigurationTree<CacheMappingView, CacheMappingChange> {
    /**
     * Table name.
     *
     * @return Table name.
     */
    ConfigurationValue<String> table();

    /**
     * Field mappings.
     *
     * @return Field mappings.
     */
    NamedConfigurationTree<CacheFieldMappingConfiguration, CacheFieldMappingView, CacheFieldMappingChange> fields();

    /** {@inheritDoc} */
    @Override
    CacheMappingConfiguration directProxy();
}
