// Stand-in for the host platform's data object: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final transient Object parent;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.setParent(parent);
        add(row);
        return row;
    }

    private transient java.util.Set<Object> storedPks;

    /** Stand-in: the keys of the rows as last read from or written to the host database; null if never. */
    public java.util.Set<Object> getStoredPks() {
        return storedPks;
    }

    public void setStoredPks(java.util.Set<Object> storedPks) {
        this.storedPks = storedPks;
    }
}
