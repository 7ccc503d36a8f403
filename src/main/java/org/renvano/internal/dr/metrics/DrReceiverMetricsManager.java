package org.renvano.internal.dr.metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.internal.manager.ComponentContext;
import org.apache.ignite.internal.metrics.AbstractMetricSource;
import org.apache.ignite.internal.metrics.LongAdderMetric;
import org.apache.ignite.internal.metrics.Metric;
import org.apache.ignite.internal.metrics.MetricManagerImpl;
import org.apache.ignite.internal.metrics.exporters.jmx.JmxExporter;
import org.renvano.dr.configuration.DrReceiverServerView;

/**
 * DR receiver metrics: one metric source per sender data center and cache, exported through JMX as
 * {@code org.apache.ignite:type=metrics,name=dr.receiver.<dataCenterId>.<cacheName>}.
 */
public class DrReceiverMetricsManager {
    /** Metric manager. */
    private final MetricManagerImpl metricManager = new MetricManagerImpl();

    /** Metric sources by data center id and cache name. */
    private final Map<String, CacheMetricSource> sources = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param cfg Receiver configuration.
     */
    public DrReceiverMetricsManager(DrReceiverServerView cfg) {
    }

    /** Starts the metric manager with the JMX exporter. */
    public void start() {
        metricManager.start(List.of(new JmxExporter()));
    }

    /** Stops the metric manager. */
    public void stop() {
        metricManager.beforeNodeStop();
        metricManager.stopAsync(new ComponentContext()).join();
    }

    /**
     * Gets or creates the metrics of a data center and cache.
     *
     * @param dataCenterId Sender data center id.
     * @param cacheName Cache name.
     * @return Batch event listener that counts into those metrics.
     */
    public DrBatchEventListener getOrCreateCacheMetrics(byte dataCenterId, String cacheName) {
        return sources.computeIfAbsent("dr.receiver." + dataCenterId + '.' + cacheName, name -> {
            CacheMetricSource src = new CacheMetricSource(name);

            metricManager.registerSource(src);
            metricManager.enable(src);

            return src;
        });
    }

    /** Metric source of one data center and cache. */
    private static class CacheMetricSource extends AbstractMetricSource<CacheMetricSource.Holder>
            implements DrBatchEventListener {
        CacheMetricSource(String name) {
            super(name);
        }

        @Override
        protected Holder createHolder() {
            return new Holder();
        }

        @Override
        public void onReceived(int entryCount, int dataSize) {
            Holder holder = holder();

            if (holder != null) {
                holder.batchesReceived.increment();
                holder.entriesReceived.add(entryCount);
                holder.bytesReceived.add(dataSize);
            }
        }

        @Override
        public void onProcessed(int dataSize) {
            Holder holder = holder();

            if (holder != null) {
                holder.batchesProcessed.increment();
                holder.bytesProcessed.add(dataSize);
            }
        }

        /** Metrics holder. */
        private static class Holder implements AbstractMetricSource.Holder<Holder> {
            private final LongAdderMetric batchesReceived = new LongAdderMetric("BatchesReceived", "Batches received.");
            private final LongAdderMetric entriesReceived = new LongAdderMetric("EntriesReceived", "Entries received.");
            private final LongAdderMetric bytesReceived = new LongAdderMetric("BytesReceived", "Batch bytes received.");
            private final LongAdderMetric batchesProcessed = new LongAdderMetric("BatchesProcessed", "Batches processed.");
            private final LongAdderMetric bytesProcessed = new LongAdderMetric("BytesProcessed", "Batch bytes processed.");

            @Override
            public Iterable<Metric> metrics() {
                return List.of(batchesReceived, entriesReceived, bytesReceived, batchesProcessed, bytesProcessed);
            }
        }
    }
}
