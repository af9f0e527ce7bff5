// Stand-in for the host platform's operation service. Save, submit, audit and unaudit set the
// bills' billstatus (A, B, C, A) and delete removes them; the operations of other modules are only
// recorded. Every operation but delete fails for a bill that does not exist. Submit, audit and
// unaudit take only bills in status A, B and C; any other bill fails with an error info. Every
// call is recorded in standin.Recorder.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import standin.Metadata;
import standin.OperateInfo;
import standin.Orm;
import standin.Recorder;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        Recorder.record("operation " + operationKey + " on " + entityNumber + " " + Arrays.toString(ids));
        OperationResult result = new OperationResult();
        MainEntityType type = Metadata.get(entityNumber);
        String status = "save".equals(operationKey) || "unaudit".equals(operationKey) ? "A"
                : "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : null;
        String from = "submit".equals(operationKey) ? "A" : "audit".equals(operationKey) ? "B"
                : "unaudit".equals(operationKey) ? "C" : null;
        for (Object id : ids) {
            if ("delete".equals(operationKey)) {
                Orm.delete(type, id);
            } else {
                DynamicObject bill = Orm.loadById(type, id);
                if (bill == null) {
                    result.setSuccess(false);
                    result.setMessage("No " + entityNumber + " " + id);
                    continue;
                }
                if (from != null && !from.equals(bill.getString("billstatus"))) {
                    result.setSuccess(false);
                    result.getAllErrorOrValidateInfo().add(new OperateInfo(id, operationKey + " needs billstatus " + from));
                    continue;
                }
                if (status != null) {
                    bill.set("billstatus", status);
                    Orm.save(bill);
                }
            }
            result.getSuccessPkIds().add(id);
        }
        return result;
    }

    /** The operation on the given bills as they are: they are written first, then operated on by id. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Orm.save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
        }
        return executeOperate(operationKey, entityNumber, ids, option);
    }
}
