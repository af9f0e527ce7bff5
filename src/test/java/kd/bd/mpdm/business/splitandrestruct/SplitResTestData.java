package kd.bd.mpdm.business.splitandrestruct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the split/restructure tests, written through the host API.
 */
public final class SplitResTestData {

    private SplitResTestData() {
    }

    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        set(object, nameValues);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject set(DynamicObject object, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    public static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
