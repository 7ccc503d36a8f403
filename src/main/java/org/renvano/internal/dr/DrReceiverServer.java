/*
 * Runs the Netty TCP server that accepts connections from a source cluster and passes the decoded
 * DR messages to one injected inbound handler. start() checks the configured host, creates the
 * acceptor and worker event loops, builds the bootstrap, installs a per-connection pipeline
 * (optional TLS, optional trace logging, optional idle handling, framing decoder, message codec,
 * handler) and blocks until the bind finishes. A busy lock is shared by start(), the bind listener
 * and stop(). Once stop() blocks the lock, a later start() fails and a bind that completes late
 * closes its own channel. The bound channel is kept in a volatile field so stop() can close it.
 */
package org.renvano.internal.dr;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.apache.ignite.internal.lang.IgniteInternalException;
import org.apache.ignite.internal.lang.NodeStoppingException;
import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.apache.ignite.internal.network.ssl.SslContextProvider;
import org.apache.ignite.internal.thread.NamedThreadFactory;
import org.apache.ignite.internal.util.IgniteSpinBusyLock;
import org.apache.ignite.internal.util.StringUtils;
import org.apache.ignite.lang.ErrorGroups;
import org.apache.ignite.lang.IgniteException;
import org.renvano.dr.configuration.DrReceiverServerView;
import org.renvano.internal.dr.nio.DrNioHandler;
import org.renvano.internal.dr.nio.DrNioMessageDecoder;
import org.renvano.internal.dr.nio.DrNioMessageMarshaller;
import org.renvano.internal.dr.nio.IdleChannelHandler;
import org.jetbrains.annotations.Nullable;

/**
 * Netty server implementation. Used for dr receiver and handle messages from source cluster.
 */
public class DrReceiverServer {
    /** Logger. */
    private static final IgniteLogger LOG = Loggers.forClass(DrReceiverServer.class);

    /** Name of the instance. */
    private static final String INSTANCE_NAME = "renvano-dr-service";

    /** Configuration. */
    private final DrReceiverServerView cfg;

    /** Busy lock. */
    private final IgniteSpinBusyLock busyLock = new IgniteSpinBusyLock();

    /** Handler to process received DR messages. */
    private final ChannelInboundHandler handler;

    /** A channel AKA server socket. */
    private volatile Channel channel;

    /** Event loops. */
    private NioEventLoopGroup boss, worker;

    /**
     * Constructor.
     *
     * @param cfg Server receiver configuration.
     * @param handler Messages handler.
     */
    public DrReceiverServer(DrReceiverServerView cfg, ChannelInboundHandler handler) {
        // Only the configuration is null-checked. The same handler instance is added to the
        // pipeline of every accepted connection.
        this.cfg = Objects.requireNonNull(cfg);
        this.handler = handler;
    }

    /** Startup method. */
    public void start() {
        // Fails with a node-stopping error once stop() has blocked the lock, so the server cannot
        // be restarted after it is stopped.
        if (!busyLock.enterBusy())
            throw new IgniteInternalException(ErrorGroups.Common.NODE_STOPPING_ERR, new NodeStoppingException());

        try {
            validateReceiverConfiguration(cfg);

            // The event loops must exist before createServerBootStrap, which passes them to
            // group(boss, worker).
            boss = new NioEventLoopGroup(cfg.selectorCnt(),
                    NamedThreadFactory.create(INSTANCE_NAME, "receiver-nio-acceptor", LOG));
            worker = new NioEventLoopGroup(cfg.workerThreads(),
                    NamedThreadFactory.create(INSTANCE_NAME, "receiver-nio-worker", LOG));

            ServerBootstrap bootstrap = createServerBootStrap(cfg);

            // The context is null when TLS is disabled. initChannel checks the same flag before it
            // uses the context, so it never touches the null value.
            @Nullable SslContext sslContext = cfg.ssl().enabled()
                    ? SslContextProvider.createServerSslContext(cfg.ssl()) : null;

            bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                /** {@inheritDoc} */
                @Override protected void initChannel(SocketChannel ch) {
                    ChannelPipeline pipeline = ch.pipeline();
                    if (cfg.ssl().enabled()) {
                        SSLEngine sslEngine = sslContext.newEngine(ByteBufAllocator.DEFAULT);
                        sslEngine.setUseClientMode(false);

                        // addFirst puts TLS ahead of every other handler, so logging, the idle
                        // handlers and the decoders all see decrypted bytes. The false flag means
                        // the handshake starts immediately rather than after a first plaintext
                        // write.
                        pipeline.addFirst("ssl", new SslHandler(sslEngine, false));
                    }
                    if (LOG.isTraceEnabled())
                        pipeline.addLast(new LoggingHandler("child-logger", LogLevel.TRACE));

                    // Reader idle uses idleTimeout and writer idle uses writeTimeout, in
                    // milliseconds. The all-idle check is 0, which disables it, as does a
                    // non-positive value for either of the other two.
                    if (cfg.idleTimeout() > 0 || cfg.writeTimeout() > 0) {
                        pipeline.addLast(new IdleStateHandler(cfg.idleTimeout(),
                            cfg.writeTimeout(), 0, TimeUnit.MILLISECONDS));

                        // Added after IdleStateHandler, so the idle events that handler fires pass
                        // on to it.
                        pipeline.addLast(new IdleChannelHandler(cfg.idleTimeout()));
                    }

                    // Inbound data flows in the order the handlers are added: bytes are framed,
                    // then turned into messages, then handed to the shared handler.
                    pipeline.addLast("dr-nio-codec", new DrNioMessageDecoder())
                            .addLast("dr-msg-codec", new DrNioHandler(new DrNioMessageMarshaller()))
                            .addLast("dr-msg-handler", handler);
                }
            });

