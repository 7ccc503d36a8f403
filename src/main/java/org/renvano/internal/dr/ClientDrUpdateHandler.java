package org.renvano.internal.dr;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.lang.TableNotFoundException;
import org.apache.ignite.table.QualifiedName;
import org.apache.ignite.table.RecordView;
import org.apache.ignite.table.Tuple;
import org.apache.ignite.internal.util.CompletableFutures;

/**
 * Writes DR updates into the tables of the target cluster through its client, in the order received: a row update
 * upserts the row of its key and value columns, a tombstone deletes the row with its key. A batch is written after
 * the batches handed in before it.
 */
public class ClientDrUpdateHandler implements DrUpdateHandler {
    /** Target cluster client. */
    private final IgniteClient client;

    /** Completes when the last batch handed in is written or failed. */
    private CompletableFuture<Void> last = CompletableFutures.nullCompletedFuture();

    /**
     * Constructor.
     *
     * @param client Target cluster client.
     */
    public ClientDrUpdateHandler(IgniteClient client) {
        this.client = client;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized CompletableFuture<Void> applyUpdates(String tableName, List<DrUpdate> drUpdates) {
        CompletableFuture<Void> res = last.handle((r, t) -> null).thenCompose(ignore -> write(tableName, drUpdates));

        last = res;

        return res;
    }

    private CompletableFuture<Void> write(String tableName, List<DrUpdate> drUpdates) {
        QualifiedName name = QualifiedName.parse(tableName);

        return client.tables().tableAsync(name).thenCompose(table -> {
            if (table == null) {
                throw new TableNotFoundException(name);
            }

            RecordView<Tuple> view = table.recordView();
            CompletableFuture<Void> fut = CompletableFutures.nullCompletedFuture();

            for (DrUpdate update : drUpdates) {
                fut = fut.thenCompose(ignore -> update.value() == null
                        ? view.deleteAsync(null, update.key()).thenAccept(deleted -> { })
                        : view.upsertAsync(null, row(update)));
            }

            return fut;
        });
    }

    /** Returns the row of an update: its key columns and its value columns. */
    private static Tuple row(DrUpdate update) {
        Tuple row = Tuple.copy(update.key());
        Tuple value = update.value();

        for (int i = 0; i < value.columnCount(); i++) {
            row.set(value.columnName(i), value.value(i));
        }

        return row;
    }
}
