// Stand-in for the host platform's metadata API: a drop-down (combo) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp() {
        setPropertyType(String.class);
    }
}
