package org.renvano.internal.dr.binary;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.ignite.internal.tostring.IgniteToStringInclude;
import org.apache.ignite.internal.tostring.S;
import org.apache.ignite.internal.util.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/** Describing type and fields. */
public class BinaryMetadata {
    /** Version. */
    public static final int VERSION = 1;

    /** Type Id. */
    @IgniteToStringInclude(sensitive = true)
    private final int typeId;

    /** Type name. */
    @IgniteToStringInclude(sensitive = true)
    private final String typeName;

    /** Fields metadata. */
    @IgniteToStringInclude(sensitive = true)
    private final Map<String, BinaryFieldMetadata> fields;

    /** Binary schemas. */
    @IgniteToStringInclude
    private final Int2ObjectMap<BinarySchema> schemas;

    /** Field name by id. */
    private final Int2ObjectMap<String> fieldNameById;

    /**
     * Constructor.
     *
     * @param typeId Type ID.
     * @param typeName Type name.
     * @param fields Fields metadata.
     * @param schemas Binary schemas.
     */
    public BinaryMetadata(
            int typeId,
            String typeName,
            Map<String, BinaryFieldMetadata> fields,
            Int2ObjectMap<BinarySchema> schemas
    ) {
        this.typeId = typeId;
        this.typeName = typeName;
        this.fields = fields;
        this.schemas = schemas;

        fieldNameById = fields.entrySet().stream()
                .collect(CollectionUtils.toIntMapCollector(
                        entry -> entry.getValue().fieldId(),
                        Map.Entry::getKey
                ));
    }


    /**
     * Returns type ID.
     */
    public int typeId() {
        return typeId;
    }

    /**
     * Returns type name.
     */
    public String typeName() {
        return typeName;
    }

    /**
     * Returns fields metadata as map.
     *
     * @return Map of field name to field metadata.
     */
    public Map<String, BinaryFieldMetadata> fieldsMap() {
        return fields != null ? fields : Collections.emptyMap();
    }

    /**
     * Returns field name by field id.
     *
     * @return Field name.
     */
    public String fieldName(int fieldId) {
        return fieldNameById.get(fieldId);
    }

    /**
     * Returns binary schema for the schema id.
     *
     * @param schemaId Schema id.
     * @return Binary schema.
     */
    @Nullable
    public BinarySchema schema(int schemaId) {
        return schemas.get(schemaId);
    }

    /**
     * Returns binary schemas ids.
     *
     * @return Binary schemas ids.
     */
    public IntCollection schemasIds() {
        return schemas.keySet();
    }

    /**
     * Returns binary schemas.
     *
     * @return Binary schemas.
     */
    public Collection<BinarySchema> schemas() {
        return schemas.values();
    }

    @Override
    public String toString() {
        return S.toString(BinaryMetadata.class, this);
    }
}
