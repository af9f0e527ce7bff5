// Stand-in for the host platform's ORM service: here only new primary keys from the host database's
// id sequence.
package kd.bos.orm;

import standin.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return Database.newIds(count);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
