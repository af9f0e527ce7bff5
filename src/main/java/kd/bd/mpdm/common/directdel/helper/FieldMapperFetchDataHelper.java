/*
 * Reads query results into row maps and trims target field flags to their last segment.
 */
package kd.bd.mpdm.common.directdel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 字段映射取数辅助类
 */
public class FieldMapperFetchDataHelper {

    /**
     * The rows of the DataSet as maps of the given fields to their values.
     */
    public static List<Map<String, Object>> fetchData(DataSet dataSet, Set<String> fields) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (Row row : dataSet) {
            Map<String, Object> values = new HashMap<>(fields.size() * 2);
            for (String field : fields) {
                // Every requested field gets an entry, even when its value is null.
                values.put(field, row.get(field));
            }
            rows.add(values);
        }
        return rows;
    }

    /**
     * The field a target flag names, without its entity or entry prefix: "entryentity.qty" gives
     * "qty".
     */
    public static String getRealTargetField(String destFieldFlag) {
        // A flag without a dot comes back whole, since lastIndexOf gives -1; a.b.c gives c.
        return destFieldFlag.substring(destFieldFlag.lastIndexOf('.') + 1);
    }
}
