// Stand-in for the host platform's flex data: a flex data object under its flex entity type, read
// as the map of its filled dimension values.
package kd.bos.entity.flex;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.FlexEntityType;

public class FlexEntireData {

    private DynamicObject flexData;

    public void setFlexData(FlexEntityType type, DynamicObject flexData) {
        this.flexData = flexData;
    }

    public Map<String, Object> getFlexValue() {
        Map<String, Object> values = new TreeMap<>();
        for (IDataEntityProperty property : flexData.getDataEntityType().getProperties()) {
            Object value = flexData.get(property.getName());
            if (value != null && !"".equals(value)) {
                values.put(property.getName(), value);
            }
        }
        return values;
    }
}
