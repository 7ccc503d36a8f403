/*
 * Server-side Netty handler for the DR wire protocol: channelRead dispatches four request types to
 * process methods that check connection state, call an overridable hook and write the response.
 * One instance is shared by all channels, so per-connection state lives in two channel attributes
 * set by a successful handshake. Ping, metadata and batch requests are refused on a channel
 * lacking the data center attribute. The onMetadataRequest and onBatchRequest hooks do no work
 * here; subclasses supply it, while this class owns responses and error handling.
 */
package org.renvano.internal.dr;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;

import java.util.concurrent.CompletableFuture;

import org.apache.ignite.internal.lang.IgniteStringFormatter;
import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.apache.ignite.internal.util.CompletableFutures;
import org.renvano.dr.configuration.DrReceiverServerView;
import org.renvano.internal.dr.messages.DrExternalBatchRequest;
import org.renvano.internal.dr.messages.DrExternalBatchResponse;
import org.renvano.internal.dr.messages.DrExternalHandshakeRequest;
import org.renvano.internal.dr.messages.DrExternalHandshakeResponse;
import org.renvano.internal.dr.messages.DrExternalMetadataRequest;
import org.renvano.internal.dr.messages.DrExternalMetadataResponse;
import org.renvano.internal.dr.messages.DrExternalPingRequest;
import org.renvano.internal.dr.messages.DrExternalPingResponse;
import org.renvano.internal.dr.nio.HandshakeFailedException;

/**
 * Handles incoming DR messages: handshake, ping, metadata and batch requests.
 */
@ChannelHandler.Sharable
public class DrMessageHandler extends ChannelInboundHandlerAdapter {
    private static final IgniteLogger LOG = Loggers.forClass(DrMessageHandler.class);

    /** Set on the channel after a successful handshake. */
    private static final AttributeKey<Byte> META_DATA_CENTER_ID = AttributeKey.newInstance("DataCenterId");

    /** Whether the sender waits for batch responses until the batch is processed. */
    private static final AttributeKey<Boolean> META_AWAIT_ACK = AttributeKey.newInstance("AwaitAck");

    /**
     * The only data center id that may complete a handshake with this receiver.
     */
    private final byte dcId;

    /**
     * Receiver tombstone TTL in milliseconds; here it is only compared with the sender's value
     * during handshake.
     */
    private final long tombstoneTtl;

