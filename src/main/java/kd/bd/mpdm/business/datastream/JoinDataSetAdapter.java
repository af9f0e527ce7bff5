/*
 * Collects the conditions of an Algo join and, in with, turns the joined DataSet into a
 * DataSetAdapter by applying a CommonJoinFunction to every joined row. The AlgoX adapter also uses
 * the static joinMapFunction, so rows from both engines are split the same way.
 */
package kd.bd.mpdm.business.datastream;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Algo的关联数据流。rightRowMeta is the right side's meta after any renaming, so its names are
 * the ones the joined rows carry.
 */
public class JoinDataSetAdapter implements JoinDataStream {

    private JoinDataSet joinDataSet;
    private final RowMeta leftRowMeta;
    private final RowMeta rightRowMeta;
    private final boolean hasDuplicateField;

    public JoinDataSetAdapter(JoinDataSet joinDataSet, RowMeta leftRowMeta, RowMeta rightRowMeta, boolean hasDuplicateField) {
        this.joinDataSet = joinDataSet;
        this.leftRowMeta = leftRowMeta;
        this.rightRowMeta = rightRowMeta;
        this.hasDuplicateField = hasDuplicateField;
    }

    @Override
    public JoinDataStream on(String leftField, String rightField) {
        // on returns the join to continue with, so the field is replaced; the right name gets the
        // same "_" prefix that the right side was renamed with.
        joinDataSet = joinDataSet.on(leftField, hasDuplicateField ? "_" + rightField : rightField);
        return this;
    }

    @Override
    public DataStream with(CommonJoinFunction joinFunction) {
        // Left fields come first and right fields after them, which is the layout joinMapFunction
        // expects.
        DataSet dataSet = joinDataSet.select(leftRowMeta.getFieldNames(), rightRowMeta.getFieldNames()).finish();
        return new DataSetAdapter(dataSet.map(joinMapFunction(leftRowMeta.getFieldCount(), joinFunction)));
    }

    /**
     * A joined row holds the left fields first, then the right fields: it is split at the left
     * field count and handed to the join function.
     */
    static MapFunction joinMapFunction(int leftFieldCount, CommonJoinFunction joinFunction) {
        return new MapFunction() {
            private static final long serialVersionUID = 4139217530158702614L;

            @Override
            public Object[] map(Row row) {
                // Example: 3 left fields and 2 right fields give 5 values; the left part is
                // values[0..3) and the right part values[3..5), each copied into a new array.
                Object[] values = RowUtil.toArray(row);
                return joinFunction.join(Arrays.copyOfRange(values, 0, leftFieldCount),
                        Arrays.copyOfRange(values, leftFieldCount, values.length));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return joinFunction.getResultRowMeta();
            }
        };
    }
}
