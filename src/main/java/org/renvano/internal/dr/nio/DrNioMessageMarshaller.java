/*
 * Encodes and decodes each DR message between Java objects and the buffer bodies framed by the
 * handler. marshal picks a branch by message class and writes a type byte, then the fields.
 * unmarshal reads the type byte and rebuilds the fields in exactly the same order, so any change
 * to one side needs the matching change on the other. Strings and binary metadata go through
 * shared private helpers that both sides use symmetrically.
 */
package org.renvano.internal.dr.nio;

import io.netty.buffer.ByteBuf;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvano.internal.dr.binary.BinaryFieldMetadata;
import org.renvano.internal.dr.binary.BinaryMetadata;
import org.renvano.internal.dr.binary.BinarySchema;
import org.renvano.internal.dr.messages.DrExternalBatchRequest;
import org.renvano.internal.dr.messages.DrExternalBatchResponse;
import org.renvano.internal.dr.messages.DrExternalHandshakeRequest;
import org.renvano.internal.dr.messages.DrExternalHandshakeResponse;
import org.renvano.internal.dr.messages.DrExternalMetadataRequest;
import org.renvano.internal.dr.messages.DrExternalMetadataResponse;
import org.renvano.internal.dr.messages.DrExternalPingRequest;
import org.renvano.internal.dr.messages.DrExternalPingResponse;
import org.jetbrains.annotations.Nullable;

/**
 * Wire format of the DR messages. A message is a type byte, then its fields in order; numbers are big-endian, a
 * string is an int byte length (-1 for {@code null}) then UTF-8 bytes, a byte array an int length then the bytes.
 */
public class DrNioMessageMarshaller {
    /**
     * Type bytes that open every message; unmarshal switches on these, so each must stay unique
     * and equal on both ends.
     */
    private static final byte HANDSHAKE_REQ = 1;
    private static final byte HANDSHAKE_RESP = 2;
    private static final byte PING_REQ = 3;
    private static final byte PING_RESP = 4;
    private static final byte METADATA_REQ = 5;
    private static final byte METADATA_RESP = 6;
    private static final byte BATCH_REQ = 7;
    private static final byte BATCH_RESP = 8;

    /**
     * Writes a message.
     *
     * @param msg Message.
     * @param out Buffer to write to.
     */
    public void marshal(Object msg, ByteBuf out) {
        // Checked with instanceof in turn; a class not listed here falls through to
        // IllegalArgumentException, which the handler rethrows after releasing its buffer.
        if (msg instanceof DrExternalHandshakeRequest) {
            DrExternalHandshakeRequest req = (DrExternalHandshakeRequest) msg;

            out.writeByte(HANDSHAKE_REQ);
            writeString(out, req.protocolVersion());
            writeString(out, req.marshallerClassName());
            out.writeByte(req.dataCenterId());
            out.writeBoolean(req.awaitAcknowledge());
            // Field order here is the read order in unmarshal: two strings, a byte, a boolean,
            // then a long.
            out.writeLong(req.getTombstoneTtl());
        } else if (msg instanceof DrExternalHandshakeResponse) {
            out.writeByte(HANDSHAKE_RESP);
            writeString(out, ((DrExternalHandshakeResponse) msg).error());
        } else if (msg instanceof DrExternalPingRequest) {
            // Ping messages carry no fields, so each encodes to the single type byte.
            out.writeByte(PING_REQ);
        } else if (msg instanceof DrExternalPingResponse) {
            out.writeByte(PING_RESP);
        } else if (msg instanceof DrExternalMetadataRequest) {
            DrExternalMetadataRequest req = (DrExternalMetadataRequest) msg;

            out.writeByte(METADATA_REQ);
            out.writeInt(req.version());
            // The item count comes first so the reader knows how many metadata blocks follow; a
            // count of zero writes none.
            out.writeInt(req.binaryMetadata().size());

            for (DrExternalMetadataRequest.Item item : req.binaryMetadata()) {
                writeMetadata(out, item.value());
            }
        } else if (msg instanceof DrExternalMetadataResponse) {
            DrExternalMetadataResponse resp = (DrExternalMetadataResponse) msg;

            out.writeByte(METADATA_RESP);
            out.writeInt(resp.version());
            writeString(out, resp.error());
        } else if (msg instanceof DrExternalBatchRequest) {
            DrExternalBatchRequest req = (DrExternalBatchRequest) msg;

            out.writeByte(BATCH_REQ);
            out.writeLong(req.requestId());
            out.writeByte(req.dataCenterId());
            writeString(out, req.cacheName());
            out.writeInt(req.entryCount());
            // The data length is written right before the bytes; the reader sizes its array from
            // it, while the entry count is only carried along.
            out.writeInt(req.dataSize());
            out.writeBytes(req.data());
        } else if (msg instanceof DrExternalBatchResponse) {
            DrExternalBatchResponse resp = (DrExternalBatchResponse) msg;

            out.writeByte(BATCH_RESP);
            out.writeLong(resp.requestId());
            writeString(out, resp.error());
        } else {
            throw new IllegalArgumentException("Unknown DR message: " + msg);
        }
    }

