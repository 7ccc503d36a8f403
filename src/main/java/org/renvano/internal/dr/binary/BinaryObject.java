package org.renvano.internal.dr.binary;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.nio.charset.StandardCharsets;

import org.apache.ignite.internal.lang.IgniteStringFormatter;
import org.renvano.internal.dr.MarshallerContext;
import org.renvano.internal.dr.common.CacheObject;
import org.jetbrains.annotations.Nullable;

/**
 * Binary object backed by a byte array.
 *
 * <p>Header layout relative to the start offset: type at 0, protocol version at 1, flags at 2, type ID at 4,
 * total length at 12, schema ID at 16, schema offset at 20.
 */
public class BinaryObject implements CacheObject {

    /** Binary context. */
    private final MarshallerContext ctx;

    /** Array. */
    private final byte[] arr;

    /** Start offset. */
    private final int start;

    /**
     * @param ctx Binary context.
     * @param arr Array with data.
     * @param start Start binary object start offset in array.
     */
    BinaryObject(MarshallerContext ctx, byte[] arr, int start) {
        assert ctx != null;
        assert arr != null;

        this.ctx = ctx;
        this.arr = arr;
        this.start = start;

        BinaryUtils.checkProtocolVersion(BinaryPrimitives.readByte(arr, start + 1));

        byte type = BinaryPrimitives.readByte(arr, start);

        assert type == 27 || type == 103 : type;
    }

    /**
     * @param flag Flag value.
     */
    boolean isFlagSet(short flag) {
        short flags = BinaryPrimitives.readShort(arr, start + 2);

        return BinaryUtils.isFlagSet(flags, flag);
    }

    /**
     * Returns typeId.
     *
     * @return typeId.
     */
    public int typeId() {
        int off = start + 4;
        int typeId = BinaryPrimitives.readInt(arr, off);
        if (typeId == 0) {
            // Type ID is not set: the class name is stored as a string instead.
            off = start + 24;
            assert arr[off] == 9 : arr[off];
            int len = BinaryPrimitives.readInt(arr, ++off);
            String clsName = new String(arr, off + 4, len, StandardCharsets.UTF_8);

            typeId = ctx.binaryContext().typeId(clsName);
        }
        return typeId;
    }

    /**
     * Gets value of the field by the field order.
     *
     * @param order order of the field.
     * @return Field value.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <F> F fieldByOrder(int order) {
        if (order == -1) {
            return null;
        }

        assert hasSchema();
        assert isFlagSet((short) 1);

        int footerStart = start + BinaryPrimitives.readInt(arr, start + 20);

        short flags = BinaryPrimitives.readShort(arr, start + 2);
        int fieldIdLen = BinaryUtils.fieldIdLength(flags);
        int fieldOffLen = BinaryUtils.fieldOffsetLength(flags);

        int fieldOffsetPos = footerStart + (order * (fieldIdLen + fieldOffLen)) + fieldIdLen;

        int fieldPos;

        if (fieldOffLen == 1) {
            fieldPos = start + (BinaryPrimitives.readByte(arr, fieldOffsetPos) & 0xff);
        } else if (fieldOffLen == 2) {
            fieldPos = start + (BinaryPrimitives.readShort(arr, fieldOffsetPos) & 0xffff);
        } else {
            // Offset is integer.
            fieldPos = start + BinaryPrimitives.readInt(arr, fieldOffsetPos);
        }

        return (F) BinaryUtils.unmarshal(ctx, arr, fieldPos);
    }

    /**
     * @return {@code True} if schema exists.
     */
    public boolean hasSchema() {
        short flags = BinaryPrimitives.readShort(arr, start + 2);

        return BinaryUtils.hasSchema(flags);
    }

    /**
     * @return Schema ID;
     */
    public int schemaId() {
        return BinaryPrimitives.readInt(arr, start + 16);
    }

    /**
     * Read schema after unmarshalling of binary object.
     *
     * @return Schema.
     */
    public BinarySchema readSchema() {
        short flags = BinaryPrimitives.readShort(arr, start + 2);

        assert BinaryUtils.hasSchema(flags);

        if (BinaryUtils.isCompactFooter(flags)) {
            throw new BinaryObjectException(IgniteStringFormatter.format("Can't read schema for object with compact footer: [typeId={}, schemaId={}",
                    BinaryPrimitives.readInt(arr, start + 4),
                    BinaryPrimitives.readInt(arr, start + 16)));
        }

        int fieldOffLen = BinaryUtils.fieldOffsetLength(flags);

        int offset = BinaryPrimitives.readInt(arr, start + 20);
        int len = BinaryPrimitives.readInt(arr, start + 12);

        if (offset < 0 || len < offset || len > arr.length - start) {
            throw new BinaryObjectException(IgniteStringFormatter.format(
                    "Invalid binary object footer: [typeId={}, schemaId={}, schemaOffset={}, length={}, available={}]",
                    BinaryPrimitives.readInt(arr, start + 4),
                    BinaryPrimitives.readInt(arr, start + 16),
                    offset,
                    len,
                    arr.length - start));
        }

        int footerStart = this.start + offset;
        // With raw data (flag 0x04) the footer's last int is the raw data offset, not a footer entry.
        int footerLen = len - offset - (BinaryUtils.isFlagSet(flags, (short) 4) ? 4 : 0);

        // Each footer entry is a 4-byte field ID followed by the field offset.
        IntList fields = readFieldList(footerStart, footerLen, 4 + fieldOffLen);

        return new BinarySchema(schemaId(), fields);
    }

    /**
     * Read field list.
     *
     * @param startOffset Start offset.
     * @param length Array length.
     * @param listEntrySize Entry size.
     */
    private IntList readFieldList(int startOffset, int length, int listEntrySize) {
        IntList fields = new IntArrayList(length / listEntrySize);

        int searchEnd = startOffset + length;

        for (int searchPos = startOffset; searchPos < searchEnd; searchPos += listEntrySize) {
            int fieldId = BinaryPrimitives.readInt(arr, searchPos);

            fields.add(fieldId);
        }

        return fields;
    }
}
