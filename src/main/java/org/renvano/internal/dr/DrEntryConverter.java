/*
 * Turns one raw versioned cache entry into a DrUpdate by flattening its key and value into tuples.
 * Binary objects are expanded field by field using the metadata and schema registered in the
 * shared BinaryContext, any other value becomes one column, and an entry with no value becomes a
 * tombstone instead of a row. Every column, in both cases, is written through the
 * TupleColumnWriter.
 */
package org.renvano.internal.dr;

import org.apache.ignite.table.Tuple;
import org.renvano.internal.dr.binary.BinaryContext;
import org.renvano.internal.dr.binary.BinaryMetadata;
import org.renvano.internal.dr.binary.BinaryObject;
import org.renvano.internal.dr.binary.BinarySchema;
import org.renvano.internal.dr.common.GridCacheRawVersionedEntry;
import org.renvano.internal.dr.mapping.TupleColumnWriter;
import org.jetbrains.annotations.Nullable;

/**
 * Converts raw DR cache entries to tuple-based updates.
 */
public class DrEntryConverter {
    /**
     * Source of binary metadata by type id; a type or schema it cannot resolve makes conversion
     * throw IllegalStateException.
     */
    private final BinaryContext binaryContext;

    private final TupleColumnWriter tupleColumnWriter;

    DrEntryConverter(BinaryContext binaryContext, TupleColumnWriter tupleColumnWriter) {
        this.binaryContext = binaryContext;
        this.tupleColumnWriter = tupleColumnWriter;
    }

    /** Entries without a value are converted to tombstones. */
    public DrUpdate convert(GridCacheRawVersionedEntry e) {
        // The key is always converted; the _key name is used only when the key is not a binary
        // object.
        Tuple key = convertToTuple(e.key(), "_key");

        // A null value marks a removal, yet the key bytes and version still travel with the
        // tombstone.
        if (e.value() != null) {
            Tuple val = convertToTuple(e.value(), "_val");

            return DrUpdate.row(key, e.keyBytes(), val, e.version());
        }

        return DrUpdate.tombstone(key, e.keyBytes(), e.version());
    }

    /**
     * A null obj is not a BinaryObject, so it reaches the writer as a single _key or _val column.
     */
    private Tuple convertToTuple(@Nullable Object obj, String defaultFieldName) {
        Tuple tuple = Tuple.create();

        if (obj instanceof BinaryObject) {
            readBinaryObject((BinaryObject) obj, tuple);
        }
        else {
            // Non-binary values go into a single column with the default name.
            tupleColumnWriter.writeValue(tuple, defaultFieldName, obj);
        }

        return tuple;
    }

    private void readBinaryObject(BinaryObject binObj, Tuple tuple) {
        int schemaId = binObj.schemaId();
        int typeId = binObj.typeId();

        BinaryMetadata metadata = binaryContext.binaryMetadata(typeId);

        if (metadata == null) {
            throw new IllegalStateException("Binary metadata not found for type: typeId=" + typeId);
        }

        BinarySchema schema = metadata.schema(schemaId);

        if (schema == null) {
            throw new IllegalStateException("Binary schema not found for type: typeId=" + typeId + ", schemaId="
                    + schemaId);
        }

        // Names come from the type-wide metadata, while each value is read by its position in this
        // object's own schema.
        for (int fieldId : schema.fieldIds()) {
            String fieldName = metadata.fieldName(fieldId);

            assert fieldName != null;

            int orderById = schema.orderById(fieldId);

            Object value = binObj.fieldByOrder(orderById);

            tupleColumnWriter.writeValue(tuple, fieldName, value);
        }
    }
}
