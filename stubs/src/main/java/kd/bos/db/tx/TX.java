// Stand-in for the host platform's transactions: required joins the thread's current transaction
// or begins one; requiresNew always begins its own.
package kd.bos.db.tx;

import standin.Database;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        Database.Tx current = Database.current();
        return current != null ? new TXHandle(current, false) : new TXHandle(Database.begin(), true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(), true);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Told when the current transaction ends; told at once when there is none. */
    public static void addCommitListener(CommitListener listener) {
        Database.Tx current = Database.current();
        if (current == null) {
            listener.onEnded(false);
        } else {
            current.onEnded(listener::onEnded);
        }
    }
}
