package org.renvano.internal.dr.mapping;

import org.apache.ignite.table.Tuple;
import org.jetbrains.annotations.Nullable;

/**
 * Tuple Writer Factory. Object creates properly configured {@link TupleColumnWriter} instances for writing key
 * and value object and object field data to tuples, in accordance with cache mapping.
 */
@FunctionalInterface
public interface TupleColumnWriterFactory {
    /**
     * Returns factory which produces writers that do not use cache and field mappings but maps to data target table
     * columns directly.
     */
    TupleColumnWriterFactory IDENTITY = cacheName -> new TupleColumnWriter() {
        @Override
        public String tableName() {
            return cacheName;
        }

        @Override
        public void writeValue(Tuple tuple, String columnName, @Nullable Object value) {
            tuple.set(columnName, value);
        }
    };

    /** Returns data writer to use for key and value objects of the given cache. */
    TupleColumnWriter getWriter(String cacheName);
}
