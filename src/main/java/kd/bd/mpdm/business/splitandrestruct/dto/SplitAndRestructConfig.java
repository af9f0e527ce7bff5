/*
 * Resolves settings from a Properties table for one source-order entity and one
 * split-and-restructure type. Services read these settings to find entity keys, push rule ids and
 * the ordered service classes. Each getter except getServiceList goes through get, which tries the
 * key qualified by entity and type before the key qualified by entity alone, so one type can
 * override a shared value. The object holds no other state and does not change after it is built.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bos.exception.KDBizException;

/**
 * 分割改制配置：某原工单实体与分割改制类型下的服务列表、回滚开关与各实体标识。
 * 取值顺序为 “原工单实体.类型.键”，其次 “原工单实体.键”。
 */
public class SplitAndRestructConfig {

    private final Properties settings;
    private final String srcOrderEntityKey;
    private final String splitAndRestructType;

    public SplitAndRestructConfig(Properties settings, String srcOrderEntityKey, String splitAndRestructType) {
        this.settings = settings;
        this.srcOrderEntityKey = srcOrderEntityKey;
        this.splitAndRestructType = splitAndRestructType;
    }

    /**
     * Returns null when neither key exists. Example: with entity E and type T,
     * get("newOrderEntityKey") reads E.T.newOrderEntityKey first, then E.newOrderEntityKey.
     */
    private String get(String key) {
        String value = settings.getProperty(srcOrderEntityKey + "." + splitAndRestructType + "." + key);
        return value != null ? value : settings.getProperty(srcOrderEntityKey + "." + key);
    }

    /**
     * 按顺序执行的分割改制服务
     */
    @SuppressWarnings("unchecked")
    public List<Class<? extends AbstractSplitAndRestructService>> getServiceList(String srcOrderEntityKey,
                                                                              String splitAndRestructType) {
        // Builds the key from the arguments, not from the fields, and reads only the
        // entity.type.services key with no entity-only fallback, so a missing key gives an empty
        // list. Items between commas are trimmed, blanks are skipped and the order is kept. An
        // unknown class name raises KDBizException carrying that trimmed name.
        List<Class<? extends AbstractSplitAndRestructService>> serviceList = new ArrayList<>();
        String services = settings.getProperty(srcOrderEntityKey + "." + splitAndRestructType + ".services", "");
        for (String className : services.split(",")) {
            if (!className.trim().isEmpty()) {
                try {
                    serviceList.add((Class<? extends AbstractSplitAndRestructService>) Class.forName(className.trim()));
                } catch (ClassNotFoundException e) {
                    throw new KDBizException(className.trim());
                }
            }
        }
        return serviceList;
    }

    public String getAutoBackExceptionBill() {
        return get("autoBackExceptionBill");
    }

    public String getSrcOrderEntityKey() {
        return srcOrderEntityKey;
    }

    public String getNewOrderEntityKey() {
        return get("newOrderEntityKey");
    }

    public String getSrcStockEntityKey() {
        return get("srcStockEntityKey");
    }

    public String getNewStockEntityKey() {
        return get("newStockEntityKey");
    }

    public String getStockPushRuleId() {
        return get("stockPushRuleId");
    }

    public String getManuInBillEntityKey() {
        return get("manuInBillEntityKey");
    }

    public String getManuInBillPushRuleId() {
        return get("manuInBillPushRuleId");
    }

    public String getSplitAndRestructEntityKey() {
        return get("splitAndRestructEntityKey");
    }

    public String getxOrderEntityKey() {
        return get("xOrderEntityKey");
    }

    public String getxStockEntityKey() {
        return get("xStockEntityKey");
    }
}
