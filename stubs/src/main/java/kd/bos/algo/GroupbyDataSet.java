// Stand-in for the host platform's Algo engine: a DataSet grouped by fields, rows of equal key
// values together, groups in the order their first row came.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.MemDataSet;

public class GroupbyDataSet {

    private final DataSet dataSet;
    private final String[] fields;

    public GroupbyDataSet(DataSet dataSet, String[] fields) {
        this.dataSet = dataSet;
        this.fields = fields;
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta meta = dataSet.getRowMeta();
        int[] indexes = Arrays.stream(fields).mapToInt(meta::getFieldIndex).toArray();
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : dataSet) {
            List<Object> key = new ArrayList<>();
            for (int index : indexes) {
                Object value = row.get(index);
                key.add(value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Object[]> rows = new ArrayList<>();
        for (List<Row> group : groups.values()) {
            function.reduce(group.iterator(), rows::add);
        }
        return new MemDataSet(function.getResultRowMeta(), rows);
    }
}
