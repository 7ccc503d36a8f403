package org.renvano.internal.dr.messages;

import java.util.List;

import org.apache.ignite.internal.tostring.S;
import org.renvano.internal.dr.binary.BinaryMetadata;

/**
 * Metadata request: binary type metadata of the sending cluster.
 */
public class DrExternalMetadataRequest {
    /** Metadata version. */
    private final int version;

    /** Binary metadata items. */
    private final List<Item> binaryMetadata;

    /**
     * Constructor.
     *
     * @param version Metadata version.
     * @param binaryMetadata Binary metadata items.
     */
    public DrExternalMetadataRequest(int version, List<Item> binaryMetadata) {
        this.version = version;
        this.binaryMetadata = binaryMetadata;
    }

    /** Returns metadata version. */
    public int version() {
        return version;
    }

    /** Returns binary metadata items. */
    public List<Item> binaryMetadata() {
        return binaryMetadata;
    }

    @Override
    public String toString() {
        return S.toString(DrExternalMetadataRequest.class, this);
    }

    /**
     * Binary metadata item.
     *
     * @param value Binary metadata of one type.
     */
    public record Item(BinaryMetadata value) {
    }
}
