package org.renvano.dr.configuration;

import org.apache.ignite.configuration.NamedListView;

/**
 * Read-only snapshot of a cache mapping: the target table and the field mappings keyed by field.
 */
public interface CacheMappingView {
    /**
     * Table name.
     *
     * @return Table name.
     */
    String table();

    /**
     * Field mappings.
     *
     * @return Field mappings.
     */
    NamedListView<? extends CacheFieldMappingView> fields();
}
