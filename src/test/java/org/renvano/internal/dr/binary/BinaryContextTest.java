/*
 * Checks BinaryContext registration rules. A type id may hold one type name, and a schema id
 * within a type may hold one field list; new schema ids are added alongside the old ones.
 */
package org.renvano.internal.dr.binary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The merge of a type's metadata sent again is tested with DrEntryConverterTest's vectors. */
class BinaryContextTest {
    private final BinaryContext ctx = new BinaryContext();

    /**
     * Type id 7, schema 1 with field 10; only the type name varies.
     */
    private static BinaryMetadata meta(String typeName) {
        Int2ObjectOpenHashMap<BinarySchema> schemas = new Int2ObjectOpenHashMap<>();
        schemas.put(1, new BinarySchema(1, IntList.of(10)));

        return new BinaryMetadata(7, typeName, Map.of(), schemas);
    }

    @Test
    void refusesSecondTypeNameUnderOneTypeId() {
        ctx.registerBinaryMetadata(meta("A"));

        // Same type id 7 with a different name is refused.
        assertThrows(IllegalArgumentException.class, () -> ctx.registerBinaryMetadata(meta("B")));
    }

    @Test
    void registersSchemaOncePerSchemaId() {
        ctx.registerBinaryMetadata(meta("A"));

        // Registering schema 1 again with the same fields is accepted; with other fields it is
        // refused.
        ctx.registerBinarySchema(7, new BinarySchema(1, IntList.of(10)));
        assertThrows(IllegalArgumentException.class, () -> ctx.registerBinarySchema(7, new BinarySchema(1, IntList.of(11))));

        ctx.registerBinarySchema(7, new BinarySchema(2, IntList.of(11)));
        // The new schema 2 is added and schema 1 keeps its original field list.
        assertArrayEquals(new int[] {11}, ctx.schema(7, 2).fieldIds());
        assertArrayEquals(new int[] {10}, ctx.schema(7, 1).fieldIds());
    }
}
