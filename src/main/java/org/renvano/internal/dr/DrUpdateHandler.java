package org.renvano.internal.dr;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** DR updates handler functional interface. */
@FunctionalInterface
public interface DrUpdateHandler {
    /** Applies updates. */
    CompletableFuture<Void> applyUpdates(String tableName, List<DrUpdate> drUpdates);
}
