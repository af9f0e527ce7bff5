// Stand-in for the host platform's metadata API: a flex field (such as an aux property). It refers
// to a flex data record (id and the JSON of its dimension values) of its flex type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Metadata;

public class FlexProp extends BasedataProp {

    private int flexTypeId;

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(int flexTypeId) {
        this.flexTypeId = flexTypeId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return Metadata.get(getBaseEntityId());
    }
}
