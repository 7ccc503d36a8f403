package org.renvano.internal.dr.metrics;

/**
 * Listener of the batches of one sender data center and cache.
 */
public interface DrBatchEventListener {
    /**
     * Called when a batch is received.
     *
     * @param entryCount Number of entries in the batch.
     * @param dataSize Size of the batch data in bytes.
     */
    void onReceived(int entryCount, int dataSize);

    /**
     * Called when a batch is processed.
     *
     * @param dataSize Size of the batch data in bytes.
     */
    void onProcessed(int dataSize);
}
