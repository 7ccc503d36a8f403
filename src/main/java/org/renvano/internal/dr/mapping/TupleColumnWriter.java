package org.renvano.internal.dr.mapping;

import org.apache.ignite.table.Tuple;
import org.jetbrains.annotations.Nullable;

/**
 * Cache data record writer. Specific objects are responsible for writing key-/value-objects and key-/value-field
 * combinations to properly mapped target data tables.
 *
 * @see CacheMapping
 */
public interface TupleColumnWriter {
    /** Returns target table name for key-/value-object. */
    String tableName();

    /**
     * Writes key-/value-object field value to tuple.
     *
     * @param tuple tuple for target data table.
     * @param fieldName field name.
     * @param value field value.
     */
    void writeValue(Tuple tuple, String fieldName, @Nullable Object value);
}
