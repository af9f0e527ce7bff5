// Stand-in for the host platform's save service: writes DynamicObjects to the host database,
// giving new objects and entry rows their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orm;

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

    /**
     * The save operation: the bills are saved unless one's bill number is already used by another
     * bill of the entity, which fails the whole save.
     */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities,
            kd.bos.dataentity.OperateOption option) {
        standin.Recorder.record("operation save on " + entityNumber + " of " + dataEntities.length + " bills");
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.containsProperty("billno") && !dataEntity.getString("billno").isEmpty()) {
                for (Object id : Orm.queryIds(entityNumber, new kd.bos.orm.query.QFilter("billno", "=", dataEntity.getString("billno")).toArray(), null, -1)) {
                    if (!id.equals(dataEntity.getPkValue())) {
                        result.setSuccess(false);
                        result.setMessage("Bill number " + dataEntity.getString("billno") + " already exists");
                        return result;
                    }
                }
            }
        }
        for (DynamicObject dataEntity : dataEntities) {
            Orm.save(dataEntity);
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        return result;
    }
}
