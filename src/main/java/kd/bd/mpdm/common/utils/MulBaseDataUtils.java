package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具
 */
public class MulBaseDataUtils {

    /** The ids of the base data chosen in a multi-select base data field. */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection values) {
        List<Long> pks = new ArrayList<>(16);
        if (values == null) {
            return pks;
        }
        for (DynamicObject value : values) {
            DynamicObject basedata = value.getDynamicObject("fbasedataid");
            if (basedata != null) {
                pks.add((Long) basedata.getPkValue());
            }
        }
        return pks;
    }
}
