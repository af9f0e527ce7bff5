package kd.bd.mpdm.business.splitandrestruct;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Database;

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

    /** A BOTP link from the source bill to the target bill. */
    public static void link(String srcEntity, long srcId, String tgtEntity, long tgtId) {
        Database.update("INSERT INTO t_standin_botplink (fid, fsbillentity, fsbillid, ftbillentity, ftbillid) VALUES (?, ?, ?, ?, ?)",
                Database.newIds(1)[0], srcEntity, srcId, tgtEntity, tgtId);
    }

    /** The require type of material 2005 in org 100: 77. */
    public static void registerRequireType() {
        save("standin_requiretype", "org", 100L, "material", 2005L, "requiretype", 77L);
    }

    /** Runs the split/restructure task of the given type on the example segres bills 1001, 1002 and 1003. */
    public static SplitAndRestructResponse run(String type) {
        return new SplitAndRestructHelper().runTask("pom_mftorder", type, "pom_segresbill", new Object[] {1001L, 1002L, 1003L});
    }
}
