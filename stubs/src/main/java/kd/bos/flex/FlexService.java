// Stand-in for the host platform's flex service. The flex properties a basedata record uses are
// the ids in its multi-basedata field of that name; flex data are the rows of the stand-in entity
// standin_flexdata (flextype, value as JSON), one row per distinct value of a flex type.
package kd.bos.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class FlexService {

    private FlexService() {
    }

    public static List<Long> getBaseUseFlexProperties(String entityNumber, Object pk, String fieldKey) {
        List<Long> flexPropertyIds = new ArrayList<>();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        if (record != null) {
            for (DynamicObject row : record.getDynamicObjectCollection(fieldKey)) {
                flexPropertyIds.add(row.getLong("fbasedataid_id"));
            }
        }
        return flexPropertyIds;
    }

    public static long saveFlexData(FlexEntityType type, FlexEntireData data) {
        String value = SerializationUtils.toJsonString(data.getFlexValue());
        DynamicObject[] saved = BusinessDataServiceHelper.load("standin_flexdata", "id", new QFilter("flextype", "=",
                type.getFlexTypeId()).and("value", "=", value).toArray());
        if (saved.length > 0) {
            return saved[0].getLong("id");
        }
        DynamicObject flexData = BusinessDataServiceHelper.newDynamicObject("standin_flexdata");
        flexData.set("flextype", type.getFlexTypeId());
        flexData.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{flexData});
        return flexData.getLong("id");
    }
}
