// Stand-in for the host platform's ORM service: here only new primary keys from the host database's
// id sequence.
package kd.bos.orm;

import standin.Database;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return Database.newIds(count);
    }
}
