package org.renvano.internal.dr.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.ignite.configuration.NamedListView;
import org.apache.ignite.internal.lang.IgniteStringFormatter;
import org.apache.ignite.internal.tostring.S;
import org.apache.ignite.internal.util.IgniteUtils;
import org.renvano.dr.configuration.CacheFieldMappingView;
import org.renvano.dr.configuration.CacheMappingView;
import org.jetbrains.annotations.Nullable;

/**
 * Cache Mapping descriptor. Describes mapping of cache name and field names to target table and column names.
 */
public final class CacheMapping {
    private final String cacheName;
    private final String tableName;

    private final Map<String, String> fields;

    private CacheMapping(String cacheName, String tableName, Map<String, String> fields) {
        this.cacheName = cacheName;
        this.tableName = tableName;
        this.fields = fields;
    }

    /** Returns source cache name. */
    public String cacheName() {
        return cacheName;
    }

    /** Returns target table name. */
    public String tableName() {
        return tableName;
    }

    /**
     * Returns target column name that should be used to persist provided field's value. Default {@code null} value
     * indicates that there is no mapping configured for given field name,
     * caller must fall back to default mapping rules.
     *
     * @param fieldName field name.
     */
    @Nullable
    public String columnName(String fieldName) {
        return fields.get(fieldName);
    }

    @Override
    public String toString() {
        return S.toString(
                CacheMapping.class,
                this,
                "cacheName", cacheName,
                "tableName", tableName,
                "fields", fields
        );
    }

    /** Builder of {@link CacheMapping}. */
    public static class Builder {
        private final String cacheName;

        private final Map<String, String> fields = new HashMap<>();

        @Nullable
        private String tableName;

        /** Constructs Cache Mapping builder.
         *
         * @param cacheName key cache name.
         */
        public Builder(String cacheName) {
            this.cacheName = Objects.requireNonNull(cacheName, "cacheName");
        }

        /**
         * Sets explicit mapping of cache type to target table name.
         *
         * @param tableName target table name.
         */
        public Builder tableName(@Nullable String tableName) {
            this.tableName = tableName;

            return this;
        }

        /**
         * Adds mapping of key object, or key object field, value object, or value object field to external database
         * table column.
         *
         * @param fieldName field name.
         * @param columnName column name.
         */
        public Builder addField(String fieldName, String columnName) {
            Objects.requireNonNull(fieldName, "fieldName");
            Objects.requireNonNull(columnName, "columnName");
            fields.put(fieldName, columnName);

            return this;
        }

        /** Creates new {@link CacheMapping} object with provided configuration. */
        public CacheMapping build() {
            Map<String, String> field2Column = IgniteUtils.newHashMap(fields.size());
            Map<String, String> column2Field = IgniteUtils.newHashMap(fields.size());

            for (Map.Entry<String, String> e : fields.entrySet()) {
                String fieldName = e.getKey();
                String columnName = field2Column.computeIfAbsent(fieldName, k -> e.getValue());
                String existingMapping = column2Field.put(columnName, fieldName);

                if (existingMapping != null) {
                    String message = IgniteStringFormatter.format("Cache: '{}'. Can not map field '{}' to column '{}',"
                            + " mapping to this column from field '{}' already exists", cacheName, fieldName, columnName, existingMapping);
                    throw new CacheMappingException(message);
                }
            }

            String tableNameToUse = tableName != null ? tableName : cacheName;

            return new CacheMapping(cacheName, tableNameToUse, field2Column);
        }
    }

    /** Creates mapping descriptors from config. */
    public static Map<String, CacheMapping> fromConfig(NamedListView<? extends CacheMappingView> cacheMappingList) {
        List<String> cacheNames = cacheMappingList.namedListKeys();

        Map<String, CacheMapping> caches = IgniteUtils.newHashMap(cacheNames.size());

        for (String cacheName : cacheNames) {
            CacheMappingView cacheMapping = cacheMappingList.get(cacheName);
            String tableName = cacheMapping.table() != null ? cacheMapping.table() : cacheName;
            Builder builder = new Builder(cacheName).tableName(tableName);

            NamedListView<? extends CacheFieldMappingView> cacheFields = cacheMapping.fields();
            List<String> fieldNames = cacheFields.namedListKeys();

            if (fieldNames.isEmpty()) {
                String message = IgniteStringFormatter.format("Cache '{}'. No field mapping configuration", cacheName);
                throw new CacheMappingException(message);
            }

            for (String fieldName : fieldNames) {
                CacheFieldMappingView fieldMapping = cacheFields.get(fieldName);
                builder.addField(fieldName, fieldMapping.column());
            }

            caches.put(cacheName, builder.build());
        }

        return caches;
    }
}
