package kd.bd.mpdm.common.query.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Material plan info (bd_materialplaninfo) reads.
 */
public class MaterialPlanQueryHelper {

    private static final String ENTITY = "bd_materialplaninfo";

    private MaterialPlanQueryHelper() {
    }

    /**
     * The audited, enabled plan info of the material that the org may use, or null. A null
     * selectProperties reads every field.
     */
    public static DynamicObject getDataCacheByMaterialID(long masterId, long orgId, String selectProperties) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
        filter.and(new QFilter("masterid", "=", masterId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(ENTITY, selectProperties,
            new QFilter[] {filter});
        return plans.isEmpty() ? null : plans.values().iterator().next();
    }
}
