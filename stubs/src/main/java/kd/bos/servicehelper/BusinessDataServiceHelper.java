// Stand-in for the host platform's business data service: loads whole DynamicObjects (head,
// entries, sub-entries; basedata fields load their reference when read) from the host database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Orm;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : Orm.queryIds(entityName, filters, orderBy, -1)) {
            objects.add(Orm.loadById(Metadata.get(entityName), pk));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Orm.loadById(Metadata.get(entityName), pk);
    }
}
