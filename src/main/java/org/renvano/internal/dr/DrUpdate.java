package org.renvano.internal.dr;

import org.apache.ignite.table.Tuple;
import org.renvano.internal.dr.common.GridCacheVersion;
import org.jetbrains.annotations.Nullable;

/**
 * Update of one row of a target table: a row of key and value columns, or a tombstone that removes the row with the
 * key.
 */
public class DrUpdate {
    /** Key columns. */
    private final Tuple key;

    /** Key bytes. */
    private final byte[] keyBytes;

    /** Value columns, {@code null} for a tombstone. */
    @Nullable
    private final Tuple value;

    /** Entry version. */
    private final GridCacheVersion version;

    private DrUpdate(Tuple key, byte[] keyBytes, @Nullable Tuple value, GridCacheVersion version) {
        this.key = key;
        this.keyBytes = keyBytes;
        this.value = value;
        this.version = version;
    }

    /**
     * Creates a row update.
     *
     * @param key Key columns.
     * @param keyBytes Key bytes.
     * @param value Value columns.
     * @param version Entry version.
     * @return Row update.
     */
    public static DrUpdate row(Tuple key, byte[] keyBytes, Tuple value, GridCacheVersion version) {
        return new DrUpdate(key, keyBytes, value, version);
    }

    /**
     * Creates a tombstone.
     *
     * @param key Key columns.
     * @param keyBytes Key bytes.
     * @param version Entry version.
     * @return Tombstone.
     */
    public static DrUpdate tombstone(Tuple key, byte[] keyBytes, GridCacheVersion version) {
        return new DrUpdate(key, keyBytes, null, version);
    }

    /**
     * Returns key columns.
     *
     * @return Key columns.
     */
    public Tuple key() {
        return key;
    }

    /**
     * Returns key bytes.
     *
     * @return Key bytes.
     */
    public byte[] keyBytes() {
        return keyBytes;
    }

    /**
     * Returns value columns.
     *
     * @return Value columns or {@code null} for a tombstone.
     */
    @Nullable
    public Tuple value() {
        return value;
    }

    /**
     * Returns entry version.
     *
     * @return Entry version.
     */
    public GridCacheVersion version() {
        return version;
    }
}
