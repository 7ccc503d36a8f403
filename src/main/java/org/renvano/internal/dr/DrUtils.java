package org.renvano.internal.dr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.internal.util.StringUtils;
import org.apache.ignite.lang.ErrorGroups;
import org.apache.ignite.lang.IgniteException;
import org.renvano.internal.dr.common.GridCacheRawVersionedEntry;
import org.renvano.internal.dr.common.GridCacheVersion;
import org.renvano.internal.dr.messages.DrExternalBatchRequest;
import org.jetbrains.annotations.Nullable;

/**
 * DR utility methods.
 *
 * <p>The data of a batch is its entries one after another, each an int key length and the key bytes, an int value
 * length (-1 for a removal) and the value bytes, then the version: int topology version, long order and byte data
 * center id. Numbers are big-endian.
 */
public final class DrUtils {
    private DrUtils() {
    }

    /**
     * Reads the entries of a batch.
     *
     * @param req Batch request.
     * @return Entries.
     */
    public static List<GridCacheRawVersionedEntry> unmarshalEntries(DrExternalBatchRequest req) {
        ByteBuffer buf = ByteBuffer.wrap(req.data());
        List<GridCacheRawVersionedEntry> entries = new ArrayList<>(req.entryCount());

        for (int i = 0; i < req.entryCount(); i++) {
            byte[] keyBytes = new byte[buf.getInt()];
            buf.get(keyBytes);

            int valLen = buf.getInt();
            byte[] valBytes = null;

            if (valLen >= 0) {
                valBytes = new byte[valLen];
                buf.get(valBytes);
            }

            GridCacheVersion ver = new GridCacheVersion(buf.getInt(), buf.getLong(), buf.get());

            entries.add(new GridCacheRawVersionedEntry(keyBytes, valBytes, ver));
        }

        return entries;
    }

    /**
     * Writes entries as the data of a batch.
     *
     * @param entries Entries.
     * @return Batch data.
     */
    public static byte[] marshalEntries(List<GridCacheRawVersionedEntry> entries) {
        int size = 0;

        for (GridCacheRawVersionedEntry e : entries) {
            size += 4 + e.keyBytes().length + 4 + (e.valueBytes() == null ? 0 : e.valueBytes().length) + 13;
        }

        ByteBuffer buf = ByteBuffer.allocate(size);

        for (GridCacheRawVersionedEntry e : entries) {
            buf.putInt(e.keyBytes().length).put(e.keyBytes());

            if (e.valueBytes() == null) {
                buf.putInt(-1);
            } else {
                buf.putInt(e.valueBytes().length).put(e.valueBytes());
            }

            buf.putInt(e.version().topologyVersion()).putLong(e.version().order()).put(e.version().dataCenterId());
        }

        return buf.array();
    }

    /**
     * Resolves a host to an address.
     *
     * @param host Host name or address; empty for all interfaces.
     * @return Address, {@code null} for all interfaces.
     */
    @Nullable
    public static InetAddress toInetAddress(String host) {
        if (StringUtils.nullOrEmpty(host)) {
            return null;
        }

        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new IgniteException(ErrorGroups.Common.ILLEGAL_ARGUMENT_ERR,
                    "Configuration parameter 'localInboundHost' cannot be resolved to local address.", e);
        }
    }
}
