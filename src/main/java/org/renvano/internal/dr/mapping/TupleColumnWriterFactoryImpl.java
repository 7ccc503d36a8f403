/*
 * Hands out one tuple writer per cache name. Caches with a configured mapping get a writer that
 * targets the mapped table and renames fields to their mapped columns. Any other cache name gets
 * an identity writer on first request, which is then kept in the same concurrent map.
 */
package org.renvano.internal.dr.mapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.table.Tuple;
import org.jetbrains.annotations.Nullable;

/**
 * Tuple Writer Factory Implementation. Instances of this class build data writer instances according to cache mappings
 * configured by cache name.
 */
public class TupleColumnWriterFactoryImpl implements TupleColumnWriterFactory {
    private final ConcurrentHashMap<String, TupleColumnWriter> writers;

    /** Constructs new instance of this class out of configured cache map. */
    public TupleColumnWriterFactoryImpl(Map<String, CacheMapping> cacheMappings) {
        ConcurrentHashMap<String, TupleColumnWriter> writers = new ConcurrentHashMap<>(cacheMappings.size());

        for (Map.Entry<String, CacheMapping> entry : cacheMappings.entrySet()) {
            CacheMapping cacheMapping = entry.getValue();
            // Keyed by the mapping's own cache name, not by the entry key.
            writers.put(cacheMapping.cacheName(), new TupleFieldWriterImpl(cacheMapping));
        }

        this.writers = writers;
    }

    @Override
    public TupleColumnWriter getWriter(String cacheName) {
        // Unknown caches get the identity writer, which uses the cache name as the table and field
        // names as columns. It is stored so later calls return the same instance.
        return writers.computeIfAbsent(cacheName, TupleColumnWriterFactory.IDENTITY::getWriter);
    }

    private static class TupleFieldWriterImpl implements TupleColumnWriter {
        private final CacheMapping cacheMapping;

        TupleFieldWriterImpl(CacheMapping cacheMapping) {
            this.cacheMapping = cacheMapping;
        }

        @Override
        public String tableName() {
            return cacheMapping.tableName();
        }

        @Override
        public void writeValue(Tuple tuple, String fieldName, @Nullable Object value) {
            String columnName = cacheMapping.columnName(fieldName);

            // Unmapped fields fall back to their own name, so field "id" with no mapping is
            // written to column "id".
            if (columnName == null) {
                columnName = fieldName;
            }

            tuple.set(columnName, value);
        }
    }
}
