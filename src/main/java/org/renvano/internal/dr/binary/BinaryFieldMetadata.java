package org.renvano.internal.dr.binary;

/**
 * Metadata of a binary type's field.
 */
public class BinaryFieldMetadata {
    /** Field ID. */
    private final int fieldId;

    /**
     * Constructor.
     *
     * @param fieldId Field ID.
     */
    public BinaryFieldMetadata(int fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Returns field ID.
     *
     * @return Field ID.
     */
    public int fieldId() {
        return fieldId;
    }
}
