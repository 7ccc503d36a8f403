package org.renvano.internal.dr.binary;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.UUID;

import org.apache.ignite.internal.lang.IgniteStringFormatter;
import org.renvano.internal.dr.MarshallerContext;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities to read the binary format.
 */
public final class BinaryUtils {
    /** Protocol version. */
    private static final byte PROTO_VER = 1;

    /** Flag: has schema. */
    private static final short FLAG_HAS_SCHEMA = 0x0002;

    /** Flag: field offsets are 1 byte. */
    private static final short FLAG_OFFSET_ONE_BYTE = 0x0008;

    /** Flag: field offsets are 2 bytes. */
    private static final short FLAG_OFFSET_TWO_BYTES = 0x0010;

    /** Flag: compact footer, without field IDs. */
    private static final short FLAG_COMPACT_FOOTER = 0x0020;

    private BinaryUtils() {
    }

    /**
     * Checks the protocol version.
     *
     * @param protoVer Protocol version.
     * @throws BinaryObjectException If the version is not supported.
     */
    public static void checkProtocolVersion(byte protoVer) {
        if (protoVer != PROTO_VER) {
            throw new BinaryObjectException(IgniteStringFormatter.format("Unsupported protocol version: {}", protoVer));
        }
    }

    /**
     * Checks whether a flag is set.
     *
     * @param flags Flags.
     * @param flag Flag to check.
     * @return {@code True} if the flag is set.
     */
    public static boolean isFlagSet(short flags, short flag) {
        return (flags & flag) == flag;
    }

    /**
     * Checks whether an object has a schema.
     *
     * @param flags Flags.
     * @return {@code True} if the object has fields and a footer.
     */
    public static boolean hasSchema(short flags) {
        return isFlagSet(flags, FLAG_HAS_SCHEMA);
    }

    /**
     * Checks whether the footer is compact.
     *
     * @param flags Flags.
     * @return {@code True} if the footer holds no field IDs.
     */
    public static boolean isCompactFooter(short flags) {
        return isFlagSet(flags, FLAG_COMPACT_FOOTER);
    }

    /**
     * Returns the length of a field ID in the footer.
     *
     * @param flags Flags.
     * @return {@code 0} for a compact footer, {@code 4} otherwise.
     */
    public static int fieldIdLength(short flags) {
        return isCompactFooter(flags) ? 0 : 4;
    }

    /**
     * Returns the length of a field offset in the footer.
     *
     * @param flags Flags.
     * @return {@code 1}, {@code 2} or {@code 4}.
     */
    public static int fieldOffsetLength(short flags) {
        if (isFlagSet(flags, FLAG_OFFSET_ONE_BYTE)) {
            return 1;
        }

        return isFlagSet(flags, FLAG_OFFSET_TWO_BYTES) ? 2 : 4;
    }

    /**
     * Reads the value at a position: its type code, then its payload.
     *
     * @param ctx Marshaller context.
     * @param arr Array.
     * @param pos Position of the type code.
     * @return A {@link BinaryObject}, a Java value or {@code null}.
     * @throws BinaryObjectException If the type code is not supported.
     */
    @Nullable
    public static Object unmarshal(MarshallerContext ctx, byte[] arr, int pos) {
        byte type = BinaryPrimitives.readByte(arr, pos);
        int off = pos + 1;

        switch (type) {
            case 1: // byte
                return BinaryPrimitives.readByte(arr, off);
            case 2: // short
                return BinaryPrimitives.readShort(arr, off);
            case 3: // int
                return BinaryPrimitives.readInt(arr, off);
            case 4: // long
                return BinaryPrimitives.readLong(arr, off);
            case 5: // float
                return BinaryPrimitives.readFloat(arr, off);
            case 6: // double
                return BinaryPrimitives.readDouble(arr, off);
            case 8: // boolean
                return BinaryPrimitives.readByte(arr, off) != 0;
            case 9: // String
                return new String(arr, off + 4, BinaryPrimitives.readInt(arr, off), StandardCharsets.UTF_8);
            case 10: // UUID
                return new UUID(BinaryPrimitives.readLong(arr, off), BinaryPrimitives.readLong(arr, off + 8));
            case 11: // Date
                return Instant.ofEpochMilli(BinaryPrimitives.readLong(arr, off));
            case 12: // byte[]
                return Arrays.copyOfRange(arr, off + 4, off + 4 + BinaryPrimitives.readInt(arr, off));
            case 27: { // Wrapped object: length, the bytes, then the object's offset within them.
                int len = BinaryPrimitives.readInt(arr, off);

                return new BinaryObject(ctx, arr, off + 4 + BinaryPrimitives.readInt(arr, off + 4 + len));
            }
            case 30: // decimal
                return readDecimal(arr, off);
            case 33: // Timestamp
                return Instant.ofEpochMilli(BinaryPrimitives.readLong(arr, off)).plusNanos(BinaryPrimitives.readInt(arr, off + 8));
            case 36: // Time
                return LocalTime.ofInstant(Instant.ofEpochMilli(BinaryPrimitives.readLong(arr, off)), ZoneOffset.UTC);
            case 101: // null
                return null;
            case 103: // object
                return new BinaryObject(ctx, arr, pos);
            default:
                throw new BinaryObjectException(IgniteStringFormatter.format("Unsupported type code: {}", type));
        }
    }

    /**
     * Reads a decimal: scale, length, then the big-endian magnitude whose top bit is the sign.
     */
    private static BigDecimal readDecimal(byte[] arr, int off) {
        int scale = BinaryPrimitives.readInt(arr, off);
        int len = BinaryPrimitives.readInt(arr, off + 4);

        byte[] mag = Arrays.copyOfRange(arr, off + 8, off + 8 + len);

        boolean negative = mag[0] < 0;

        mag[0] &= 0x7f;

        BigInteger unscaled = new BigInteger(mag);

        return new BigDecimal(negative ? unscaled.negate() : unscaled, scale);
    }
}
