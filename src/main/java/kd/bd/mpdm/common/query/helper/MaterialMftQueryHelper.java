package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息查询
 */
public class MaterialMftQueryHelper {

    /** Production infos (bd_materialmftinfo) by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                "masterid,mftunit,departmentorgid,inwarorg,inwarehouse,inwarelocation,rcvinhighlimit,rcvinlowlimit,isstoragelimit",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
