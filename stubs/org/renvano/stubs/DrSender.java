/*
 * Stand-in for the sending cluster's DR sender, written for this project's runs and tests: it connects to the DR
 * receiver, sends a handshake, binary type metadata, batches of cache entries read from a HOCON file and a ping,
 * and prints the responses.
 */
package org.renvano.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.TrustManagerFactory;
import org.renvano.internal.dr.DrUtils;
import org.renvano.internal.dr.binary.BinaryFieldMetadata;
import org.renvano.internal.dr.binary.BinaryMetadata;
import org.renvano.internal.dr.binary.BinarySchema;
import org.renvano.internal.dr.common.GridCacheRawVersionedEntry;
import org.renvano.internal.dr.common.GridCacheVersion;
import org.renvano.internal.dr.messages.DrExternalBatchRequest;
import org.renvano.internal.dr.messages.DrExternalBatchResponse;
import org.renvano.internal.dr.messages.DrExternalHandshakeRequest;
import org.renvano.internal.dr.messages.DrExternalHandshakeResponse;
import org.renvano.internal.dr.messages.DrExternalMetadataRequest;
import org.renvano.internal.dr.messages.DrExternalMetadataResponse;
import org.renvano.internal.dr.messages.DrExternalPingRequest;
import org.renvano.internal.dr.nio.DrNioHandler;
import org.renvano.internal.dr.nio.DrNioMessageDecoder;
import org.renvano.internal.dr.nio.DrNioMessageMarshaller;

/**
 * DR sender: {@code DrSender <host> <port> <input file> [--metadata-last] [--no-handshake]
 * [--ssl <PKCS12 trust store> <password>] [--wait-close]}. The input file is described in stubs/sender/example.conf;
 * an object's fields are written in name order. Prints one line per response, e.g. {@code batch 2: ok}.
 */
public final class DrSender {
    /** Seconds to wait for the next response. */
    private static final int TIMEOUT = 30;

    /** Seconds {@code --wait-close} waits for the receiver to close the connection (its default idle time is 60). */
    private static final int CLOSE_TIMEOUT = 90;

    /** Defaults of the input file. */
    private static final String DEFAULTS = "protocolVersion = \"1.0-20140117\", awaitAcknowledge = false, types {}, batches = [], "
            + "marshaller = org.apache.ignite.internal.binary.BinaryMarshaller, tombstoneTtl = 1800000";

    /** Event of a closed connection. */
    private static final Object CLOSED = new Object();

    /** Type codes of the field types. */
    private static final Map<String, Integer> CODES = Map.ofEntries(Map.entry("byte", 1), Map.entry("short", 2),
            Map.entry("int", 3), Map.entry("long", 4), Map.entry("float", 5), Map.entry("double", 6),
            Map.entry("boolean", 8), Map.entry("string", 9), Map.entry("uuid", 10), Map.entry("date", 11),
            Map.entry("byte[]", 12), Map.entry("decimal", 30), Map.entry("timestamp", 33), Map.entry("time", 36));

    private DrSender() {
    }

    /**
     * Runs the sender and exits with its status.
     *
     * @param args Arguments, see {@link #run}.
     */
    public static void main(String[] args) {
        System.exit(run(System.out, args));
    }

