// Stand-in for the host platform's metadata API: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }
}
