package org.renvano.internal.dr.binary;

import it.unimi.dsi.fastutil.ints.IntList;

/**
 * Schema of a binary object: the IDs of its fields in the order they are written.
 */
public class BinarySchema {
    /** Schema ID. */
    private final int schemaId;

    /** Field IDs in order. */
    private final int[] fieldIds;

    /**
     * Constructor.
     *
     * @param schemaId Schema ID.
     * @param fieldIds Field IDs in order.
     */
    public BinarySchema(int schemaId, IntList fieldIds) {
        this.schemaId = schemaId;
        this.fieldIds = fieldIds.toIntArray();
    }

    /**
     * Returns schema ID.
     *
     * @return Schema ID.
     */
    public int schemaId() {
        return schemaId;
    }

    /**
     * Returns field IDs in order.
     *
     * @return Field IDs.
     */
    public int[] fieldIds() {
        return fieldIds;
    }

    /**
     * Returns the position of a field in the schema.
     *
     * @param fieldId Field ID.
     * @return Field order or {@code -1} if the schema has no such field.
     */
    public int orderById(int fieldId) {
        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i] == fieldId) {
                return i;
            }
        }

        return -1;
    }
}
