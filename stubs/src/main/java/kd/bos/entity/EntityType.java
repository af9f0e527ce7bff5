// Stand-in for the host platform's metadata API: an entity (bill head or entry) with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityType extends DynamicObjectType {

    private String extendName;

    public EntityType(String name) {
        super(name);
        this.extendName = name;
    }

    public String getExtendName() {
        return extendName;
    }

    /** The declared fields (multi-basedata ones too), without the primary key, the entry sequence and the entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property != getPrimaryKey() && (!(property instanceof EntryProp) || property instanceof MulBasedataProp)
                    && !(this instanceof EntryType && "seq".equals(property.getName()))) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return getProperty(propertyName);
    }
}
