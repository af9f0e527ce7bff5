// Stand-in for the host platform's Algo engine: a DataSet grouped by fields, rows of equal key
// values together, groups in the order their first row came.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.MemDataSet;
import standin.Values;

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
                key.add(Values.key(row.get(index)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Object[]> rows = new ArrayList<>();
        for (List<Row> group : groups.values()) {
            function.reduce(group.iterator(), rows::add);
        }
        return new MemDataSet(function.getResultRowMeta(), rows);
    }

    private final List<String[]> aggregates = new ArrayList<>();

    /** The largest non-null value of the field in each group, under the field's name. */
    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field});
        return this;
    }

    /** The smallest non-null value of the field in each group, under the field's name. */
    public GroupbyDataSet min(String field) {
        aggregates.add(new String[]{"min", field});
        return this;
    }

    /** One row per group: the group fields, then each aggregate in the order asked. */
    public DataSet finish() {
        RowMeta meta = dataSet.getRowMeta();
        List<Field> resultFields = new ArrayList<>();
        for (String field : fields) {
            resultFields.add(new Field(field, meta.getField(field).getDataType()));
        }
        for (String[] aggregate : aggregates) {
            resultFields.add(new Field(aggregate[1], meta.getField(aggregate[1]).getDataType()));
        }
        RowMeta resultMeta = new RowMeta(resultFields.toArray(new Field[0]));
        return reduceGroup(new ReduceGroupFunctionWithCollector() {
            @Override
            public RowMeta getResultRowMeta() {
                return resultMeta;
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public void reduce(java.util.Iterator<Row> rows, Collector collector) {
                Object[] result = new Object[fields.length + aggregates.size()];
                boolean first = true;
                while (rows.hasNext()) {
                    Row row = rows.next();
                    for (int i = 0; first && i < fields.length; i++) {
                        result[i] = row.get(fields[i]);
                    }
                    first = false;
                    for (int i = 0; i < aggregates.size(); i++) {
                        Comparable value = (Comparable) row.get(aggregates.get(i)[1]);
                        Object current = result[fields.length + i];
                        boolean max = "max".equals(aggregates.get(i)[0]);
                        if (value != null && (current == null || (max ? value.compareTo(current) > 0 : value.compareTo(current) < 0))) {
                            result[fields.length + i] = value;
                        }
                    }
                }
                collector.collect(result);
            }
        });
    }
}
