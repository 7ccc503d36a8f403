package org.renvano.dr.configuration;

/**
 * Mutable side of a field mapping. The field name is the list key, so only the column can be
 * changed here.
 */
public interface CacheFieldMappingChange extends CacheFieldMappingView {
    /**
     * Sets column name.
     *
     * @param column Column name.
     * @return {@code this}
     */
    CacheFieldMappingChange changeColumn(String column);
}
