// Stand-in for the host platform's row data model of expressions: reads field values for a row of
// an entity (the head or an entry). A field not on the row is read on its parent rows, up to the
// head; a path goes on into referenced objects ("material.number"); the row's own entity name may
// prefix the path ("entry.qty").
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final String entityKey;
    private DynamicObject row;

    public RowDataModel(String entityKey, MainEntityType mainEntityType) {
        this.entityKey = entityKey;
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public Object getValue(String name) {
        String[] path = name.split("\\.");
        int i = path.length > 1 && path[0].equalsIgnoreCase(entityKey) ? 1 : 0;
        DynamicObject scope = row;
        while (scope != null && !scope.containsProperty(path[i])) {
            scope = scope.getParent() instanceof DynamicObject ? (DynamicObject) scope.getParent() : null;
        }
        Object value = scope == null ? null : scope.get(path[i]);
        for (i++; i < path.length && value instanceof DynamicObject; i++) {
            value = ((DynamicObject) value).get(path[i]);
        }
        return value;
    }
}
