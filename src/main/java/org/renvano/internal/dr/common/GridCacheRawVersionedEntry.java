package org.renvano.internal.dr.common;

import org.renvano.internal.dr.binary.BinaryMarshaller;
import org.jetbrains.annotations.Nullable;

/**
 * Cache entry as the sending cluster replicates it: marshalled key and value bytes with the entry's version. An entry
 * without value bytes is a removal.
 */
public class GridCacheRawVersionedEntry {
    /** Key bytes. */
    private final byte[] keyBytes;

    /** Value bytes, {@code null} for a removal. */
    @Nullable
    private final byte[] valBytes;

    /** Version. */
    private final GridCacheVersion ver;

    /** Unmarshalled key. */
    private Object key;

    /** Unmarshalled value. */
    @Nullable
    private Object val;

    /**
     * Constructor.
     *
     * @param keyBytes Key bytes.
     * @param valBytes Value bytes, {@code null} for a removal.
     * @param ver Version.
     */
    public GridCacheRawVersionedEntry(byte[] keyBytes, @Nullable byte[] valBytes, GridCacheVersion ver) {
        this.keyBytes = keyBytes;
        this.valBytes = valBytes;
        this.ver = ver;
    }

    /**
     * Unmarshals the key and the value.
     *
     * @param marsh Marshaller.
     */
    public void unmarshal(BinaryMarshaller marsh) {
        key = marsh.unmarshal(keyBytes);
        val = valBytes == null ? null : marsh.unmarshal(valBytes);
    }

    /**
     * Returns the key, once unmarshalled.
     *
     * @return Key.
     */
    public Object key() {
        return key;
    }

    /**
     * Returns the value, once unmarshalled.
     *
     * @return Value or {@code null} for a removal.
     */
    @Nullable
    public Object value() {
        return val;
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
     * Returns value bytes.
     *
     * @return Value bytes or {@code null} for a removal.
     */
    @Nullable
    public byte[] valueBytes() {
        return valBytes;
    }

    /**
     * Returns version.
     *
     * @return Version.
     */
    public GridCacheVersion version() {
        return ver;
    }
}
