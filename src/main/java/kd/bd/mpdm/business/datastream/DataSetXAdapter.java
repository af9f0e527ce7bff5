/*
 * Runs the DataStream operations on an AlgoX DataSetX, converting the common functions with the
 * static helpers of DataSetAdapter and JoinDataSetAdapter. The chaining operations reassign the
 * single DataSetX field, so a caller keeps using the same adapter. join and coGroup first build a
 * possibly renamed right side, and join hands back a fresh adapter from with(). With
 * hasDuplicateField, right-side names get a "_" prefix both in the data and in every key passed to
 * on or coGroup. Callers therefore always give right keys by their names before the join.
 */
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.Tuple;

/**
 * AlgoX的数据流：与DataSetAdapter相同的操作，作用于DataSetX，使用相同的函数。Like DataSetAdapter,
 * filter, map, orderBy, union, coGroup and reduceGroup replace the wrapped DataSetX and return this.
 */
public class DataSetXAdapter implements DataStream {

    /**
     * The current end of the pipeline; this class only reassigns it and never changes it in place.
     */
    private DataSetX dataSetX;

    public DataSetXAdapter(DataSetX dataSetX) {
        this.dataSetX = dataSetX;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSetX.getRowMeta();
    }

    @Override
    public DataStream filter(CommonFilterFunction filterFunction) {
        dataSetX = dataSetX.filter(DataSetAdapter.toFilterFunction(filterFunction));
        return this;
    }

    @Override
    public DataStream map(CommonMapFunction mapFunction) {
        dataSetX = dataSetX.map(DataSetAdapter.toMapFunction(mapFunction));
        return this;
    }

    @Override
    public DataStream orderBy(String[] orderBy) {
        dataSetX = dataSetX.orderBy(orderBy);
        return this;
    }

    /**
     * The copy starts from the same DataSetX; because operations reassign the field, later calls
     * on either adapter leave the other adapter's field where it was.
     */
    @Override
    public DataStream copy() {
        return new DataSetXAdapter(dataSetX);
    }

    @Override
    public DataStream union(DataStream dataStream) {
        // Only a stream whose source is a DataSetX can be united here; any other source fails the
        // cast with ClassCastException.
        dataSetX = dataSetX.union((DataSetX) dataStream.getSource());
        return this;
    }

    @Override
    public JoinDataStream join(DataStream dataStream, JoinType joinType, boolean hasDuplicateField) {
        // The right side is renamed before its meta is read, so rightRowMeta holds the "_" names
        // the joined rows carry; both metas are captured now because with() needs them after the
        // join is built.
        DataSetX rightDataSetX = rename((DataSetX) dataStream.getSource(), hasDuplicateField);
        RowMeta leftRowMeta = dataSetX.getRowMeta();
        RowMeta rightRowMeta = rightDataSetX.getRowMeta();
        JoinDataSetX joinDataSetX = dataSetX.join(rightDataSetX, joinType);
        return new JoinDataStream() {
            @Override
            public JoinDataStream on(String leftField, String rightField) {
                // The caller names the right field as it was before renaming, so the prefix is
                // added to match the data, e.g. "material" becomes "_material".
                joinDataSetX.on(leftField, hasDuplicateField ? "_" + rightField : rightField);
                return this;
            }

            @Override
            public DataStream with(CommonJoinFunction joinFunction) {
                // Selecting all left fields and then all right fields fixes the row layout that
                // joinMapFunction splits at the left field count.
                DataSetX joined = joinDataSetX.select(leftRowMeta.getFieldNames(), rightRowMeta.getFieldNames()).finish();
                return new DataSetXAdapter(joined.map(JoinDataSetAdapter.joinMapFunction(leftRowMeta.getFieldCount(), joinFunction)));
            }
        };
    }

    @Override
    public DataStream coGroup(DataStream dataStream, List<Tuple<String, String>> onFieldList, CommonCoGroupFunction coGroupFunction, boolean hasDuplicateField) {
        // The right side and its key names are prefixed the same way, so left key i pairs with
        // right key i; with item1 "a", item2 "a" and hasDuplicateField, the pair becomes a and _a.
        DataSetX rightDataSetX = rename((DataSetX) dataStream.getSource(), hasDuplicateField);
        List<String> leftOnFieldList = new ArrayList<>(10);
        List<String> rightOnFieldList = new ArrayList<>(10);
        for (Tuple<String, String> tuple : onFieldList) {
            leftOnFieldList.add(tuple.item1);
            rightOnFieldList.add(hasDuplicateField ? "_" + tuple.item2 : tuple.item2);
        }
        // These are the input layouts of each side, read before grouping changes the rows, and
        // they are handed to the final reducer.
        RowMeta leftRowMeta = dataSetX.getRowMeta();
        RowMeta rightRowMeta = rightDataSetX.getRowMeta();
        // The same steps as DataSetAdapter.coGroup: one row per key on each side, a full join on
        // the keys, then one call of the function per key.
        DataSetX left = dataSetX.groupBy(leftOnFieldList.toArray(new String[0])).reduceGroup(
                DataSetAdapter.mergeGroupDataFunction(leftRowMeta, leftOnFieldList, DataSetAdapter.LEFT_GROUP_DATA));
        DataSetX right = rightDataSetX.groupBy(rightOnFieldList.toArray(new String[0])).reduceGroup(
                DataSetAdapter.mergeGroupDataFunction(rightRowMeta, rightOnFieldList, DataSetAdapter.RIGHT_GROUP_DATA));
        JoinDataSetX joinDataSetX = left.fullJoin(right);
        for (int i = 0; i < leftOnFieldList.size(); i++) {
            joinDataSetX.on(leftOnFieldList.get(i), rightOnFieldList.get(i));
        }
        List<String> mergeOnFields = new ArrayList<>(leftOnFieldList);
        mergeOnFields.addAll(rightOnFieldList);
        // Grouping the full-join result by every left and right key field gives one group per key
        // combination; in the example above the grouping fields are a and _a.
        dataSetX = joinDataSetX.select(left.getRowMeta().getFieldNames(), right.getRowMeta().getFieldNames()).finish()
                .groupBy(mergeOnFields.toArray(new String[0]))
                .reduceGroup(DataSetAdapter.coGroupReduceFunction(leftRowMeta, rightRowMeta, coGroupFunction));
        return this;
    }

    @Override
    public DataStream reduceGroup(String[] groupBy, CommonGroupReduceFunction groupReduceFunction) {
        // dataSetX.getRowMeta() is evaluated before the field is reassigned, so the converter
        // receives the input layout of the groups, not the result layout.
        dataSetX = dataSetX.groupBy(groupBy).reduceGroup(DataSetAdapter.toReduceGroupFunction(dataSetX.getRowMeta(), groupReduceFunction));
        return this;
    }

    @Override
    public DataStream combineReduceGroup(String[] groupBy, CommonGroupCombineReduceFunction groupCombineReduceFunction) {
        // No separate combine stage is set up here; the function goes through reduceGroup as a
        // plain group reducer.
        return reduceGroup(groupBy, groupCombineReduceFunction);
    }

    @Override
    public Object getSource() {
        return dataSetX;
    }

    private static DataSetX rename(DataSetX dataSetX, boolean hasDuplicateField) {
        // When hasDuplicateField is false the DataSetX comes back unchanged, and the key names
        // stay unprefixed to match.
        return hasDuplicateField ? dataSetX.map(DataSetAdapter.updateFieldNameFunction(dataSetX.getRowMeta())) : dataSetX;
    }
}
