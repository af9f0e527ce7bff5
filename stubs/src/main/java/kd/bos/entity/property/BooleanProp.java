// Stand-in for the host platform's metadata API: a check-box field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
