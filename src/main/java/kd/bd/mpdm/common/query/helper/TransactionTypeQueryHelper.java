/*
 * Reads a production transaction type by id from the cache, loading only the seven listed fields;
 * any other field is not loaded on the returned object.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型查询
 */
public class TransactionTypeQueryHelper {

    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactiontype",
                "stockmaterials,bomtypes,producedept,versionreq,isprocedure,isinnerprocess,innerpstype");
    }
}
