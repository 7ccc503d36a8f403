/*
 * Schema for one field-to-column mapping: the field name is injected as the entry's key in its
 * named list, and column holds the target column.
 */
package org.renvano.dr.configuration;

import org.apache.ignite.configuration.annotation.Config;
import org.apache.ignite.configuration.annotation.InjectedName;
import org.apache.ignite.configuration.annotation.Value;

@Config
public class CacheFieldMappingConfigurationSchema {
    /** Field name. */
    @InjectedName
    public String field;

    /** Column name. */
    @Value
    public String column;
}
