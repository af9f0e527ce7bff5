// Stand-in for the host platform's metadata API: a reference to a basedata or bill entity. The
// column holds the referenced entity's primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Metadata;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type, or null when the stand-in has no metadata for it. */
    public IDataEntityType getComplexType() {
        return Metadata.exists(baseEntityId) ? Metadata.get(baseEntityId) : null;
    }

    /**
     * Whether both properties reference the same shared master data. The stand-in's metadata has
     * no master data, so no two properties share one.
     */
    public boolean isFromSampleMaster(BasedataProp other) {
        return false;
    }
}
