// Stand-in for the host platform's save service: writes DynamicObjects to the host database,
// giving new objects and entry rows their ids. The save operation also records the call, refuses each
// bill whose number is already another bill's (an error info with its pk), and saves the others with
// billstatus A where the entity has one.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.OperateInfo;
import standin.Orm;
import standin.Recorder;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Orm.save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        bills:
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.containsProperty("billno") && !dataEntity.getString("billno").isEmpty()) {
                for (Object id : Orm.queryIds(entityNumber, new kd.bos.orm.query.QFilter("billno", "=", dataEntity.getString("billno")).toArray(), null, -1)) {
                    if (!id.equals(dataEntity.getPkValue())) {
                        result.setSuccess(false);
                        result.getAllErrorOrValidateInfo().add(new OperateInfo(dataEntity.getPkValue(),
                                "Bill number " + dataEntity.getString("billno") + " already exists"));
                        continue bills;
                    }
                }
            }
            if (dataEntity.containsProperty("billstatus")) {
                dataEntity.set("billstatus", "A");
            }
            Orm.save(dataEntity);
            ids.add(dataEntity.getPkValue());
        }
        Recorder.record("operation save on " + entityNumber + " " + ids);
        result.getSuccessPkIds().addAll(ids);
        return result;
    }
}
