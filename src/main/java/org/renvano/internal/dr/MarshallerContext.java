package org.renvano.internal.dr;

import org.renvano.internal.dr.binary.BinaryContext;
import org.renvano.internal.dr.binary.BinaryMarshaller;

/**
 * Marshaller context: the binary type metadata of the sending cluster and the marshaller that reads its objects.
 */
public class MarshallerContext {
    /** Binary context. */
    private final BinaryContext binaryContext = new BinaryContext();

    /** Binary marshaller. */
    private final BinaryMarshaller binaryMarshaller = new BinaryMarshaller(this);

    /**
     * Returns binary context.
     *
     * @return Binary context.
     */
    public BinaryContext binaryContext() {
        return binaryContext;
    }

    /**
     * Returns binary marshaller.
     *
     * @return Binary marshaller.
     */
    public BinaryMarshaller binaryMarshaller() {
        return binaryMarshaller;
    }
}
