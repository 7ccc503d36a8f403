package org.renvano.internal.dr.binary;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.ignite.internal.lang.IgniteStringFormatter;
import org.apache.ignite.internal.util.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Context with binary type metadata. Thread-safe.
 */
public class BinaryContext {
    private final Int2ObjectMap<BinaryMetadata> binaryMeta = new Int2ObjectOpenHashMap<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Get binary schema by type ID and schema ID.
     *
     * @param typeId Type ID.
     * @param schemaId Schema ID.
     * @return Schema or {@code null} if schema is not found.
     */
    @Nullable
    public BinarySchema schema(int typeId, int schemaId) {
        lock.readLock().lock();

        try {
            BinaryMetadata metadata = binaryMeta.get(typeId);

            return metadata == null ? null : metadata.schema(schemaId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets type ID by class name.
     *
     * @param clsName Class name.
     * @return Type ID.
     */
    public int typeId(String clsName) {
        return clsName.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Gets binary type metadata by type ID.
     *
     * @param typeId Type ID.
     * @return Binary type metadata implementation or {@code null} if the metadata is not found.
     */
    @Nullable
    public BinaryMetadata binaryMetadata(int typeId) {
        lock.readLock().lock();

        try {
            return binaryMeta.get(typeId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets binary schema IDs for a specific binary type.
     *
     * @param typeId Type ID.
     * @return Schema IDs collection.
     */
    public Collection<Integer> binarySchemas(int typeId) {
        lock.readLock().lock();

        try {
            BinaryMetadata metadata = binaryMeta.get(typeId);

            return metadata == null ? List.of() : metadata.schemasIds();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Register binary metadata.
     * If metadata with same typeId has been registered, new schema would be merged with existing.
     *
     * @param metadata Binary metadata.
     */
    public void registerBinaryMetadata(BinaryMetadata metadata) {
        lock.writeLock().lock();

        try {
            int typeId = metadata.typeId();
            binaryMeta.compute(typeId, (k, val) -> {
                if (val == null) {
                    return metadata;
                } else if (!val.typeName().equals(metadata.typeName())) {
                    throw new IllegalArgumentException(IgniteStringFormatter.format("Duplicate metadata registration: "
                            + "typeId={}, typeName={}, newName={}", typeId, val.typeName(), metadata.typeName()));
                } else {
                    return mergeSchemas(val, metadata.schemas(), metadata.fieldsMap());
                }
            });
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Adds binary schema to binary context.
     *
     * @param typeId Schema's type ID.
     * @param schema New binary schema.
     */
    public void registerBinarySchema(int typeId, BinarySchema schema) {
        lock.writeLock().lock();

        try {
            BinaryMetadata meta = binaryMetadata(typeId);

            int schemaId = schema.schemaId();

            if (meta == null) {
                throw new IllegalArgumentException("BinarySchema wasn't registered. Unknown binary type id: typeId=" + typeId);
            }
            BinarySchema registeredSchema = meta.schema(schemaId);
            if (registeredSchema != null) {
                if (!Arrays.equals(registeredSchema.fieldIds(), schema.fieldIds())) {
                    throw new IllegalArgumentException(IgniteStringFormatter.format("Duplicate schema for type: schemaId={} typeId={}",
                            schemaId, typeId));
                }
                return;
            }
            meta = mergeSchemas(meta, List.of(schema), Map.of());
            binaryMeta.put(typeId, meta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static BinaryMetadata mergeSchemas(BinaryMetadata meta, Collection<BinarySchema> newSchemas,
            Map<String, BinaryFieldMetadata> newFields) {
        Int2ObjectMap<BinarySchema> schemas = Stream.concat(meta.schemas().stream(), newSchemas.stream())
                .collect(CollectionUtils.toIntMapCollector(BinarySchema::schemaId, Function.identity()));
        Map<String, BinaryFieldMetadata> fields = new HashMap<>(meta.fieldsMap());
        fields.putAll(newFields);
        return new BinaryMetadata(meta.typeId(), meta.typeName(), fields, schemas);
    }
}
