/*
 * Reads split-and-restructure settings from class-path properties and writes the outcome back.
 * Successful source entries lose the split quantities and have their component lists recalculated,
 * and each split-and-restructure bill gets a success or failure status. Both write-backs read
 * SplitAndRestructBizData, where getOrderEntryIds holds the entries still counted as successful.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分割改制：配置的读取，原工单与分割改制单的回写
 */
public class SplitAndRestructService {

    /* 分割改制配置文件，类路径上的同名文件合并读取 */
    private static final String CONFIG_FILE = "splitandrestruct.properties";

    /**
     * 按原工单实体和分割改制类型取配置，放入上下文
     *
     * @return 没有配置服务列表时为false
     */
    public static Boolean setSplitAndRestructConfig(String srcOrderEntityKey, String splitAndRestructType,
                                                    SplitAndRestructContext context) {
        Properties settings = ManuSysParameterUtil.getClassPathProperties(CONFIG_FILE);
        // The key has the form <source entity>.<type>.services and only its presence is checked
        // here; the whole Properties object is passed on together with both key parts.
        if (settings.getProperty(srcOrderEntityKey + "." + splitAndRestructType + ".services") == null) {
            return Boolean.FALSE;
        }
        context.setSplitAndRestructConfig(new SplitAndRestructConfig(settings, srcOrderEntityKey, splitAndRestructType));
        return Boolean.TRUE;
    }

    /**
     * 处理成功的原工单分录扣减已分割改制的数量，其组件清单按扣减后的数量重算
     */
    public static void updateSourceBills(SplitAndRestructConfig config, SplitAndRestructBizData bizData) {
        Map<Object, DynamicObject> orders = new LinkedHashMap<>(16);
        // Only entries still in getOrderEntryIds are written back; entries moved out by
        // removeErrOrderEntryIds keep their quantities.
        for (Long orderEntryId : bizData.getOrderEntryIds()) {
            DynamicObject order = bizData.getOrderEntryMap().get(orderEntryId);
            for (DynamicObject orderEntry : order.getDynamicObjectCollection("treeentryentity")) {
                // Comparing the long with the Long id unboxes it, so this compares values.
                if (orderEntry.getLong("id") == orderEntryId) {
                    // Example: qty 100 with 40 split off becomes 60; a missing map value leaves
                    // that field as it is.
                    subtract(orderEntry, "qty", bizData.getEntrySegResQtyMap().get(orderEntryId));
                    subtract(orderEntry, "baseqty", bizData.getEntrySegResBaseqtyMap().get(orderEntryId));
                    subtract(orderEntry, "auxptyqty", bizData.getEntrySegresAuxQty().get(orderEntryId));
                    // Because orders are keyed by primary key, an order with two successful
                    // entries is saved only once.
                    orders.put(order.getPkValue(), order);
                }
            }
        }
        // When no entry succeeded, nothing is saved or recalculated.
        if (!orders.isEmpty()) {
            SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
            MPDMMftGenStocksUtils.updateStockQtyByOrderId(config.getSrcOrderEntityKey(), config.getSrcStockEntityKey(),
                    new ArrayList<>(bizData.getOrderEntryIds()), true);
        }
    }

    private static void subtract(DynamicObject orderEntry, String qtyField, BigDecimal qty) {
        if (qty != null) {
            orderEntry.set(qtyField, orderEntry.getBigDecimal(qtyField).subtract(qty));
        }
    }

    /**
     * 回写分割改制单的处理状态：所在分录处理成功为B，失败为C
     */
    public static void updateSplitAndRestructStatus(SplitAndRestructBizData bizData, SplitAndRestructConfig config) {
        Map<Long, Long> segSplitToSourceEntry = bizData.getSegSplitToSourceEntry();
        // With no mapped bills there is nothing to load or save.
        if (segSplitToSourceEntry.isEmpty()) {
            return;
        }
        List<DynamicObject> segResBills = new ArrayList<>(segSplitToSourceEntry.size());
        for (DynamicObject segResBill : BusinessDataServiceHelper.load(segSplitToSourceEntry.keySet().toArray(),
                MetadataServiceHelper.getDataEntityType(config.getSplitAndRestructEntityKey()))) {
            // A bill whose source entry is still in getOrderEntryIds succeeded; one whose entry
            // was removed after an error, or never added, gets C.
            Long orderEntryId = segSplitToSourceEntry.get(segResBill.getLong("id"));
            segResBill.set("segresstatus", bizData.getOrderEntryIds().contains(orderEntryId) ? "B" : "C");
            segResBills.add(segResBill);
        }
        SaveServiceHelper.save(segResBills.toArray(new DynamicObject[0]));
    }
}