    public DrMessageHandler(DrReceiverServerView cfg) {
        dcId = cfg.dataCenterId();
        // A zero or negative configured TTL counts as unset and falls back to the default below.
        if (cfg.tombstoneTtl() > 0) {
            tombstoneTtl = cfg.tombstoneTtl();
        } else {
            tombstoneTtl = 1_800_000L; // default value for fallback logic
            LOG.warn("Tombstone TTL is not configured. Default TTL will be used: " + tombstoneTtl + "ms");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Unknown message types are logged and dropped without a response, leaving the channel
        // open.
        if (msg instanceof DrExternalHandshakeRequest) {
            processHandshakeRequest(ctx, (DrExternalHandshakeRequest)msg);
        }
        else if (msg instanceof DrExternalPingRequest) {
            processPingRequest(ctx, (DrExternalPingRequest)msg);
        }
        else if (msg instanceof DrExternalMetadataRequest) {
            processMetadataRequest(ctx, (DrExternalMetadataRequest)msg);
        }
        else if (msg instanceof DrExternalBatchRequest) {
            processBatchRequest(ctx, (DrExternalBatchRequest)msg);
        }
        else {
            LOG.warn("Ignoring message of unknown type [msg=" + msg + "]");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The cause's message is logged, at info level, only when debug logging is on; the channel
        // is closed regardless.
        if (LOG.isDebugEnabled())
            LOG.info(cause.getMessage());

        ctx.close();
    }

    private void processHandshakeRequest(ChannelHandlerContext ctx, DrExternalHandshakeRequest req) {
        try {
            onHandshake(ctx.channel(), req);
        } catch (Throwable ex) {
            // The error text is queued for the sender before exceptionCaught closes the channel, so
            // the sender learns why it was rejected.
            ctx.channel().writeAndFlush(new DrExternalHandshakeResponse(ex.getMessage()));

            exceptionCaught(ctx, ex);

            return;
        }

        // Reached only when onHandshake returned normally, so a null error tells the sender the
        // handshake succeeded.
        ctx.channel().writeAndFlush(new DrExternalHandshakeResponse(null));
    }

    private static void processPingRequest(ChannelHandlerContext ctx, DrExternalPingRequest req) {
        Channel channel = ctx.channel();

        if (LOG.isTraceEnabled()) {
            Byte dataCenterId = channel.attr(META_DATA_CENTER_ID).get();

            LOG.trace("Incoming DR ping request [remoteAddress=" + channel.remoteAddress() + ", dataCenterId=" +
                dataCenterId + "]");
        }

        // The trace log above runs first, so a ping before handshake is still logged; this path
        // throws rather than replying, unlike metadata and batch requests.
        if (!channel.hasAttr(META_DATA_CENTER_ID))
            throw new IllegalStateException("Unexpected ping request.");

        channel.writeAndFlush(DrExternalPingResponse.INSTANCE);
    }

    private void processMetadataRequest(ChannelHandlerContext ctx, DrExternalMetadataRequest req) {
        Channel channel = ctx.channel();

        if (LOG.isTraceEnabled()) {
            Byte dataCenterId = channel.attr(META_DATA_CENTER_ID).get();

            LOG.trace("Incoming DR metadata request [remoteAddress=" + channel.remoteAddress() +
                ", dataCenterId=" + dataCenterId + "], version=" + req.version() + "]");
        }

        // A request before a successful handshake gets an error response carrying its version,
        // then the channel is closed directly.
        if (!channel.hasAttr(META_DATA_CENTER_ID)) {
            channel.writeAndFlush(new DrExternalMetadataResponse(req.version(), "Unexpected DR metadata request."));

            channel.close();

            return;
        }

        // A hook failure is answered with the request version and an error text, then
        // exceptionCaught closes the channel.
        try {
            onMetadataRequest(channel, req);
        }
        catch (Throwable err) {
            String errMsg = "Failed to process DR metadata request: " + err.getMessage();

            channel.writeAndFlush(new DrExternalMetadataResponse(req.version(), errMsg));

            exceptionCaught(ctx, err);

            return;
        }

        channel.writeAndFlush(new DrExternalMetadataResponse(req.version(), null));
    }

    private void processBatchRequest(ChannelHandlerContext ctx, DrExternalBatchRequest req) {
        Channel channel = ctx.channel();

        if (LOG.isTraceEnabled()) {
            Byte dataCenterId = channel.attr(META_DATA_CENTER_ID).get();

            LOG.trace("Incoming DR batch request [remoteAddress=" + channel.remoteAddress() +
                ", dataCenterId=" + dataCenterId + "], reqId=" + req.requestId() + "]");
        }

        if (!channel.hasAttr(META_DATA_CENTER_ID)) {
            channel.writeAndFlush(new DrExternalBatchResponse(req.requestId(), "Unexpected DR batch request."));

            channel.close();

            return;
        }

        try {
            // The hook runs on the channel's event loop; only the returned future may complete
            // later.
            CompletableFuture<Void> respFut = onBatchRequest(channel, req);

            // A failed future always gets an error response, whether or not await-ack was
            // negotiated. An already completed future, as from the default hook, runs this
            // callback at once, so with await-ack the success response is sent here.
            respFut.handle((ignore, err) -> {
                if (err != null) {
                    String errMsg = "Failed to process DR batch request: " + err.getMessage();

                    channel.writeAndFlush(new DrExternalBatchResponse(req.requestId(), errMsg));
                }
                else if (channel.attr(META_AWAIT_ACK).get() == Boolean.TRUE) {
                    // The attribute is compared by identity with Boolean.TRUE, so an unset
                    // attribute reads as null and counts as no await.
                    channel.writeAndFlush(new DrExternalBatchResponse(req.requestId(), null));
                }
                return null;
            });
        } catch (Throwable err) {
            // A synchronous throw from the hook is answered with an error, closes the channel and
            // skips the trailing acknowledgement.
            channel.writeAndFlush(new DrExternalBatchResponse(req.requestId(), "Failed to process DR batch request: " + err.getMessage()));

            exceptionCaught(ctx, err);

            return;
        }

        // Without acknowledgement awaiting, the batch is confirmed right away.
        if (channel.attr(META_AWAIT_ACK).get() != Boolean.TRUE) {
            channel.writeAndFlush(new DrExternalBatchResponse(req.requestId(), null));
        }
    }

    /**
     * Method to handle handshake request.
     *
     * @param channel Channel.
     * @param req Request.
     */
    protected void onHandshake(Channel channel, DrExternalHandshakeRequest req) throws HandshakeFailedException {
        // Checks run in order of protocol version, marshaller class, then data center id; the
        // first failing check sets errMsg and the rest are skipped.
        String errMsg = null;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Incoming DR handshake request [remoteAddress=" + channel.remoteAddress() +
                ", dataCenterId=" + req.dataCenterId() + "]");
        }

        // Both strings must match exactly; no other protocol version or marshaller is accepted.
        if (!"1.0-20140117".equals(req.protocolVersion()))
            errMsg = "DR handshake failed because of different protocol versions [remoteAddress=" + channel.remoteAddress() +
                ", sndDataCenterId=" + req.dataCenterId() +
                ", sndProtoVer=" + req.protocolVersion() +
                ", rcvProtocolVer=1.0-20140117]";

        else if (!"org.apache.ignite.internal.binary.BinaryMarshaller".equals(req.marshallerClassName()))
            errMsg = "DR handshake failed because of different marshaller implementations (please fix configuration and restart) [remoteAddress=" +
                channel.remoteAddress() + ", sndDataCenterId=" + req.dataCenterId() +
                ", sndMarsh=" + req.marshallerClassName() +
                ", rcvMarsh=org.apache.ignite.internal.binary.BinaryMarshaller]";

        else if (req.dataCenterId() != dcId)
            errMsg = "DR handshake failed because of incoming connection from non-allowed datacenter [remoteAddress=" + channel.remoteAddress() +
                ", sndDataCenterId=" + req.dataCenterId() +
                ", allowedDataCenterId=" + dcId + "]";

        else {
            // The attributes are set only when every check passes, and later requests test for the
            // data center attribute.
            channel.attr(META_DATA_CENTER_ID).set(req.dataCenterId());
            channel.attr(META_AWAIT_ACK).set(req.awaitAcknowledge());
        }

        // Runs even when a check failed, so a rejected sender can still log this warning. Example:
        // sender 3600000 against receiver 1800000 warns, while an equal or smaller sender value
        // stays silent.
        if (req.getTombstoneTtl() > tombstoneTtl) {
            LOG.warn(IgniteStringFormatter.format("Sender DataCenter has different tombstone TTL (sndTombstoneTTL > rcvTombstoneTTL) [addr={}, sndDataCenterId={}, sndTombstoneTTL={}, rcvTombstoneTTL={}]",
                channel.remoteAddress(), req.dataCenterId(), req.getTombstoneTtl(), tombstoneTtl));
        }

        // Throwing makes processHandshakeRequest send this text back and close the channel.
        if (errMsg != null) {
            throw new HandshakeFailedException(errMsg);
        }
    }

    /**
     * Method to handle metadata request.
     *
     * @param channel Netty channel.
     * @param req Metadata request.
     */
    protected void onMetadataRequest(Channel channel, DrExternalMetadataRequest req) {

    }

    /**
     * Method to handle batch request.
     *
     * @param channel Channel.
     * @param req Batch request.
     */
    protected CompletableFuture<Void> onBatchRequest(Channel channel, DrExternalBatchRequest req) {
        // An already completed future lets processBatchRequest acknowledge the batch at once,
        // whether or not await-ack is set.
        return CompletableFutures.nullCompletedFuture();
    }
}
