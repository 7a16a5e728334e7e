// Stand-in for the host platform: transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /** Begins a new transaction: the store is snapshotted now and restored if it rolls back. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
