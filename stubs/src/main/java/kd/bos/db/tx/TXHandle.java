// Stand-in for the host platform's transaction handle. Closing the handle that began the
// transaction commits it, or rolls it back once markRollback was called on any of its handles.
package kd.bos.db.tx;

import standin.Database;

public class TXHandle implements AutoCloseable {

    private final Database.Tx tx;
    private final boolean owner;

    TXHandle(Database.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        if (owner) {
            Database.end(tx);
        }
    }

    /** The transaction commits when the handle that began it closes, unless marked for rollback. */
    public void commit() {
    }
}
