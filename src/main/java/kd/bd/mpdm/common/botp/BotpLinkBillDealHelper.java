/*
 * Removes the downstream bills linked to given source bills, one target entity at a time.
 * Registered extensions can add query fields and keep or pre-process bills before deletion. Target
 * entities are visited in sorted order; each one is queried, passed to the extension hook,
 * optionally unaudited and then deleted with one shared operation option. Delete errors are
 * gathered into one returned string.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 下游单据处理
 */
public class BotpLinkBillDealHelper {

    /**
     * 删除单据的全部下游单据（排除的实体除外）。删除前先执行扩展的处理。
     *
     * @param unauditFirst    已审核的下游单据先反审核
     * @param goOnAfterFail   某类单据删除失败后继续删除其他单据
     * @param entityNumber    单据标识
     * @param billIds         单据id
     * @param excludeEntities 不删除的下游单据标识
     * @param opParam         操作参数
     * @return 失败信息，全部成功时为空
     */
    public static String deleteAllDownLink(boolean unauditFirst, boolean goOnAfterFail, String entityNumber, Long[] billIds,
                                           List<String> excludeEntities, Map<String, String> opParam) {
        StringBuilder rollbackResult = new StringBuilder();
        // Null or empty ids return an empty string, the same value as full success.
        if (billIds == null || billIds.length == 0) {
            return rollbackResult.toString();
        }
        OperateOption option = OperateOption.create();
        if (opParam != null) {
            // Each entry becomes a variable on the one option reused by the extensions, unaudit
            // and delete.
            opParam.forEach(option::setVariableValue);
        }
        PluginProxy<IBotpLinkBillDealExt> extProxy = PluginProxy.create(null, IBotpLinkBillDealExt.class,
                "MPDM_BOTPLINK_DEAL_EXT");
        // Copying into a TreeMap orders target entities by key, so the visit order is repeatable
        // and goOnAfterFail stops at a predictable point.
        Map<String, HashSet<Long>> targets = new TreeMap<>(BFTrackerServiceHelper.findTargetBills(entityNumber, billIds));
        for (Map.Entry<String, HashSet<Long>> target : targets.entrySet()) {
            String targetEntity = target.getKey();
            if (excludeEntities != null && excludeEntities.contains(targetEntity)) {
                continue;
            }
            Set<String> selectFields = new LinkedHashSet<>();
            selectFields.add("id");
            // id always comes first; extension fields follow in order, and duplicates collapse.
            extProxy.callReplaceIfPresent(ext -> ext.getSelectFields(targetEntity)).forEach(selectFields::addAll);
            DynamicObjectCollection rows = QueryServiceHelper.query(targetEntity, String.join(",", selectFields),
                    new QFilter("id", "in", target.getValue()).toArray());
            List<Object> failIds = new ArrayList<>();
            extProxy.callReplaceIfPresent(ext -> {
                // Extensions may append to rollbackResult and add ids to failIds; those ids are
                // kept rather than deleted.
                ext.beforeRollBackBill(targetEntity, rows, option, rollbackResult, failIds);
                return null;
            });
            Set<Long> deleteIds = new LinkedHashSet<>(target.getValue());
            // failIds holds Object, so an id is kept only if an extension added a Long equal to
            // it.
            deleteIds.removeIf(id -> failIds.contains(id));
            if (deleteIds.isEmpty()) {
                continue;
            }
            // Unaudit is tried only when the target entity has a billstatus field; rows with
            // status C are unaudited, and the unaudit result is not checked.
            if (unauditFirst && EntityMetadataCache.getDataEntityType(targetEntity).getProperty("billstatus") != null) {
                List<Object> auditedIds = new ArrayList<>();
                for (DynamicObject row : QueryServiceHelper.query(targetEntity, "id",
                        new QFilter[] {new QFilter("id", "in", deleteIds), new QFilter("billstatus", "=", "C")})) {
                    auditedIds.add(row.get("id"));
                }
                if (!auditedIds.isEmpty()) {
                    OperationServiceHelper.executeOperate("unaudit", targetEntity, auditedIds.toArray(), option);
                }
            }
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", targetEntity, deleteIds.toArray(),
                    option);
            // A failed delete appends its message; unless goOnAfterFail is set, the remaining
            // target entities are not processed.
            if (!deleteResult.isSuccess()) {
                rollbackResult.append(OperateUtil.getErrMsg(deleteResult));
                if (!goOnAfterFail) {
                    break;
                }
            }
        }
        return rollbackResult.toString();
    }
}
