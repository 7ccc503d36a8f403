/*
 * Starts and stops the DR service. `main` takes the configuration file path from its first
 * argument and calls `start`. `start` loads and validates the HOCON file, builds a target-cluster
 * client and wraps it in a `ClientDrUpdateHandler`. It also builds a column writer factory from
 * the cache mapping, then starts a `DrReceiver` with all of these. `close` stops the receiver
 * before closing the client, and a failed start closes the client it had already opened.
 */
package org.renvano.internal.dr;

import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.ignite.client.BasicAuthenticator;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.client.SslConfiguration;
import org.apache.ignite.configuration.validation.ValidationIssue;
import org.apache.ignite.internal.configuration.ConfigurationTreeGenerator;
import org.apache.ignite.internal.configuration.SuperRoot;
import org.apache.ignite.internal.configuration.hocon.HoconConverter;
import org.apache.ignite.internal.configuration.util.ConfigurationUtil;
import org.apache.ignite.internal.configuration.validation.ConfigurationValidatorImpl;
import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.apache.ignite.internal.network.configuration.IgniteClientAuthenticatorView;
import org.apache.ignite.internal.network.configuration.SslConfigurationValidatorImpl;
import org.apache.ignite.internal.network.configuration.SslView;
import org.apache.ignite.internal.util.StringUtils;
import org.apache.ignite.lang.ErrorGroups;
import org.apache.ignite.lang.IgniteException;
import org.renvano.dr.configuration.DrClientView;
import org.renvano.dr.configuration.DrReceiverConfiguration;
import org.renvano.dr.configuration.DrReceiverView;
import org.renvano.internal.dr.mapping.CacheMapping;
import org.renvano.internal.dr.mapping.TupleColumnWriterFactory;
import org.renvano.internal.dr.mapping.TupleColumnWriterFactoryImpl;
import org.jetbrains.annotations.Nullable;

/**
 * DR service start class: loads the configuration, connects to the target cluster and starts the DR receiver.
 */
public class DrService implements AutoCloseable {
    private static final IgniteLogger LOG = Loggers.forClass(DrService.class);

    /** Target cluster client. */
    private final IgniteClient client;

    /** DR receiver. */
    private final DrReceiver receiver;

    /**
     * Only `start` creates instances, so the client and receiver held here have always been
     * started.
     */
    private DrService(IgniteClient client, DrReceiver receiver) {
        this.client = client;
        this.receiver = receiver;
    }

    /**
     * Starts the service and keeps it running until the JVM stops.
     *
     * @param args The path of the HOCON configuration file.
     * @throws InterruptedException If interrupted.
     */
    public static void main(String[] args) throws InterruptedException {
        DrService service;

        try {
            // With no argument, `args[0]` throws `ArrayIndexOutOfBoundsException`, which the catch
            // below logs before exiting with status 1.
            service = start(Path.of(args[0]));
        } catch (Exception e) {
            LOG.error("Failed to start the DR service: " + e.getMessage(), e);

            System.exit(1);

            // Without this `return`, the compiler would not see `service` as definitely assigned
            // on the path below, because it does not know `System.exit` never returns.
            return;
        }

        // The hook runs `close` when the JVM shuts down, for example on a termination signal or
        // `System.exit`.
        Runtime.getRuntime().addShutdownHook(new Thread(service::close));

        // A thread joining itself never finishes waiting, so this blocks `main` until the JVM
        // stops.
        Thread.currentThread().join();
    }

    /**
     * Starts the service.
     *
     * @param cfgFile HOCON configuration file.
     * @return Started service.
     */
    public static DrService start(Path cfgFile) {
        // An invalid or unreadable file throws here, before any client is opened.
        DrReceiverView cfg = loadConfiguration(cfgFile);

        // The client is created first because the update handler built below writes through it.
        IgniteClient client = createClient(cfg.clientConfiguration());

        // `Throwable` is caught so the client is also closed on errors, and rethrowing keeps the
        // original failure for the caller.
        try {
            TupleColumnWriterFactory writerFactory =
                    new TupleColumnWriterFactoryImpl(CacheMapping.fromConfig(cfg.cacheMapping()));

            DrReceiver receiver = new DrReceiver(cfg.drReceiverConfiguration(), new ClientDrUpdateHandler(client),
                    writerFactory);

            receiver.start();

            return new DrService(client, receiver);
        } catch (Throwable e) {
            // Netty's sync() rethrows a failed bind's checked BindException unchecked.
            client.close();

            throw e;
        }
    }

