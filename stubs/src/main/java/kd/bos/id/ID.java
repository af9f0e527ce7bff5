// Stand-in for the host platform's id generator: ids from the host database's sequence.
package kd.bos.id;

import standin.Database;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return Database.newIds(1)[0];
    }
}
