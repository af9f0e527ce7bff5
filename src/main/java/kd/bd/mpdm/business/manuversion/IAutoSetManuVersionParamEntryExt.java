/*
 * Implementations change paramMap in place for the given entry; nothing is returned, so edits to
 * the map are the only effect.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point: edits the query parameters of one order entry before the batch
 * manufacturing-version query.
 */
public interface IAutoSetManuVersionParamEntryExt {

    void setFilterManuVersionEntryParam(Map<String, Object> paramMap, DynamicObject entry);
}
