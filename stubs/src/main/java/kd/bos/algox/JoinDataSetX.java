// Stand-in for the host platform's AlgoX engine: the plan of a join (see kd.bos.algo.JoinDataSet).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

public class JoinDataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final JoinType joinType;
    private final List<String[]> onFields = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        onFields.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSetX select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSetX finish() {
        List<Field> fields = new ArrayList<>();
        addFields(fields, left.getRowMeta(), leftSelect);
        addFields(fields, right.getRowMeta(), rightSelect);
        List<String[]> on = new ArrayList<>(onFields);
        String[] leftFields = leftSelect;
        String[] rightFields = rightSelect;
        return new DataSetX(left.session(), new RowMeta(fields.toArray(new Field[0])), () -> {
            JoinDataSet join = left.run().join(right.run(), joinType);
            on.forEach(pair -> join.on(pair[0], pair[1]));
            return (leftFields == null ? join : join.select(leftFields, rightFields)).finish();
        });
    }

    private static void addFields(List<Field> fields, RowMeta rowMeta, String[] names) {
        for (String name : names == null ? rowMeta.getFieldNames() : names) {
            fields.add(rowMeta.getField(name).copy());
        }
    }
}
