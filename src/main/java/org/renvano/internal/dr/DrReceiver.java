/*
 * Receives replication traffic from an external datacenter through a Netty server and turns it
 * into table updates. Metadata requests register binary type metadata with the metadata manager.
 * Batch requests are counted in per-datacenter, per-cache metrics, unmarshalled, converted entry
 * by entry and handed to the DrUpdateHandler under the table name picked by the column writer. If
 * an entry refers to a binary type whose metadata has not arrived yet, the batch waits for it and
 * is then reprocessed from its first entry. start() starts the metrics and then the server; stop()
 * stops the server, then the metadata manager, then the metrics.
 */
package org.renvano.internal.dr;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.apache.ignite.internal.util.CompletableFutures;
import org.renvano.dr.configuration.DrReceiverServerView;
import org.renvano.internal.dr.binary.BinaryMetadata;
import org.renvano.internal.dr.binary.BinaryObject;
import org.renvano.internal.dr.common.GridCacheRawVersionedEntry;
import org.renvano.internal.dr.mapping.TupleColumnWriter;
import org.renvano.internal.dr.mapping.TupleColumnWriterFactory;
import org.renvano.internal.dr.messages.DrExternalBatchRequest;
import org.renvano.internal.dr.messages.DrExternalMetadataRequest;
import org.renvano.internal.dr.metrics.DrBatchEventListener;
import org.renvano.internal.dr.metrics.DrReceiverMetricsManager;
import org.jetbrains.annotations.TestOnly;

/**
 * DR receiver that receives data from external datacenter and send it to target cluster stores with supporting
 * remote datacenter revision and datacenterId.
 */
public class DrReceiver {
    private static final IgniteLogger LOG = Loggers.forClass(DrReceiverServer.class);

    /** Configuration. */
    private final DrReceiverServerView cfg;

    /** Server. */
    private final DrReceiverServer server;

    /** Marshaller context. */
    private final MarshallerContext marshallerContext;

    /** Binary metadata manager. */
    private final DrReceiverMetadataManager metadataManager;

    /** Receiver metrics. */
    private final DrReceiverMetricsManager metricsManager;
    /**
     * Gives each cache name a column writer, which supplies the target table name and the column
     * mapping used by the converter.
     */
    private final TupleColumnWriterFactory fieldWriterFactory;
    /**
     * Receives each fully converted batch as a single call per batch.
     */
    private final DrUpdateHandler drUpdateHandler;

    @TestOnly
    public DrReceiver(DrReceiverServerView cfg, DrUpdateHandler updateHandler) {
        this(cfg, updateHandler, TupleColumnWriterFactory.IDENTITY);
    }

    /**
     * Constructor.
     *
     * @param cfg Receiver configuration.
     * @param updateHandler Handler to persist updates.
     * @param fieldWriterFactory Value column names converter.
     */
    public DrReceiver(DrReceiverServerView cfg, DrUpdateHandler updateHandler, TupleColumnWriterFactory fieldWriterFactory) {
        // Only the configuration is null-checked; the update handler and the writer factory are
        // stored as given.
        this.cfg = Objects.requireNonNull(cfg);

        metricsManager = new DrReceiverMetricsManager(cfg);
        marshallerContext = new MarshallerContext();
        // The metadata manager is built on the same binary context that processEntries later gives
        // to every converter, so metadata registered here is what conversion and the
        // missing-metadata check read.
        metadataManager = new DrReceiverMetadataManager(marshallerContext.binaryContext());

        drUpdateHandler = updateHandler;
        this.fieldWriterFactory = fieldWriterFactory;

        // The server is only built here; it does not listen until start() is called.
        server = new DrReceiverServer(cfg, new DrMessageHandler(cfg) {
            /** {@inheritDoc} */
            @Override protected void onMetadataRequest(Channel channel, DrExternalMetadataRequest req) {
                processMetadataRequest(req);
            }

            /** {@inheritDoc} */
            @Override protected CompletableFuture<Void> onBatchRequest(Channel channel, DrExternalBatchRequest req) {
                // Metrics are kept per pair of datacenter id and cache name, and a pair's listener
                // is created when its first batch arrives.
                DrBatchEventListener cacheMetrics = metricsManager.getOrCreateCacheMetrics(req.dataCenterId(), req.cacheName());

                cacheMetrics.onReceived(req.entryCount(), req.dataSize());

                List<GridCacheRawVersionedEntry> entries = DrUtils.unmarshalEntries(req);

                // whenComplete runs on both success and failure, so every batch that reaches
                // processEntries is reported as processed with the same data size that was counted
                // on receipt.
                return processEntries(req.dataCenterId(), req.cacheName(), entries)
                    .whenComplete((r, t) -> cacheMetrics.onProcessed(req.dataSize()));
            }
        });
    }

