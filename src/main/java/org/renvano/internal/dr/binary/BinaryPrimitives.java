package org.renvano.internal.dr.binary;

/**
 * Reads little-endian primitives from a byte array.
 */
public final class BinaryPrimitives {
    private BinaryPrimitives() {
    }

    /**
     * Reads a byte.
     *
     * @param arr Array.
     * @param off Offset.
     * @return Value.
     */
    public static byte readByte(byte[] arr, int off) {
        return arr[off];
    }

    /**
     * Reads a little-endian short.
     *
     * @param arr Array.
     * @param off Offset.
     * @return Value.
     */
    public static short readShort(byte[] arr, int off) {
        return (short) ((arr[off] & 0xff) | (arr[off + 1] & 0xff) << 8);
    }

    /**
     * Reads a little-endian int.
     *
     * @param arr Array.
     * @param off Offset.
     * @return Value.
     */
    public static int readInt(byte[] arr, int off) {
        return (arr[off] & 0xff) | (arr[off + 1] & 0xff) << 8 | (arr[off + 2] & 0xff) << 16 | (arr[off + 3] & 0xff) << 24;
    }

    /**
     * Reads a little-endian long.
     *
     * @param arr Array.
     * @param off Offset.
     * @return Value.
     */
    public static long readLong(byte[] arr, int off) {
        return (readInt(arr, off) & 0xffffffffL) | (long) readInt(arr, off + 4) << 32;
    }

    /**
     * Reads a little-endian float.
     *
     * @param arr Array.
     * @param off Offset.
     * @return Value.
     */
    public static float readFloat(byte[] arr, int off) {
        return Float.intBitsToFloat(readInt(arr, off));
    }

    /**
     * Reads a little-endian double.
     *
     * @param arr Array.
     * @param off Offset.
     * @return Value.
     */
    public static double readDouble(byte[] arr, int off) {
        return Double.longBitsToDouble(readLong(arr, off));
    }
}
