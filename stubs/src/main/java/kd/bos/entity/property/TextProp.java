// Stand-in for the host platform's metadata API: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp() {
        setPropertyType(String.class);
    }
}
