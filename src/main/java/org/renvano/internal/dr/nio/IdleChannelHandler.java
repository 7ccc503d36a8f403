package org.renvano.internal.dr.nio;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;

/**
 * Closes a connection on the idle events of the {@link io.netty.handler.timeout.IdleStateHandler} before it.
 */
public class IdleChannelHandler extends ChannelInboundHandlerAdapter {
    private static final IgniteLogger LOG = Loggers.forClass(IdleChannelHandler.class);

    /** Idle timeout in milliseconds. */
    private final int idleTimeout;

    /**
     * Constructor.
     *
     * @param idleTimeout Idle timeout in milliseconds.
     */
    public IdleChannelHandler(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /** {@inheritDoc} */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            LOG.info("Closing idle DR connection [remoteAddress={}, state={}, idleTimeout={}ms]",
                    ctx.channel().remoteAddress(), ((IdleStateEvent) evt).state(), idleTimeout);

            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