    /** Process incoming metadata request. */
    private void processMetadataRequest(DrExternalMetadataRequest req) {
        // Metadata entries are registered in list order, and each registration completes any
        // future waiting on that type id.
        req.binaryMetadata().forEach(meta -> metadataManager.registerMetadata(meta.value()));
    }

    /** Process incoming DR entries. */
    private CompletableFuture<Void> processEntries(
        byte datacenterId,
        String cacheName,
        List<GridCacheRawVersionedEntry> entries
    ) {
        // A new writer and converter are made on every call, so a batch that is retried after a
        // metadata wait gets fresh ones.
        TupleColumnWriter tupleFieldWriter = fieldWriterFactory.getWriter(cacheName);
        DrEntryConverter converter = new DrEntryConverter(marshallerContext.binaryContext(), tupleFieldWriter);

        List<DrUpdate> drEntries = new ArrayList<>(entries.size());

        for (GridCacheRawVersionedEntry entry : entries) {
            // Entries must be unmarshalled before key() and value() are read by the metadata check
            // and by the converter.
            entry.unmarshal(marshallerContext.binaryMarshaller());

            // Staled metadata when messages are still in flight. Require metadata before process received entries.
            if (hasMissedMetadataFor(entry))
                return waitMissedMetadataFor(entry).thenCompose(ignore -> processEntries(datacenterId, cacheName, entries));

            // Example: in a batch of three entries whose second value has an unknown type, the
            // first is converted, then the batch waits for that type and restarts from the first
            // entry. The earlier conversions are thrown away and the list is rebuilt.
            drEntries.add(converter.convert(entry));
        }

        // Updates are applied only after every entry in the batch has been converted.
        return drUpdateHandler.applyUpdates(tupleFieldWriter.tableName(), drEntries);
    }

    /** Waits for missed metadata for given {@code entry}. */
    private CompletableFuture<?> waitMissedMetadataFor(GridCacheRawVersionedEntry entry) {
        Object key = entry.key();
        Object value = entry.value();

        // The chain starts from a completed future, so an entry with no binary key or value waits
        // for nothing.
        CompletableFuture<BinaryMetadata> metadataReadyFuture = CompletableFutures.nullCompletedFuture();

        if (key instanceof BinaryObject) {
            int typeId = ((BinaryObject)key).typeId();

            LOG.debug("Wait for binary key object metadata: typeId=" + typeId);

            // thenCompose makes the value's wait start only after the key's metadata is ready, so
            // the returned future completes once both are registered.
            metadataReadyFuture = metadataReadyFuture.thenCompose(ignore -> metadataManager.metadataAsync(typeId));
        }

        if (value instanceof BinaryObject) {
            int typeId = ((BinaryObject)value).typeId();

            LOG.debug("Wait for binary value object metadata: typeId=" + typeId);

            metadataReadyFuture = metadataReadyFuture.thenCompose(ignore -> metadataManager.metadataAsync(typeId));
        }

        return metadataReadyFuture;
    }

    /** Has missed metadata for given {@code entry}. */
    private boolean hasMissedMetadataFor(GridCacheRawVersionedEntry entry) {
        Object key = entry.key();
        Object value = entry.value();

        // Only binary keys and values can be missing metadata; plain objects never cause a wait.
        return (key instanceof BinaryObject && metadataManager.metadata(((BinaryObject)key).typeId()) == null)
               || (value instanceof BinaryObject && metadataManager.metadata(((BinaryObject)value).typeId()) == null);
    }

    /**
     * Starts a {@link DrReceiverServer}.
     */
    public void start() {
        if (LOG.isDebugEnabled())
            LOG.info("Starting DR receiver hub: config={}", cfg);
        else
            LOG.info("Starting DR receiver hub.");

        // Metrics are started before the server, so they are running before the first batch can
        // arrive.
        metricsManager.start();

        server.start();
    }

    /**
     * Stops a {@link DrReceiverServer}.
     */
    public void stop() {
        // The server is stopped first so no new requests arrive. After the metadata manager is
        // stopped, its metadata calls throw a node-stopping error.
        if (server != null)
            server.stop();

        if (metadataManager != null)
            metadataManager.stop();

        metricsManager.stop();
    }

    @TestOnly
    public DrReceiverMetadataManager metadataManager() {
        return metadataManager;
    }
}
