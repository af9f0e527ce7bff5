// Stand-in for the host platform's Algo engine: a join of two DataSets on pairs of fields. Numbers
// match by value; a null never matches. Without select, the result has every field of both sides.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.MemDataSet;
import standin.Values;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType joinType;
    private final List<String[]> onFields = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    public JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public JoinDataSet on(String leftField, String rightField) {
        onFields.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int[] leftIndexes = indexes(leftMeta, leftSelect);
        int[] rightIndexes = indexes(rightMeta, rightSelect);
        List<Field> fields = new ArrayList<>();
        Arrays.stream(leftIndexes).forEach(i -> fields.add(leftMeta.getFields()[i].copy()));
        Arrays.stream(rightIndexes).forEach(i -> fields.add(rightMeta.getFields()[i].copy()));

        Map<List<Object>, List<Object[]>> rightByKey = new LinkedHashMap<>();
        for (Object[] row : ((MemDataSet) right).rows()) {
            List<Object> key = key(row, rightMeta, 1);
            if (key != null) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        Set<Object[]> matchedRight = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object[]> rows = new ArrayList<>();
        for (Object[] leftRow : ((MemDataSet) left).rows()) {
            List<Object> key = key(leftRow, leftMeta, 0);
            List<Object[]> matches = key == null ? null : rightByKey.get(key);
            if (matches != null) {
                for (Object[] rightRow : matches) {
                    rows.add(combine(leftRow, leftIndexes, rightRow, rightIndexes));
                    matchedRight.add(rightRow);
                }
            } else if (joinType != JoinType.INNER) {
                rows.add(combine(leftRow, leftIndexes, null, rightIndexes));
            }
        }
        if (joinType == JoinType.FULL) {
            for (Object[] rightRow : ((MemDataSet) right).rows()) {
                if (!matchedRight.contains(rightRow)) {
                    rows.add(combine(null, leftIndexes, rightRow, rightIndexes));
                }
            }
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private static int[] indexes(RowMeta meta, String[] names) {
        if (names == null) {
            return java.util.stream.IntStream.range(0, meta.getFieldCount()).toArray();
        }
        return Arrays.stream(names).mapToInt(meta::getFieldIndex).toArray();
    }

    private List<Object> key(Object[] row, RowMeta meta, int side) {
        List<Object> key = new ArrayList<>();
        for (String[] pair : onFields) {
            Object value = row[meta.getFieldIndex(pair[side])];
            if (value == null) {
                return null;
            }
            key.add(Values.key(value));
        }
        return key;
    }

    private static Object[] combine(Object[] leftRow, int[] leftIndexes, Object[] rightRow, int[] rightIndexes) {
        Object[] values = new Object[leftIndexes.length + rightIndexes.length];
        for (int i = 0; i < leftIndexes.length; i++) {
            values[i] = leftRow == null ? null : leftRow[leftIndexes[i]];
        }
        for (int i = 0; i < rightIndexes.length; i++) {
            values[leftIndexes.length + i] = rightRow == null ? null : rightRow[rightIndexes[i]];
        }
        return values;
    }
}
