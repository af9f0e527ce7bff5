/*
 * Looks up bd_materialinventoryinfo records for materials within inventory orgs, either in batch
 * or for one pair. batchGetMaterialInvInfo builds one base-data filter per org and adds status and
 * enable conditions. It then loads that org's records for the requested material ids from cache
 * and nests them as org id to material id to record. getMaterialInvInfo wraps one org and material
 * into that batch call and reads the answer back with getMaterialByRes.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 物料库存信息帮助类
 */
public class MaterialInvInfoHelper {

    /**
     * 工具类，不允许实例化
     */
    private MaterialInvInfoHelper() {

    }


    /**
     * 获取物料的库存信息
     *
     * @param org    库存组织
     * @param master 物料
     * @return 库存信息
     */
    @SdkDeprecated
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject master) {
        // Either argument null gives null without any query.
        if (org == null || master == null) {
            return null;
        }
        Long masterId = (Long) master.getPkValue();
        Long orgId = (Long) org.getPkValue();

        Map<Long, List<Long>> orgMasterMap = new HashMap<>(1);
        List<Long> masterIdList = new ArrayList<>(1);
        masterIdList.add(masterId);
        orgMasterMap.put(orgId, masterIdList);

        // Example: org 100 with material 7 becomes the request {100: [7]}. The answer is
        // res.get(100).get(7), or null when no record matched.
        Map<Long, Map<Long, DynamicObject>> res = batchGetMaterialInvInfo(orgMasterMap);
        return getMaterialByRes(res, orgId, masterId);
    }

    /**
     * 批量获取物料的库存信息
     *
     * @param orgMasterMap
     *            库存组织，物料id集合
     * @return Map<Long, Map<Long, DynamicObject>> 组织id-物料id-库存信息
     */
    public static Map<Long, Map<Long, DynamicObject>> batchGetMaterialInvInfo(Map<Long, List<Long>> orgMasterMap) {
        Map<Long, Map<Long, DynamicObject>> res = new HashMap<>(16);
        // A null request yields an empty map, and so does an empty one, since no org is iterated.
        if (orgMasterMap == null) {
            return res;
        }
        Set<Long> orgSet = orgMasterMap.keySet();
        Map<Long, QFilter> orgQFilterMap = getBaseDataFilter(orgSet);
        for (Map.Entry<Long, List<Long>> entry : orgMasterMap.entrySet()) {
            // Each org has its own filter object from getBaseDataFilter, and the status C and
            // enable 1 conditions are added to that object.
            QFilter qFilter = orgQFilterMap.get(entry.getKey());
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            List<Long> masterIdList = entry.getValue();
            Map<Long, DynamicObject> masterInvMap = getInvMap(qFilter, masterIdList);
            res.put(entry.getKey(), masterInvMap);
        }
        return res;
    }

    /**
     * 按照库存组织维度
     *
     * @param qFilter
     *            库存组织过滤器
     * @param masterIdList
     *            物料id集合
     * @return Map<Long, DynamicObject> 物料id-库存信息
     */
    private static Map<Long, DynamicObject> getInvMap(QFilter qFilter, List<Long> masterIdList) {
        Map<Long, DynamicObject> invMap = new HashMap<>(16);
        // Only the listed fields are loaded, so callers should read just these from the returned
        // records.
        Map<Object, DynamicObject> invMasterMap =
                BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                        "masterid,id,enablelot,enableserial,enableshelflifemgr,lotcoderule_id,inventoryunit",
                        new QFilter[]{qFilter, new QFilter("masterid", "in", masterIdList)});

        for (Map.Entry<Object, DynamicObject> entry : invMasterMap.entrySet()) {
            // Re-keys by material master id. If two records share a master id, the later one in
            // iteration order replaces the earlier.
            invMap.put((Long) entry.getValue().getDynamicObject("masterid").getPkValue(), entry.getValue());
        }
        return invMap;
    }

    /**
     * @param orgSet
     *            组织id集合
     * @return Map<Long, QFilter> 组织id-对应的过滤器
     */
    private static Map<Long, QFilter> getBaseDataFilter(Set<Long> orgSet) {
        // Each org id maps to the base-data filter the platform returns for this entity and org.
        Map<Long, QFilter> orgQFilterMap = new HashMap<>(orgSet.size());

        for (Long orgId : orgSet) {
            orgQFilterMap.put(orgId, getBaseDataFilter(orgId));
        }
        return orgQFilterMap;
    }

    /**
     * @param orgId
     *            组织id
     * @return QFilter 过滤器
     */
    private static QFilter getBaseDataFilter(Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
    }

    /**
     * @param res
     *            组织id-物料id-库存信息
     * @param orgId
     *            组织id
     * @param masterId
     *            物料id
     * @return 库存信息
     */
    public static DynamicObject getMaterialByRes(Map<Long, Map<Long, DynamicObject>> res, Long orgId, Long masterId) {
        // Null when the org or the material is absent from the result.
        Map<Long, DynamicObject> map = res.get(orgId);
        return map == null ? null : map.get(masterId);
    }
}