    /**
     * Reads a message.
     *
     * @param in Buffer that holds one message.
     * @return Message.
     */
    public Object unmarshal(ByteBuf in) {
        // Consumes the type byte; the buffer is expected to hold exactly one message starting
        // here.
        byte type = in.readByte();

        switch (type) {
            case HANDSHAKE_REQ:
                // Java evaluates arguments left to right, so these reads happen in the written
                // order.
                return new DrExternalHandshakeRequest(readString(in), readString(in), in.readByte(), in.readBoolean(),
                        in.readLong());

            case HANDSHAKE_RESP:
                return new DrExternalHandshakeResponse(readString(in));

            case PING_REQ:
                return new DrExternalPingRequest();

            case PING_RESP:
                return DrExternalPingResponse.INSTANCE;

            case METADATA_REQ: {
                int ver = in.readInt();
                // The count from the wire sets both the list's initial capacity and the loop
                // bound.
                int cnt = in.readInt();
                List<DrExternalMetadataRequest.Item> items = new ArrayList<>(cnt);

                for (int i = 0; i < cnt; i++) {
                    items.add(new DrExternalMetadataRequest.Item(readMetadata(in)));
                }

                return new DrExternalMetadataRequest(ver, items);
            }

            case METADATA_RESP:
                return new DrExternalMetadataResponse(in.readInt(), readString(in));

            case BATCH_REQ: {
                long reqId = in.readLong();
                byte dcId = in.readByte();
                String cacheName = readString(in);
                int entryCnt = in.readInt();
                // The array length comes from the data size written before the bytes; readBytes
                // fills it fully or throws if fewer bytes remain.
                byte[] data = new byte[in.readInt()];

                in.readBytes(data);

                return new DrExternalBatchRequest(reqId, dcId, cacheName, entryCnt, data);
            }

            case BATCH_RESP:
                return new DrExternalBatchResponse(in.readLong(), readString(in));

            default:
                throw new IllegalArgumentException("Unknown DR message type: " + type);
        }
    }

    /**
     * Layout: type id, type name and field count, then a name and field id per field, then the
     * schema count and, per schema, its id, field count and field ids.
     */
    private static void writeMetadata(ByteBuf out, BinaryMetadata meta) {
        out.writeInt(meta.typeId());
        writeString(out, meta.typeName());
        out.writeInt(meta.fieldsMap().size());

        // Map iteration order decides the field order on the wire; that does not matter, because
        // the reader puts the fields back into a map by name.
        for (Map.Entry<String, BinaryFieldMetadata> e : meta.fieldsMap().entrySet()) {
            writeString(out, e.getKey());
            out.writeInt(e.getValue().fieldId());
        }

        out.writeInt(meta.schemas().size());

        for (BinarySchema schema : meta.schemas()) {
            out.writeInt(schema.schemaId());
            out.writeInt(schema.fieldIds().length);

            for (int fieldId : schema.fieldIds()) {
                out.writeInt(fieldId);
            }
        }
    }

    /**
     * Mirror of writeMetadata, rebuilding the fields map and the schemas keyed by schema id; a
     * repeated schema id keeps the last one read.
     */
    private static BinaryMetadata readMetadata(ByteBuf in) {
        int typeId = in.readInt();
        String typeName = readString(in);
        int fieldCnt = in.readInt();
        Map<String, BinaryFieldMetadata> fields = new HashMap<>();

        for (int i = 0; i < fieldCnt; i++) {
            fields.put(readString(in), new BinaryFieldMetadata(in.readInt()));
        }

        int schemaCnt = in.readInt();
        Int2ObjectMap<BinarySchema> schemas = new Int2ObjectOpenHashMap<>();

        for (int i = 0; i < schemaCnt; i++) {
            int schemaId = in.readInt();
            IntArrayList fieldIds = new IntArrayList();

            // Counts down from the written field count; a count of zero or less reads no ids.
            for (int j = in.readInt(); j > 0; j--) {
                fieldIds.add(in.readInt());
            }

            schemas.put(schemaId, new BinarySchema(schemaId, fieldIds));
        }

        return new BinaryMetadata(typeId, typeName, fields, schemas);
    }

    private static void writeString(ByteBuf out, @Nullable String s) {
        if (s == null) {
            // -1 marks null, which keeps it apart from an empty string of length 0.
            out.writeInt(-1);
        } else {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);

            // The length is in UTF-8 bytes, not chars: for example, a one-char string holding a
            // two-byte character gives length 2.
            out.writeInt(bytes.length);
            out.writeBytes(bytes);
        }
    }

    @Nullable
    private static String readString(ByteBuf in) {
        int len = in.readInt();

        // Any negative length reads back as null and consumes only the length int.
        return len < 0 ? null : in.readCharSequence(len, StandardCharsets.UTF_8).toString();
    }
}
