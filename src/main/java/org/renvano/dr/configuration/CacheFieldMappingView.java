package org.renvano.dr.configuration;

/**
 * Read-only snapshot of one field-to-column mapping, where field is the entry's list key.
 */
public interface CacheFieldMappingView {
    /**
     * Field name.
     *
     * @return Field name.
     */
    String field();

    /**
     * Column name.
     *
     * @return Column name.
     */
    String column();
}
