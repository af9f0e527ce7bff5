// Stand-in for the host platform's data object utilities: a deep copy of a data object.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public final class OrmUtils {

    private OrmUtils() {
    }

    /** A copy of the object and its entry rows; clearPk empties the copies' primary keys. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(property.getName())) {
                    DynamicObject rowCopy = (DynamicObject) clone(row, onlyDbProperty, clearPk);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else if (!(clearPk && property == source.getDynamicObjectType().getPrimaryKey())) {
                copy.set(property.getName(), source.get(property.getName()));
            }
        }
        return copy;
    }
}
