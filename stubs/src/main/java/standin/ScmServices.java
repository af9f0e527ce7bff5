// Host stand-in internals: two supply-chain services, answered from the host database:
// bd.sbd.RequireTypeService.getRequireType from the stand-in entity standin_requiretype (org,
// material, requiretype), and the lot main file's configuration and lot filter
// (mpscmm.mscommon.LotMainFileService) from standin_lotmainfilecfg (billtype, lotnumfield,
// lotidfield). Host.reset() registers them in Dispatch.
package standin;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ScmServices {

    private ScmServices() {
    }

    public static void register() {
        Dispatch.register("bd", "sbd", "RequireTypeService", "getRequireType", args -> requireTypes((Map<?, ?>) args[0]));
        Dispatch.register("mpscmm", "mscommon", "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
                args -> lotConfigs((String) args[0], (String) args[3]));
        Dispatch.register("mpscmm", "mscommon", "LotMainFileService", "getLotMainfFileFilterByLotnum",
                args -> lotFilter((DynamicObject) args[0], (DynamicObject) args[1], (String) args[2]));
    }

    /** args[0]: material ids per org id. Each stored require type, under org id and material id joined ("100" + "2005"). */
    private static Map<String, Long> requireTypes(Map<?, ?> orgMaterials) {
        Map<String, Long> types = new HashMap<>();
        for (Map.Entry<?, ?> org : orgMaterials.entrySet()) {
            QFilter filter = new QFilter("org", "=", org.getKey()).and("material", "in", (Collection<?>) org.getValue());
            try (DataSet dataSet = Orm.queryDataSet("standin_requiretype", "material, requiretype", filter.toArray(), "id", -1)) {
                for (Row row : dataSet) {
                    types.put(org.getKey() + "" + row.getLong("material"), row.getLong("requiretype"));
                }
            }
        }
        return types;
    }

    /** The lot main file configurations of the bill type and its lot-number field ("entry.field"). */
    private static Set<DynamicObject> lotConfigs(String billType, String lotNumField) {
        QFilter filter = new QFilter("billtype", "=", billType).and("lotnumfield", "=", lotNumField);
        return new LinkedHashSet<>(Arrays.asList(BusinessDataServiceHelper.load("standin_lotmainfilecfg", "lotidfield", filter.toArray(), "id")));
    }

    /** The lots (by number) of the entry's lot-number field, when the bill's type configures that field; else null. */
    private static QFilter lotFilter(DynamicObject bill, DynamicObject entry, String lotNumField) {
        if (lotConfigs(bill.getDataEntityType().getName(), lotNumField).isEmpty()) {
            return null;
        }
        return new QFilter("number", "=", entry.get(lotNumField.substring(lotNumField.lastIndexOf('.') + 1)));
    }
}
