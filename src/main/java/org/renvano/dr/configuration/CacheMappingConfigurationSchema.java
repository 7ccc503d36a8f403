/*
 * Schema for one cache mapping: a table value and a named list of field mappings whose key is
 * exposed under the synthetic name field.
 */
package org.renvano.dr.configuration;

import org.apache.ignite.configuration.annotation.Config;
import org.apache.ignite.configuration.annotation.NamedConfigValue;
import org.apache.ignite.configuration.annotation.Value;

@Config
public class CacheMappingConfigurationSchema {
    /** Table name. */
    @Value
    public String table;

    /** Field mappings. */
    @NamedConfigValue(syntheticKeyName = "field")
    public CacheFieldMappingConfigurationSchema fields;
}
