// Stand-in for the host platform's metadata API: a date-time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }
}
