package kd.bd.mpdm.common.botp;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 删除下游单据前的扩展
 */
public interface IBotpLinkBillDealExt {

    /**
     * 待删除的下游单据需要查询的字段
     */
    Set<String> getSelectFields(String entityNumber);

    /**
     * 删除下游单据前的处理；处理失败的单据id放入failIds，不再删除
     */
    void beforeRollBackBill(String entityNumber, DynamicObjectCollection rows, OperateOption operateOption,
                            StringBuilder rollbackResult, List<Object> failIds);
}
