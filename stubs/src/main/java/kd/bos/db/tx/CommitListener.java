// Stand-in for the host platform's transactions: told when a transaction ends.
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
