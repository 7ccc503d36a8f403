package org.renvano.internal.dr;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.internal.lang.IgniteInternalException;
import org.apache.ignite.internal.lang.NodeStoppingException;
import org.apache.ignite.internal.util.IgniteSpinBusyLock;
import org.apache.ignite.lang.ErrorGroups;
import org.renvano.internal.dr.binary.BinaryContext;
import org.renvano.internal.dr.binary.BinaryMetadata;
import org.jetbrains.annotations.Nullable;

/**
 * Manager of DR binary metadata.
 */
public class DrReceiverMetadataManager {
    private final BinaryContext ctx;

    /** Busy lock to prevent concurrent metadata usage while stopping manager. */
    private final IgniteSpinBusyLock busyLock = new IgniteSpinBusyLock();

    /** Waiters for metadata. */
    private final ConcurrentHashMap<Integer, CompletableFuture<BinaryMetadata>> waiters =
        new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param ctx Binary context.
     */
    public DrReceiverMetadataManager(BinaryContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Register a new binary metadata.
     *
     * @param meta Binary metadata.
     */
    public void registerMetadata(BinaryMetadata meta) {
        // Once stop() is called, every method throws NODE_STOPPING_ERR instead of touching the
        // context.
        if (!busyLock.enterBusy())
            throw new IgniteInternalException(ErrorGroups.Common.NODE_STOPPING_ERR, new NodeStoppingException());

        try {
            // Registered before the waiter is removed, so a concurrent metadataAsync that re-reads
            // the context sees the type.
            ctx.registerBinaryMetadata(meta);

            // remove() hands each waiter to one thread, so it is completed once.
            CompletableFuture<BinaryMetadata> waiter = waiters.remove(meta.typeId());

            if (waiter != null)
                waiter.complete(meta);

        } finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Gets metadata for specified {@code typeId}.
     *
     * @param typeId Type id.
     * @return Binary metadata or {@code null} if not registered.
     */
    public @Nullable BinaryMetadata metadata(int typeId) {
        if (!busyLock.enterBusy())
            throw new IgniteInternalException(ErrorGroups.Common.NODE_STOPPING_ERR, new NodeStoppingException());

        try {
            return ctx.binaryMetadata(typeId);
        } finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Gets metadata for specified {@code typeId}. The returned future completes once the metadata is registered.
     *
     * @param typeId Type id.
     * @return Future for binary metadata.
     */
    public CompletableFuture<BinaryMetadata> metadataAsync(int typeId) {
        if (!busyLock.enterBusy())
            throw new IgniteInternalException(ErrorGroups.Common.NODE_STOPPING_ERR, new NodeStoppingException());

        try {
            BinaryMetadata meta = ctx.binaryMetadata(typeId);

            CompletableFuture<BinaryMetadata> future;

            if (meta != null) {
                future = CompletableFuture.completedFuture(meta);

                // Drops any waiter left behind for a type that is already registered.
                waiters.remove(typeId);
            }
            else {
                future = waiters.computeIfAbsent(typeId, id -> new CompletableFuture<>());

                // Re-read closes the gap where registration ran after the first read but before
                // computeIfAbsent. If registration ran later, it removed and completed this waiter
                // itself.
                if (!future.isDone() && (meta = ctx.binaryMetadata(typeId)) != null) {
                    future.complete(meta);

                    waiters.remove(typeId);
                }
            }

            return future;
        } finally {
            busyLock.leaveBusy();
        }
    }

    /** Stops manager. */
    public void stop() {
        // Waits for calls in progress. Waiters still pending are not completed by stopping.
        busyLock.block();
    }
}
