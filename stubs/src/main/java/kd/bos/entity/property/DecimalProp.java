// Stand-in for the host platform's metadata API: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }
}