            InetAddress localHostAddress = DrUtils.toInetAddress(cfg.inboundHost());

            try {
                // sync() blocks start() until the bind completes and rethrows a bind failure. An
                // interrupt while waiting is wrapped as an internal error.
                tryBind(bootstrap, localHostAddress, cfg.inboundPort()).sync();
            } catch (InterruptedException ex) {
                throw new IgniteException(ErrorGroups.Common.INTERNAL_ERR, ex);
            }
        } finally {
            // Leaving the lock in finally lets a concurrent stop(), which waits for busy sections
            // to exit, proceed even when start() throws.
            busyLock.leaveBusy();
        }
    }

    /** Shutdown method. */
    public void stop() {
        LOG.info("Stopping a DR receiver hub.");

        // After this call, start() and the bind listener can no longer enter the lock, and this
        // call waits for any that are inside it.
        busyLock.block();

        // The channel is still null if the bind never succeeded. In that case a late successful
        // bind is closed by its own listener.
        if (channel != null)
            channel.close().syncUninterruptibly();

        // No quiet period and at most 15 seconds to finish pending tasks, for each event loop
        // group.
        if (boss != null)
            boss.shutdownGracefully(0, 15, TimeUnit.SECONDS)
                .syncUninterruptibly();

        if (worker != null)
            worker.shutdownGracefully(0, 15, TimeUnit.SECONDS)
                .syncUninterruptibly();
    }

    /**
     * Try to run Netty server on the given host and port. If the bind future is not done when notified, binding is
     * retried on the same host and port.
     *
     * @param bootstrap Netty server bootstrap.
     * @param host Host to bind.
     * @param port Port to bind.
     * @return Channel future of the bind operation.
     */
    private ChannelFuture tryBind(ServerBootstrap bootstrap, InetAddress host, int port) {
        // validate() fails fast if the bootstrap lacks its group, channel type or child handler,
        // so the child handler must be set before tryBind runs.
        ChannelFuture channelFuture = bootstrap.validate().bind(host, port);

        channelFuture.addListener(future -> {
            // If stop() has already blocked the lock, the channel field will never be read again,
            // so the just-completed channel is closed here instead of being stored.
            if (!busyLock.enterBusy()) {
                if (future.isDone())
                    channelFuture.channel().close();

                return;
            }

            try {
                if (future.isSuccess()) {
                    LOG.info("Listening port: host={}, port={}", host, port);

                    // Stored in the volatile field so that stop() on another thread sees it.
                    channel = channelFuture.channel();
                }
                else if (future.isDone()) {
                    // The cause is passed before the placeholders' arguments, so the logger can
                    // record the exception alongside host and port.
                    LOG.error("Port binding failed: host={}, port={}", future.cause(), host, port);

                    channelFuture.channel().close(); // Close channel in case of bind failure.
                }
                else {
                    LOG.info("Retry port binding (port is busy?): host={}, port={}", host, port);

                    tryBind(bootstrap, host, port);
                }
            } finally {
                busyLock.leaveBusy();
            }
        });

        return channelFuture;
    }

    /**
     * Method to instantiate server bootstrap with special settings to improve throughput.
     *
     * @return Server bootstrap.
     */
    private ServerBootstrap createServerBootStrap(DrReceiverServerView cfg) {
        // The backlog allows 128 pending connections. SO_REUSEADDR allows rebinding a port still in
        // TIME_WAIT after a restart.
        ServerBootstrap bootstrap = new ServerBootstrap()
            .group(boss, worker)
            .channel(NioServerSocketChannel.class)
            .option(ChannelOption.SO_BACKLOG, 128)
            .option(ChannelOption.SO_REUSEADDR, true)
            .childOption(ChannelOption.TCP_NODELAY, cfg.tcpNodelay())
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, cfg.idleTimeout());

        // Trace logging on the acceptor channel, matching the per-connection logger added in
        // initChannel.
        if (LOG.isTraceEnabled())
            bootstrap.handler(new LoggingHandler("acceptor-logger", LogLevel.TRACE));

        // Buffer sizes are set only when positive; zero or a negative value leaves the operating
        // system default.
        if (cfg.socketReceiveBufferSize() > 0)
            bootstrap.childOption(ChannelOption.SO_RCVBUF, cfg.socketReceiveBufferSize());

        if (cfg.socketSendBufferSize() > 0)
            bootstrap.childOption(ChannelOption.SO_SNDBUF, cfg.socketSendBufferSize());

        return bootstrap;
    }

    /** Validates configuration. */
    private static void validateReceiverConfiguration(DrReceiverServerView cfg) {
        // A null or empty host skips the check. Any other value must resolve, or start() fails
        // with an illegal-argument error before any event loop is created.
        if (!StringUtils.nullOrEmpty(cfg.inboundHost())) {
            try {
                InetAddress.getByName(cfg.inboundHost()); // throws exception on resolution issues
            } catch (UnknownHostException ignore) {
                throw new IgniteException(ErrorGroups.Common.ILLEGAL_ARGUMENT_ERR,
                    "Configuration parameter 'localInboundHost' cannot be resolved to local address.");
            }
        }
    }
}
