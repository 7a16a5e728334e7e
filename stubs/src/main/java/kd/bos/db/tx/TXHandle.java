// Stand-in for the host platform: a running transaction; closing it commits or rolls back.
package kd.bos.db.tx;

import kd.bos.orm.EntityStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;

    private boolean rollback;

    private boolean closed;

    TXHandle() {
        this.snapshot = EntityStore.snapshot();
    }

    /** Marks the transaction so that closing it rolls it back. */
    public void markRollback() {
        rollback = true;
    }

    /** Ends the transaction: on a marked rollback the store goes back to how it was at begin. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            EntityStore.restore(snapshot);
        }
    }
}
