/*
 * Checks that a metadata future requested before its type exists completes once the type is
 * registered. It also checks that registration and both lookups fail with NODE_STOPPING_ERR after
 * the manager has stopped.
 */
package org.renvano.internal.dr;

import static org.apache.ignite.lang.ErrorGroups.Common.NODE_STOPPING_ERR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.apache.ignite.internal.lang.IgniteInternalException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.renvano.internal.dr.binary.BinaryContext;
import org.renvano.internal.dr.binary.BinaryMetadata;

class DrReceiverMetadataManagerTest {
    private final DrReceiverMetadataManager mgr = new DrReceiverMetadataManager(new BinaryContext());

    /**
     * Type id 1 matches the id the tests request.
     */
    private final BinaryMetadata meta = new BinaryMetadata(1, "A", Map.of(), new Int2ObjectOpenHashMap<>());

    @Test
    void metadataAsyncCompletesWhenTypeIsRegisteredLater() {
        CompletableFuture<BinaryMetadata> fut = mgr.metadataAsync(1);

        assertFalse(fut.isDone());

        mgr.registerMetadata(meta);

        // getNow(null) returns null for an unfinished future, so assertSame passing shows
        // registerMetadata completed the future before it returned.
        assertSame(meta, fut.getNow(null));
    }

    @Test
    void callsFailAfterStop() {
        mgr.stop();

        // Each call runs on its own inside assertThrows, so any one of the three that still
        // succeeds after stop fails the test.
        for (Executable call : List.<Executable>of(() -> mgr.registerMetadata(meta), () -> mgr.metadata(1), () -> mgr.metadataAsync(1))) {
            assertEquals(NODE_STOPPING_ERR, assertThrows(IgniteInternalException.class, call).code());
        }
    }
}
