// Stand-in for the host platform's metadata API: a long field, also the primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp() {
        setPropertyType(Long.class);
    }
}
