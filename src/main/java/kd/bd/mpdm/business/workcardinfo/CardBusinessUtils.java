/*
 * Holds a static helper that rebuilds multi-select basedata values for work cards.
 */
package kd.bd.mpdm.business.workcardinfo;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 工卡业务工具类
 */
public class CardBusinessUtils {

    /**
     * Rebuilds a multi-select basedata value as new rows of the field's collection type, each
     * referencing the same basedata of baseEntityNumber, so that a copy of the bill saves rows of
     * its own instead of the source's. References to basedata that no longer exists are dropped.
     */
    public static Object trasnsMulBaseDynamicObjectCollection(String srcEntity, Object mulBaseValue, String fieldName,
                                                             String baseEntityNumber) {
        // The property must be a MulBasedataProp or the cast throws; its item type shapes the
        // returned collection.
        MulBasedataProp prop = (MulBasedataProp) MetadataServiceHelper.getDataEntityType(srcEntity).getProperty(fieldName);
        DynamicObjectCollection result = new DynamicObjectCollection(prop.getItemType(), null);
        // Any value that is not a collection, including null, yields an empty collection of the
        // right type.
        if (!(mulBaseValue instanceof DynamicObjectCollection)) {
            return result;
        }
        List<Long> baseIds = MulBaseDataUtils.getPkValuesByMulData((DynamicObjectCollection) mulBaseValue);
        // One cached load fetches all referenced basedata. Iterating baseIds afterwards keeps the
        // source order and repeats duplicate ids, since the loaded map serves only for lookup.
        Map<Object, DynamicObject> baseObjects = BusinessDataServiceHelper.loadFromCache(baseEntityNumber,
                new QFilter("id", "in", baseIds).toArray());
        for (Long baseId : baseIds) {
            DynamicObject baseObject = baseObjects.get(baseId);
            if (baseObject != null) {
                // Only fbasedataid is set on each new row.
                result.addNew().set("fbasedataid", baseObject);
            }
        }
        return result;
    }
}
