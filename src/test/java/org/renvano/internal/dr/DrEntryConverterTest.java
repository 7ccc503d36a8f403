/*
 * Checks the conversion of replicated cache entries into key and value tuples. Each test registers
 * binary metadata in its own MarshallerContext. Then convert builds a raw versioned entry from key
 * and value bytes, unmarshals it with that context's marshaller and hands it to a DrEntryConverter
 * over the same binary context. The converter writes columns under the unchanged field names. The
 * cases cover compact and full footers, a primitive key, a large object, a type found through its
 * class name, missing metadata or schema, and a type whose metadata arrives again with a second
 * schema.
 */
package org.renvano.internal.dr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.ignite.table.Tuple;
import org.junit.jupiter.api.Test;
import org.renvano.internal.dr.binary.BinaryFieldMetadata;
import org.renvano.internal.dr.binary.BinaryMetadata;
import org.renvano.internal.dr.binary.BinarySchema;
import org.renvano.internal.dr.common.GridCacheRawVersionedEntry;
import org.renvano.internal.dr.common.GridCacheVersion;
import org.renvano.internal.dr.mapping.TupleColumnWriterFactory;
import org.jetbrains.annotations.Nullable;

/** Vectors of binary-format.md, wrapped (code 27) as the API marshals them. */
class DrEntryConverterTest {
    /**
     * Order matters: meta gives the schema one field id per name in this order, so the schema's
     * field ids follow this sequence.
     */
    private static final String PERSON_FIELDS = "id name salary uid ts d active score big small tiny ratio bytes none";

    /**
     * Checked against the same expectations as PERSON_FULL, so both footer forms must yield
     * identical values.
     */
    private static final String PERSON_COMPACT = "1b8c00000067012b00a3e8b7f67819ffbd8c000000210a27777e00000003070000000903000000416e6e1e02"
            + "0000000200000084e20a0100000000000000020000000000000021e803000000000000000000000bd00700000000000008010600000000000004"
            + "400400f2052a0100000002fdff0109050000003f0c0300000001020365181d2530414e5759626b6e70757d00000000";

    private static final String PERSON_FULL = "1bc400000067010b00a3e8b7f67819ffbdc4000000210a27777e00000003070000000903000000416e6e1e02"
            + "0000000200000084e20a0100000000000000020000000000000021e803000000000000000000000bd00700000000000008010600000000000004"
            + "400400f2052a0100000002fdff0109050000003f0c03000000010203651b0d0000188b7a33001dcac9c6c92550c40100307f0e000041640000004e"
            + "067f2fab57923e830659007d010062079587066b005336006e0b507406706bc09d057538af33007d00000000";

    /**
     * The repeated pair adds 300 bytes, read back as a 300-character text, so anything stored
     * after it sits past offset 255.
     */
    private static final String NOTE = "1b5601000067013300c0f8b685c6bae4f7560100005907d6e752010000092c010000" + "78".repeat(300)
            + "0401000000000000001800490100000000";

    /**
     * Same bytes as the key vector in BinaryUtilsTest; it converts only with the metadata
     * registerPersonKey supplies.
     */
    private static final String PERSON_KEY = "1b2600000067012b00dcceaae31ca95af726000000df1a5f0024000000030700000009020000004555181d"
            + "00000000";

    /**
     * Read only after convertsFieldAddedByLaterMetadata has registered the type a second time with
     * a new schema.
     */
    private static final String PERSON_V2 = "1b2d00000067012b00a3e8b7f6113cb8792d0000001d032eda2a00000003080000000903000000426f6203"
            + "29000000181d2500000000";

    /**
     * Passed as is, not through inner; the test expects it as the single column _key holding 42.
     */
    private static final byte[] INT_KEY = HexFormat.of().parseHex("032a000000");

    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty context
     * and registrations never leak between tests.
     */
    private final MarshallerContext ctx = new MarshallerContext();

    /** Metadata of a type with one schema of the fields, whose ids are the hash codes of their (lower-case) names. */
    private static BinaryMetadata meta(int typeId, String typeName, int schemaId, String fields) {
        IntArrayList ids = new IntArrayList();
        Map<String, BinaryFieldMetadata> fieldMap = new HashMap<>();

        // One id per name in split order, each also recorded in the field map under its name; for
        // "id region" the ids are "id".hashCode() then "region".hashCode().
        for (String f : fields.split(" ")) {
            ids.add(f.hashCode());
            fieldMap.put(f, new BinaryFieldMetadata(f.hashCode()));
        }

        Int2ObjectOpenHashMap<BinarySchema> schemas = new Int2ObjectOpenHashMap<>();
        // Only one schema per call; a second schema needs a second registration, as
        // convertsFieldAddedByLaterMetadata does.
        schemas.put(schemaId, new BinarySchema(schemaId, ids));

        return new BinaryMetadata(typeId, typeName, fieldMap, schemas);
    }

