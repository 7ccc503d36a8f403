package org.renvano.dr.configuration;

import java.util.function.Consumer;

import org.apache.ignite.configuration.NamedListChange;

/**
 * Mutable side of one cache mapping. Field mappings are edited through the named list, either
 * directly or through a consumer that returns this change for chaining.
 */
public interface CacheMappingChange extends CacheMappingView {
    /**
     * Sets table name.
     *
     * @param table Table name.
     * @return {@code this}
     */
    CacheMappingChange changeTable(String table);

    /**
     * Field mappings.
     *
     * @return Field mappings change.
     */
    NamedListChange<CacheFieldMappingView, CacheFieldMappingChange> changeFields();

    /**
     * Field mappings.
     *
     * @param fields Field mappings.
     * @return {@code this}
     */
    CacheMappingChange changeFields(
            Consumer<NamedListChange<CacheFieldMappingView, CacheFieldMappingChange>> fields
    );
}
