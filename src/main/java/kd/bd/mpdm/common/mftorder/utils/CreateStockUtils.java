package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 组件清单生成工具
 */
public class CreateStockUtils {

    /** Puts each order and each of its entries into the base data, by entry id. */
    public static void putOrderMap(List<DynamicObject> orders, OrderBaseData baseData, String stockName) {
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                baseData.getOrders().put(entry.getPkValue(), order);
                baseData.getOrderEntries().put(entry.getPkValue(), entry);
            }
        }
    }

    /** A new bill of the entity, or a new row of one of its entries when named "entity.entry". */
    public static DynamicObject getNewDynamicObject(String entityName, ORM orm) {
        String[] names = entityName.split("\\.");
        DynamicObject bill = orm.newDynamicObject(names[0]);
        if (names.length == 1) {
            return bill;
        }
        return new DynamicObject(bill.getDynamicObjectCollection(names[1]).getDynamicObjectType());
    }
}