    /** Stops the receiver and closes the client. */
    @Override
    public void close() {
        // The receiver is stopped before the client is closed because its update handler writes
        // through that client.
        receiver.stop();

        // A failing client close is only logged, so `close` still completes when run from the
        // shutdown hook.
        try {
            client.close();
        } catch (Exception e) {
            LOG.warn("Failed to close the client: " + e.getMessage(), e);
        }
    }

    /**
     * Copies the view's endpoint, timeout, heartbeat, reconnect and metrics values onto the
     * builder. SSL is added only when enabled, and an authenticator only when a username is set.
     */
    private static IgniteClient createClient(DrClientView cfg) {
        IgniteClient.Builder builder = IgniteClient.builder()
                .addresses(cfg.serverEndpoints())
                .connectTimeout(cfg.connectTimeout())
                .heartbeatInterval(cfg.heartbeatInterval())
                .heartbeatTimeout(cfg.heartbeatTimeout())
                .backgroundReconnectInterval(cfg.backgroundReconnectInterval())
                .metricsEnabled(cfg.metricsEnabled());

        SslView ssl = cfg.ssl();

        if (ssl.enabled()) {
            builder.ssl(SslConfiguration.builder()
                    .enabled(true)
                    .ciphers(StringUtils.nullOrEmpty(ssl.ciphers()) ? null : List.of(ssl.ciphers().split("\\s*,\\s*")))
                    .keyStorePath(nullIfEmpty(ssl.keyStore().path()))
                    .keyStorePassword(nullIfEmpty(ssl.keyStore().password()))
                    .trustStorePath(nullIfEmpty(ssl.trustStore().path()))
                    .trustStorePassword(nullIfEmpty(ssl.trustStore().password()))
                    .build());
        }

        IgniteClientAuthenticatorView auth = cfg.authenticator();

        // A null or empty username means no authenticator is set; the password is passed as given.
        if (!StringUtils.nullOrEmpty(auth.username())) {
            builder.authenticator(BasicAuthenticator.builder().username(auth.username()).password(auth.password()).build());
        }

        return builder.build();
    }

    @Nullable
    private static String nullIfEmpty(String s) {
        return StringUtils.nullOrEmpty(s) ? null : s;
    }

    /**
     * Loads the {@code dr-service-config} root from a HOCON file, fills in defaults and validates it.
     *
     * @param file HOCON configuration file.
     * @return Configuration view.
     * @throws IgniteException If the file cannot be read or the configuration is not valid.
     */
    public static DrReceiverView loadConfiguration(Path file) {
        String text;

        try {
            text = Files.readString(file);
        } catch (IOException e) {
            throw new IgniteException(ErrorGroups.CommonConfiguration.CONFIGURATION_PARSE_ERR,
                "Failed to read configuration file: " + file, e);
        }

        // The generator knows only the `DrReceiverConfiguration` root, so the super root below
        // holds that root alone.
        ConfigurationTreeGenerator gen =
            new ConfigurationTreeGenerator(List.of(DrReceiverConfiguration.KEY), List.of(), List.of());

        try {
            SuperRoot root = gen.createSuperRoot();

            // Values present in the file are written into the empty tree first.
            HoconConverter.hoconSource(ConfigFactory.parseString(text).root()).descend(root);
            // Defaults fill only the values the file left out, and validation runs afterwards so
            // the defaults are checked too.
            ConfigurationUtil.addDefaults(root);

            // The SSL validator backs the @SslConfigurationValidator annotations of the schemas.
            List<ValidationIssue> issues = ConfigurationValidatorImpl
                .withDefaultValidators(gen, Set.of(SslConfigurationValidatorImpl.INSTANCE))
                .validate(root);

            // All issues found are reported together in one exception.
            if (!issues.isEmpty()) {
                throw new IgniteException(ErrorGroups.CommonConfiguration.CONFIGURATION_VALIDATION_ERR,
                    "Configuration is not valid: " + issues);
            }

            return (DrReceiverView)root.getRoot(DrReceiverConfiguration.KEY);
        } finally {
            // Closed in `finally` whether validation succeeds or throws.
            gen.close();
        }
    }
}