    /** A cache entry's bytes: the object inside the wrapper, whose offset there is 0. */
    private static byte[] inner(String wrapped) {
        byte[] arr = HexFormat.of().parseHex(wrapped);

        // Keeps the bytes from index 5 up to four before the end, so a vector of n bytes yields n
        // - 9 bytes with the inner object at index 0.
        return Arrays.copyOfRange(arr, 5, arr.length - 4);
    }

    private DrUpdate convert(byte[] key, byte @Nullable [] val) {
        GridCacheRawVersionedEntry e = new GridCacheRawVersionedEntry(key, val, new GridCacheVersion(1, 1, (byte) 1));

        // Unmarshalling and conversion share one MarshallerContext, so the metadata a test
        // registered is seen by both steps.
        e.unmarshal(ctx.binaryMarshaller());

        // With the identity writer the tuple columns carry the field names, which is why the
        // assertions read id, name and region directly.
        return new DrEntryConverter(ctx.binaryContext(), TupleColumnWriterFactory.IDENTITY.getWriter("cache")).convert(e);
    }

    private void registerPersonKey(int schemaId) {
        ctx.binaryContext().registerBinaryMetadata(meta(-475345188, "org.example.PersonKey", schemaId, "id region"));
    }

    @Test
    void convertsObjectsWithCompactAndFullFooter() {
        // Key and value are both converted, so both types need metadata before convert runs.
        registerPersonKey(6232799);
        ctx.binaryContext().registerBinaryMetadata(meta(-155719517, "org.example.Person", 1999047201, PERSON_FIELDS));

        for (String person : List.of(PERSON_COMPACT, PERSON_FULL)) {
            DrUpdate u = convert(inner(PERSON_KEY), inner(person));

            assertEquals(7, u.key().intValue("id"));
            assertEquals("EU", u.key().stringValue("region"));

            Tuple v = u.value();

            assertEquals(7, v.intValue("id"));
            assertEquals("Ann", v.stringValue("name"));
            // BigDecimal.equals compares scale too, so the value must come back as -12.50 with
            // scale 2, not as -12.5.
            assertEquals(new BigDecimal("-12.50"), v.value("salary"));
            assertEquals(new UUID(1, 2), v.value("uid"));
            assertEquals(Instant.ofEpochMilli(1000), v.value("ts"));
            assertEquals(Instant.ofEpochMilli(2000), v.value("d"));
            assertEquals(true, v.value("active"));
            assertEquals(2.5, v.doubleValue("score"));
            assertEquals(5_000_000_000L, v.longValue("big"));
            assertEquals((short) -3, v.shortValue("small"));
            assertEquals((byte) 9, v.byteValue("tiny"));
            assertEquals(0.5f, v.floatValue("ratio"));
            assertArrayEquals(new byte[] {1, 2, 3}, v.value("bytes"));
            // A field listed in the schema but holding null still appears, as a null column.
            assertNull(v.value("none"));
        }
    }

    @Test
    void convertsPrimitiveKeyAndTwoByteOffsets() {
        ctx.binaryContext().registerBinaryMetadata(meta(-2051606336, "org.example.Note", -405403815, "text id"));

        DrUpdate u = convert(INT_KEY, inner(NOTE));

        assertEquals(42, u.key().intValue("_key"));
        assertEquals("x".repeat(300), u.value().stringValue("text"));
        assertEquals(1L, u.value().longValue("id"));
    }

    @Test
    void findsTypeOfObjectWithClassName() {
        registerPersonKey(6232799);

        // personKey with type id 0 and the string "org.example.PersonKey" at offset 24.
        byte[] key = HexFormat.of().parseHex("67012b00000000001ca95af740000000df1a5f003e00000009150000006f72672e6578616d706c652e5065"
                + "72736f6e4b65790307000000090200000045553237");

        // A null value is accepted: only the key is converted and checked.
        assertEquals("EU", convert(key, null).key().stringValue("region"));
    }

    @Test
    void failsWithoutMetadataOrSchema() {
        // Nothing is registered yet, so the lookup of the key's type fails first.
        assertTrue(assertThrows(IllegalStateException.class, () -> convert(inner(PERSON_KEY), null))
                .getMessage().contains("metadata not found"));

        // Schema id 1 differs from the key's schema id, so the type is now found but its schema is
        // not.
        registerPersonKey(1);

        assertTrue(assertThrows(IllegalStateException.class, () -> convert(inner(PERSON_KEY), null))
                .getMessage().contains("schema not found"));
    }

    /** The sender sends a type's metadata again, with a new schema and an added field. */
    @Test
    void convertsFieldAddedByLaterMetadata() {
        ctx.binaryContext().registerBinaryMetadata(meta(-155719517, "org.example.Person", 1999047201, PERSON_FIELDS));
        // Same type id and name with another schema id: this registration adds a schema rather
        // than being refused.
        ctx.binaryContext().registerBinaryMetadata(meta(-155719517, "org.example.Person", -634518755, "id name age"));

        Tuple v = convert(INT_KEY, inner(PERSON_V2)).value();

        assertEquals("Bob", v.stringValue("name"));
        // age exists only in the second schema, so reading it shows that the later schema served
        // this object.
        assertEquals(41, v.intValue("age"));
    }
}
