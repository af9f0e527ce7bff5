// Stand-in for the host platform's metadata API: a reference to a basedata or bill entity. The
// column holds the referenced entity's primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Metadata;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;
    private IDataEntityType complexType;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * The type that the reference holds (see Metadata.referenceType), or null when the stand-in has
     * no metadata for the referenced entity.
     */
    public IDataEntityType getComplexType() {
        return complexType != null ? complexType : Metadata.exists(baseEntityId) ? Metadata.referenceType(baseEntityId) : null;
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }

    /**
     * Whether both properties reference the same shared master data. The stand-in's metadata has
     * no master data, so no two properties share one.
     */
    public boolean isFromSampleMaster(BasedataProp other) {
        return false;
    }
}