    /**
     * Sends the input file's messages and prints the responses.
     *
     * @param out Where the lines go.
     * @param args Host, port, input file, then options.
     * @return 0 when every expected response came (and, with {@code --wait-close}, the receiver then closed the
     *         connection); 1 when the connection closed before or no response came in time; 2 on bad arguments.
     */
    public static int run(PrintStream out, String... args) {
        boolean metaLast = false;
        boolean handshake = true;
        boolean waitClose = false;
        SslContext ssl = null;
        List<Object> msgs = new ArrayList<>();

        try {
            if (args.length < 3) {
                throw new IllegalArgumentException("usage: DrSender <host> <port> <input file> [--metadata-last] "
                        + "[--no-handshake] [--ssl <trust store> <password>] [--wait-close]");
            }

            for (int i = 3; i < args.length; i++) {
                switch (args[i]) {
                    case "--metadata-last" -> metaLast = true;
                    case "--no-handshake" -> handshake = false;
                    case "--wait-close" -> waitClose = true;
                    case "--ssl" -> ssl = sslContext(args[++i], args[++i]);
                    default -> throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }

            Config cfg = ConfigFactory.parseFile(new File(args[2])).withFallback(ConfigFactory.parseString(DEFAULTS))
                    .resolve();
            byte dcId = (byte) cfg.getInt("dataCenterId");
            Map<String, Type> types = new HashMap<>();

            for (Map.Entry<String, ConfigValue> t : cfg.getObject("types").entrySet()) {
                types.put(t.getKey(), new Type(t.getKey(), new TreeMap<>(((ConfigObject) t.getValue()).unwrapped())));
            }

            long order = 0;

            for (Config b : cfg.getConfigList("batches")) {
                String keyType = b.hasPath("keyType") ? b.getString("keyType") : null;
                Type valType = types.get(b.hasPath("valueType") ? b.getString("valueType") : "");
                List<GridCacheRawVersionedEntry> entries = new ArrayList<>();

                for (Config e : b.getConfigList("entries")) {
                    byte[] key = types.containsKey(keyType) ? types.get(keyType).write(e.getObject("key").unwrapped())
                            : value(keyType, e.getValue("key").unwrapped());
                    byte[] val = e.hasPath("value")
                            ? Objects.requireNonNull(valType, "valueType").write(e.getObject("value").unwrapped())
                            : null;

                    entries.add(new GridCacheRawVersionedEntry(key, val, new GridCacheVersion(1, ++order, dcId)));
                }

                msgs.add(new DrExternalBatchRequest(msgs.size() + 1, dcId, b.getString("cache"), entries.size(),
                        DrUtils.marshalEntries(entries)));
            }

            msgs.add(metaLast ? msgs.size() : 0, new DrExternalMetadataRequest(BinaryMetadata.VERSION,
                    types.values().stream().map(t -> new DrExternalMetadataRequest.Item(t.metadata())).toList()));
            msgs.add(new DrExternalPingRequest());

            if (handshake) {
                msgs.add(0, new DrExternalHandshakeRequest(cfg.getString("protocolVersion"),
                        cfg.getString("marshaller"), dcId, cfg.getBoolean("awaitAcknowledge"),
                        cfg.getLong("tombstoneTtl")));
            }

            return send(out, args[0], Integer.parseInt(args[1]), ssl, msgs, handshake, waitClose);
        } catch (Exception e) {
            out.println("error: " + e);

            return 2;
        }
    }

    private static int send(PrintStream out, String host, int port, SslContext ssl, List<Object> msgs,
            boolean handshake, boolean waitClose) {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        Set<String> pending = new LinkedHashSet<>();
        msgs.forEach(m -> pending.add(key(m)));
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        ChannelInboundHandlerAdapter rcv = new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                events.add(msg);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
                events.add(CLOSED);
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                events.add("error: " + cause);
                ctx.close();
            }
        };

        try {
            Channel ch = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TIMEOUT * 1000)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            if (ssl != null) {
                                ch.pipeline().addLast(ssl.newHandler(ch.alloc(), host, port));
                            }

