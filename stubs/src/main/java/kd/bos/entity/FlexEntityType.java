// Stand-in for the host platform's flex entity type: the dimensions (flex properties) of one flex
// type as the properties of a data object.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexEntityType extends DynamicObjectType {

    private final int flexTypeId;

    public FlexEntityType(String name, int flexTypeId) {
        super(name);
        this.flexTypeId = flexTypeId;
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }
}
