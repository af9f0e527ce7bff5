/*
 * Reads the referenced basedata ids out of the rows of a multi-basedata field.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Multi-basedata field helpers.
 */
public class MulBaseDataUtils {

    private MulBaseDataUtils() {
    }

    /**
     * The ids of the basedata a multi-basedata field refers to, in row order.
     */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection rows) {
        List<Long> pks = new ArrayList<>();
        // A null collection gives an empty list, not null.
        if (rows == null) {
            return pks;
        }
        for (DynamicObject row : rows) {
            // Each row keeps the referenced id in fbasedataid_id, so the list follows the order of
            // the rows.
            pks.add(row.getLong("fbasedataid_id"));
        }
        return pks;
    }
}