                            ch.pipeline().addLast(new DrNioMessageDecoder(),
                                    new DrNioHandler(new DrNioMessageMarshaller()), rcv);
                        }
                    }).connect(host, port).sync().channel();

            // With a handshake the rest waits for its successful response; without one all goes at once.
            List<Object> rest = msgs.subList(handshake ? 1 : 0, msgs.size());

            if (handshake) {
                ch.writeAndFlush(msgs.get(0));
            } else {
                rest.forEach(ch::write);
                ch.flush();
            }

            while (true) {
                Object ev = events.poll(pending.isEmpty() ? CLOSE_TIMEOUT : TIMEOUT, TimeUnit.SECONDS);

                if (ev == null || ev == CLOSED) {
                    out.println(ev != null ? (pending.isEmpty() ? "closed by receiver"
                            : "connection closed before all responses came, missing: " + pending)
                            : pending.isEmpty() ? "not closed by receiver within " + CLOSE_TIMEOUT + " s"
                            : "no response within " + TIMEOUT + " s, missing: " + pending);

                    return ev != null && pending.isEmpty() ? 0 : 1;
                } else if (ev instanceof String) {
                    out.println(ev);
                    continue;
                }

                String err = ev instanceof DrExternalHandshakeResponse r ? r.error()
                        : ev instanceof DrExternalMetadataResponse r ? r.error()
                        : ev instanceof DrExternalBatchResponse r ? r.error() : null;
                String key = key(ev);

                out.println(key + ": " + (err == null ? "ok" : err));

                if (pending.remove(key) && ev instanceof DrExternalHandshakeResponse && err == null) {
                    rest.forEach(ch::write);
                    ch.flush();
                }

                if (pending.isEmpty() && !waitClose) {
                    return 0;
                }
            }
        } catch (Exception e) {
            out.println("error: " + e);

            return 1;
        } finally {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    /** Returns the name of a request or of its response, as printed. */
    private static String key(Object m) {
        return m instanceof DrExternalHandshakeRequest || m instanceof DrExternalHandshakeResponse ? "handshake"
                : m instanceof DrExternalMetadataRequest r ? "metadata " + r.version()
                : m instanceof DrExternalMetadataResponse r ? "metadata " + r.version()
                : m instanceof DrExternalBatchRequest r ? "batch " + r.requestId()
                : m instanceof DrExternalBatchResponse r ? "batch " + r.requestId() : "ping";
    }

    private static SslContext sslContext(String trustStore, String pwd) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");

        try (InputStream in = Files.newInputStream(Path.of(trustStore))) {
            ks.load(in, pwd.toCharArray());
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        // The trust store decides; the receiver's certificate need not name the host it is reached at.
        return SslContextBuilder.forClient().trustManager(tmf).endpointIdentificationAlgorithm(null).build();
    }

    /** Returns the type code of a field type name. */
    private static int code(Object type) {
        Integer code = CODES.get(type.toString().toLowerCase(Locale.ROOT));

        if (code == null) {
            throw new IllegalArgumentException("unknown type " + type);
        }

        return code;
    }

    /** Writes a plain value: of the named type, or else an int, long or String as the input gives it. */
    private static byte[] value(String type, Object v) {
        ByteBuf b = Unpooled.buffer();
        write(b, type != null ? code(type) : v instanceof Integer ? 3 : v instanceof Long ? 4 : 9, v);

        return ByteBufUtil.getBytes(b);
    }

    /** Writes a value in the binary format: type code, then the payload; code 101 for {@code null}. */
    private static void write(ByteBuf b, int code, Object v) {
        if (v == null) {
            b.writeByte(101);
            return;
        }

        b.writeByte(code);
        Number n = v instanceof Number x ? x : code <= 6 ? new BigDecimal(v.toString()) : null;

        switch (code) {
            case 1 -> b.writeByte(n.intValue());
            case 2 -> b.writeShortLE(n.intValue());
            case 3 -> b.writeIntLE(n.intValue());
            case 4 -> b.writeLongLE(n.longValue());
            case 5 -> b.writeIntLE(Float.floatToIntBits(n.floatValue()));
            case 6 -> b.writeLongLE(Double.doubleToLongBits(n.doubleValue()));
            case 8 -> b.writeBoolean(Boolean.parseBoolean(v.toString()));
            case 9 -> {
                byte[] s = v.toString().getBytes(UTF_8);
                b.writeIntLE(s.length).writeBytes(s);
            }
            case 10 -> {
                UUID u = UUID.fromString(v.toString());
                b.writeLongLE(u.getMostSignificantBits()).writeLongLE(u.getLeastSignificantBits());
            }
            case 11, 33 -> {
                Instant i = v instanceof Number ? Instant.ofEpochMilli(n.longValue()) : Instant.parse(v.toString());
                b.writeLongLE(i.toEpochMilli());

                if (code == 33) {
                    b.writeIntLE(i.getNano() % 1_000_000);
                }
            }
            case 36 -> b.writeLongLE(v instanceof Number ? n.longValue()
                    : LocalTime.parse(v.toString()).toNanoOfDay() / 1_000_000);
            case 12 -> {
                List<?> l = (List<?>) v;
                b.writeIntLE(l.size());
                l.forEach(x -> b.writeByte(((Number) x).intValue()));
            }
            case 30 -> {
                BigDecimal d = new BigDecimal(v.toString());
                byte[] m = d.unscaledValue().abs().toByteArray();
                m[0] |= d.signum() < 0 ? (byte) 0x80 : 0;
                b.writeIntLE(d.scale()).writeIntLE(m.length).writeBytes(m);
            }
        }
    }

    /** Returns the id of a type or field name: the hash code of the lower-cased name. */
    private static int id(String name) {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    /** Binary type: its fields in the order they are written. */
    private static final class Type {
        final String name;
        final String[] fields;
        final int[] ids;
        final int[] codes;
        final int schemaId;

        Type(String name, Map<String, Object> fields) {
            this.name = name;
            this.fields = fields.keySet().toArray(String[]::new);
            ids = fields.keySet().stream().mapToInt(DrSender::id).toArray();
            codes = fields.values().stream().mapToInt(DrSender::code).toArray();

            int h = 0x811C9DC5;

            for (int id : ids) {
                for (int s = 0; s < 32; s += 8) {
                    h = (h ^ ((id >>> s) & 0xFF)) * 0x01000193;
                }
            }

            schemaId = ids.length == 0 ? 0 : h;
        }

        BinaryMetadata metadata() {
            Map<String, BinaryFieldMetadata> fieldMeta = new HashMap<>();

            for (int i = 0; i < fields.length; i++) {
                fieldMeta.put(fields[i], new BinaryFieldMetadata(ids[i]));
            }

            Int2ObjectOpenHashMap<BinarySchema> schemas = new Int2ObjectOpenHashMap<>();
            schemas.put(schemaId, new BinarySchema(schemaId, IntArrayList.wrap(ids)));

            return new BinaryMetadata(id(name), name, fieldMeta, schemas);
        }

        /** Writes an object (code 103, compact footer) of this type; fields it lacks are null. */
        byte[] write(Map<String, Object> vals) {
            if (!List.of(fields).containsAll(vals.keySet())) {
                throw new IllegalArgumentException("undeclared field among " + vals.keySet() + " of " + name);
            }

            ByteBuf b = Unpooled.buffer().writeZero(24);
            int[] offs = new int[fields.length];

            for (int i = 0; i < fields.length; i++) {
                offs[i] = b.writerIndex();
                DrSender.write(b, codes[i], vals.get(fields[i]));
            }

            int footer = b.writerIndex();
            int last = offs.length == 0 ? 0 : offs[offs.length - 1];
            int size = last < 0x100 ? 1 : last < 0x10000 ? 2 : 4;

            for (int off : offs) { // Little-endian: the low bytes of the int are the offset.
                b.writeIntLE(off).writerIndex(b.writerIndex() - 4 + size);
            }

            b.setByte(0, 103).setByte(1, 1).setShortLE(2, 0x23 | (size == 1 ? 0x08 : size == 2 ? 0x10 : 0))
                    .setIntLE(4, id(name)).setIntLE(8, vals.hashCode()).setIntLE(12, b.writerIndex())
                    .setIntLE(16, schemaId).setIntLE(20, footer);

            return ByteBufUtil.getBytes(b);
        }
    }
}
