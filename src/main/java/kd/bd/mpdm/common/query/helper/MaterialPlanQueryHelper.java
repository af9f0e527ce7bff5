package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料计划信息查询
 */
public class MaterialPlanQueryHelper {

    /** The plan info (mpdm_materialplan) of a master material that the organisation may use, or null. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        QFilter[] filters = {new QFilter("masterid", "=", material.getPkValue()),
                BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", (Long) org.getPkValue())};
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", "masterid,yield", filters);
    }
}
