/*
 * Bridges frames and DR message objects: each inbound frame is decoded by the marshaller and
 * passed on, and each outbound message is encoded behind a 4-byte length.
 */
package org.renvano.internal.dr.nio;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Turns inbound frames into DR messages, and outbound DR messages into length-prefixed frames.
 */
public class DrNioHandler extends ChannelDuplexHandler {
    /** Message marshaller. */
    private final DrNioMessageMarshaller marshaller;

    /**
     * Constructor.
     *
     * @param marshaller Message marshaller.
     */
    public DrNioHandler(DrNioMessageMarshaller marshaller) {
        this.marshaller = marshaller;
    }

    /** {@inheritDoc} */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf frame = (ByteBuf) msg;

        Object drMsg;

        try {
            drMsg = marshaller.unmarshal(frame);
        } finally {
            // Freed in finally, even if decoding throws; the decoded message copies what it needs,
            // so nothing keeps the frame.
            frame.release();
        }

        ctx.fireChannelRead(drMsg);
    }

    /** {@inheritDoc} */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        ByteBuf buf = ctx.alloc().buffer();

        try {
            // Placeholder, since the length is only known after marshalling.
            buf.writeInt(0);
            marshaller.marshal(msg, buf);
            // The length excludes its own 4 bytes: a ping request with 5 readable bytes gets
            // length 1.
            buf.setInt(0, buf.readableBytes() - 4);
        } catch (RuntimeException e) {
            buf.release();

            throw e;
        }

        ctx.write(buf, promise);
    }
}
