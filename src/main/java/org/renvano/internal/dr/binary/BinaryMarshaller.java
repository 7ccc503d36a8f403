package org.renvano.internal.dr.binary;

import org.renvano.internal.dr.MarshallerContext;
import org.jetbrains.annotations.Nullable;

/**
 * Marshaller of the sending cluster's binary format. Reads whole cache keys and values.
 */
public class BinaryMarshaller {
    /** Marshaller context. */
    private final MarshallerContext ctx;

    /**
     * Constructor.
     *
     * @param ctx Marshaller context.
     */
    public BinaryMarshaller(MarshallerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Unmarshals a value from its bytes.
     *
     * @param arr Marshalled value.
     * @return Unmarshalled value: a {@link BinaryObject}, a Java value or {@code null}.
     */
    @Nullable
    public Object unmarshal(byte[] arr) {
        return BinaryUtils.unmarshal(ctx, arr, 0);
    }
}
