/*
 * Checks low-level reading of binary objects. It covers unwrapping a wrapped object to the one
 * inside, reading the schema of an object that also carries raw data, reading a time value as UTC,
 * and refusing an unknown type code with that code in the message.
 */
package org.renvano.internal.dr.binary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.renvano.internal.dr.MarshallerContext;

class BinaryUtilsTest {
    private final MarshallerContext ctx = new MarshallerContext();

    @Test
    void unmarshalsWrappedObjectAsInnerObject() {
        // personKey of binary-format.md: id=7, region="EU".
        byte[] arr = HexFormat.of().parseHex("1b2600000067012b00dcceaae31ca95af726000000df1a5f0024000000030700000009020000004555181d"
                + "00000000");

        // The marshaller returns the inner object, so the type id and schema id are those of the
        // wrapped object.
        BinaryObject obj = (BinaryObject) ctx.binaryMarshaller().unmarshal(arr);

        assertEquals(-475345188, obj.typeId());
        assertEquals(6232799, obj.schemaId());
        // fieldByOrder follows the schema order: id first, then region.
        assertEquals(7, obj.<Integer>fieldByOrder(0));
        assertEquals("EU", obj.fieldByOrder(1));
    }

    @Test
    void readsSchemaOfObjectWithRawData() {
        // personKey of binary-format.md with a full footer and flag 0x04: raw int 5 after the fields, the raw offset
        // (36) after the footer.
        byte[] arr = HexFormat.of().parseHex("67010f00dcceaae31ca95af736000000df1a5f0028000000030700000009020000004555"
                + "050000001b0d000018f42648c81d24000000");

        // Read from offset 0; only the two named fields appear in the schema, not the raw value.
        assertArrayEquals(new int[] {3355, -934795532}, new BinaryObject(ctx, arr, 0).readSchema().fieldIds());
    }

    @Test
    void readsTimeInUtcAndRefusesUnknownCode() {
        // Time of 3661000 ms.
        assertEquals(LocalTime.of(1, 1, 1), BinaryUtils.unmarshal(ctx, HexFormat.of().parseHex("24c8dc370000000000"), 0));

        // Code 7 (char).
        BinaryObjectException e = assertThrows(BinaryObjectException.class, () -> BinaryUtils.unmarshal(ctx, new byte[] {7, 0, 0}, 0));

        // The message must name the refused code.
        assertTrue(e.getMessage().contains("7"));
    }
}
