/*
 * Picks the production BOM to expand for a material. A manufacturing version that names a BOM wins
 * outright, and that BOM comes from the cache. Otherwise the database is queried for audited,
 * enabled BOMs of the material within the organisation's base-data scope, optionally narrowed to
 * BOM types. The first one after sorting is taken.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 生产BOM查询
 */
public class MsBomQueryHelper {

    /**
     * The BOM of the master material to expand: the manufacturing version's own BOM when it has
     * one, else the first audited, enabled BOM (by number, or the given order) of the material
     * that the organisation may use, of one of the BOM types when any are given. Null when none.
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuVersion, Set<Long> bomTypeIds,
                                                DynamicObject auxProperty, Long configCodeId, DynamicObject requireType, DynamicObject wbs,
                                                Object reserved1, Object reserved2, Date expandDate, Object reserved3, String orderBy, Long customerId) {
        // The containsProperty check lets a version object loaded without a bom field fall through
        // to the query instead of failing on the read.
        if (manuVersion != null && manuVersion.containsProperty("bom") && manuVersion.getDynamicObject("bom") != null) {
            return getDataCacheByID(manuVersion.getDynamicObject("bom").getPkValue());
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("material", "=", material.getPkValue()));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
        // A null type set adds no type condition, so BOMs of every type qualify.
        if (bomTypeIds != null) {
            filters.add(new QFilter("type", "in", bomTypeIds));
        }
        // This path loads only the id field, so its object carries less than the cached BOM the
        // version path returns. Without an orderBy, sorting by number makes the pick repeatable:
        // among BOMs B-002 and B-001, B-001 is returned.
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id", filters.toArray(new QFilter[0]),
                orderBy == null || orderBy.isEmpty() ? "number" : orderBy);
        return boms.length == 0 ? null : boms[0];
    }

    /**
     * Cached BOM with only enable, type, yieldrate and ecn loaded.
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_mftbom", "enable,type,yieldrate,ecn");
    }
}
