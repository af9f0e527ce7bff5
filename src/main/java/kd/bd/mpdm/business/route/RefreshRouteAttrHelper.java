/*
 * Fills the empty routeattr of rows that have processtype A and a non-zero material. The value is
 * copied from materialattr of the material's bd_materialmftinfo record visible to the row's
 * creating org. Rows are first grouped by creating org and material. Then one cached load per org
 * fetches the records for that org's materials, and each record's value is written into every row
 * of its material. Only rows that received a value are returned; others stay unchanged and are
 * left out.
 */
package kd.bd.mpdm.business.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Title: RefreshRouteAttrHelper
 * @description: 刷新工艺路线属性辅助类
 */
public class RefreshRouteAttrHelper {
    /**
     * 刷新工艺路线属性
     *
     * @param dataEntities 数据行
     * @return 已刷新的数据行
     */
    public static List<DynamicObject> refreshRouteAttr(DynamicObject[] dataEntities) {
        // Holds only updated rows, in the order orgs and loaded records are walked, not input
        // order.
        List<DynamicObject> resultList = new ArrayList<>(10);
        //key: createorg_id
        //value: 物料ID集合
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
        // Maps org to material to rows, so many rows sharing one material in one org are filled
        // from a single record.
        Map<Long, Map<Long, List<DynamicObject>>> orgDataEntityMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            long materialId = dataEntity.getLong("material_id");
            String routeAttr = dataEntity.getString("routeattr");
            String processType = dataEntity.getString("processtype");
            // 处理类型为A，物料ID不为0并且工艺路线属性未维护的才需要进行取值
            if ("A".equals(processType) && materialId != 0 && StringUtils.isEmpty(routeAttr)) {
                long createOrgId = dataEntity.getLong("createorg_id");
                Set<Long> materialIds = orgMaterialMap.computeIfAbsent(createOrgId, k -> new HashSet<>(16));
                materialIds.add(materialId);
                Map<Long, List<DynamicObject>> materialDataEntityMap = orgDataEntityMap.computeIfAbsent(createOrgId, k -> new HashMap<>(16));
                List<DynamicObject> dataList = materialDataEntityMap.computeIfAbsent(materialId, k -> new ArrayList<>(10));
                dataList.add(dataEntity);
            }
        }
        // 按组织取值
        for (Map.Entry<Long, Set<Long>> entry : orgMaterialMap.entrySet()) {
            Long createOrgId = entry.getKey();
            // The material id set is combined with the org's base-data filter, so only records
            // visible to that org are loaded.
            QFilter[] filters = new QFilter[]{new QFilter(
                    "masterid", "in", entry.getValue()), BaseDataServiceHelper.getBaseDataFilter(
                    "bd_materialmftinfo", createOrgId)};
            Map<Long, List<DynamicObject>> materialDataEntityMap = orgDataEntityMap.get(createOrgId);
            Map<Object, DynamicObject> materialProductionInfoCache = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                    "masterid_id, materialattr", filters);
            for (DynamicObject materialProductionInfo : materialProductionInfoCache.values()) {
                long materialId = materialProductionInfo.getLong("masterid_id");
                List<DynamicObject> dataList = materialDataEntityMap.get(materialId);
                // Skips a loaded record whose master id is not among the materials collected for
                // this org.
                if (dataList == null) {
                    continue;
                }
                String routeAttr = materialProductionInfo.getString("materialattr");
                for (DynamicObject data : dataList) {
                    // materialattr is copied as is, so a record holding an empty value leaves the
                    // row empty, yet the row is still returned.
                    data.set("routeattr", routeAttr);
                    resultList.add(data);
                }
            }
        }
        return resultList;
    }
}
