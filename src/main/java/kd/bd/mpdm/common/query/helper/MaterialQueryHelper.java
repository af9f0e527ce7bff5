package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料查询
 */
public class MaterialQueryHelper {

    /** Materials (bd_material) by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache("bd_material", "number,name", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
