// Stand-in for the host platform's data reader: fills the referenced basedata of data objects,
// their entries included.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /**
     * Ignores type, unlike the host: each object's own type is walked, and reading basedata loads
     * it.
     */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object dataEntity : dataEntities) {
            DynamicObject object = (DynamicObject) dataEntity;
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                if (property instanceof BasedataProp) {
                    object.get(property.getName());
                } else if (property instanceof EntryProp) {
                    loadRefence(object.getDynamicObjectCollection(property.getName()).toArray(), type);
                }
            }
        }
    }
}
