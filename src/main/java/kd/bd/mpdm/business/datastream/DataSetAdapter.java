/*
 * Adapts a local Algo DataSet to the DataStream operations, turning each Common*Function callback
 * into the Algo function type that passes rows as Object arrays. Most operations replace the
 * wrapped DataSet and return this same adapter, so the adapter is changed in place. copy gives an
 * independent adapter, and join returns a separate JoinDataStream without touching this one.
 * coGroup is built from groupBy, full join and reduceGroup: each side is packed into one row per
 * key holding a list of its rows, the packed sides are joined, and each joined group is unpacked
 * back into two row iterators for the callback.
 */
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.reduce.DataSetBuilderCollector;
import kd.bos.dataentity.Tuple;

public class DataSetAdapter implements DataStream {

    /**
     * Names of the AnyType column that mergeGroupData appends to carry a group's rows. The two
     * sides use different names so that both columns survive the join select in coGroup.
     */
    static final String LEFT_GROUP_DATA = "_leftgroupdata_";
    static final String RIGHT_GROUP_DATA = "_rightgroupdata_";

    /**
     * Not final: every in-place operation replaces it, so getSource and getRowMeta reflect the
     * latest step.
     */
    private DataSet dataSet;

    public DataSetAdapter(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public DataStream filter(CommonFilterFunction filterFunction) {
        dataSet = dataSet.filter(toFilterFunction(filterFunction));
        return this;
    }

    static FilterFunction toFilterFunction(CommonFilterFunction filterFunction) {
        return new FilterFunction() {
            private static final long serialVersionUID = 7370154613372130476L;

            @Override
            public boolean test(Row row) {
                return filterFunction.test(RowUtil.toArray(row));
            }
        };
    }

    @Override
    public DataStream map(CommonMapFunction mapFunction) {
        dataSet = dataSet.map(toMapFunction(mapFunction));
        return this;
    }

    static MapFunction toMapFunction(CommonMapFunction mapFunction) {
        return new MapFunction() {
            private static final long serialVersionUID = -6137566756788902301L;

            @Override
            public Object[] map(Row row) {
                return mapFunction.map(RowUtil.toArray(row));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return mapFunction.getResultRowMeta();
            }
        };
    }

    @Override
    public DataStream orderBy(String[] orderBy) {
        dataSet = dataSet.orderBy(orderBy);
        return this;
    }

    @Override
    public DataStream copy() {
        // Unlike the other operations, this returns a new adapter, so later reassignments in
        // either adapter do not affect the other's wrapped DataSet.
        return new DataSetAdapter(dataSet.copy());
    }

    @Override
    public DataStream union(DataStream dataStream) {
        dataSet = dataSet.union((DataSet) dataStream.getSource());
        return this;
    }

    @Override
    public JoinDataStream join(DataStream dataStream, JoinType joinType, boolean hasDuplicateField) {
        DataSet rightDataSet = (DataSet) dataStream.getSource();
        // When both sides share field names, every right-hand field is renamed with a leading
        // underscore before joining. The renamed right meta and the flag are then passed to
        // JoinDataSetAdapter.
        if (hasDuplicateField) {
            rightDataSet = updateFieldName(rightDataSet);
        }
        JoinDataSet joinDataSet = dataSet.join(rightDataSet, joinType);
        return new JoinDataSetAdapter(joinDataSet, dataSet.getRowMeta(), rightDataSet.getRowMeta(), hasDuplicateField);
    }

    @Override
    public DataStream coGroup(DataStream dataStream, List<Tuple<String, String>> onFieldList, CommonCoGroupFunction coGroupFunction, boolean hasDuplicateField) {
        DataSet rightDataSet = (DataSet) dataStream.getSource();
        if (hasDuplicateField) {
            rightDataSet = updateFieldName(rightDataSet);
        }
        List<String> leftOnFieldList = new ArrayList<>(10);
        List<String> rightOnFieldList = new ArrayList<>(10);
        for (Tuple<String, String> tuple : onFieldList) {
            String leftOnField = tuple.item1;
            String rightOnField = tuple.item2;
            // Keeps the key names in step with updateFieldName, which prefixes every right-hand
            // field; for example, a key pair (material, material) becomes (material, _material).
            if (hasDuplicateField) {
                rightOnField = "_" + rightOnField;
            }
            leftOnFieldList.add(leftOnField);
            rightOnFieldList.add(rightOnField);
        }

        // Captured before packing, because after mergeGroupData the DataSets hold only the key
        // fields plus the list column. The builders in coGroupReduceFunction need these original
        // layouts to rebuild rows.
        RowMeta leftRowMeta = dataSet.getRowMeta();
        RowMeta rightRowMeta = rightDataSet.getRowMeta();

        // Example: left rows (a,1),(a,2) keyed on the first field become one row [a,
        // [(a,1),(a,2)]], and a right row (a,x) becomes [a, [(a,x)]].
        dataSet = mergeGroupData(dataSet, leftRowMeta, leftOnFieldList, LEFT_GROUP_DATA);
        rightDataSet = mergeGroupData(rightDataSet, rightRowMeta, rightOnFieldList, RIGHT_GROUP_DATA);

        // A full join keeps keys found on only one side. Each on call adds one left-to-right key
        // pair, in list order.
        JoinDataSet joinDataSet = dataSet.fullJoin(rightDataSet);

        int leftOnFieldListSize = leftOnFieldList.size();
        for (int i = 0; i < leftOnFieldListSize; i++) {
            joinDataSet = joinDataSet.on(leftOnFieldList.get(i), rightOnFieldList.get(i));
        }

        // dataSet here is already the packed left side, so the select takes both sides' key
        // columns and both list columns.
        dataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), rightDataSet.getRowMeta().getFieldNames()).finish();

        List<String> mergeOnFields = new ArrayList<>(10);
        mergeOnFields.addAll(leftOnFieldList);
        mergeOnFields.addAll(rightOnFieldList);

        // Groups by the key columns of both sides, then unpacks each group into the two original
        // row layouts before calling coGroupFunction.
        dataSet = dataSet.groupBy(mergeOnFields.toArray(new String[0])).reduceGroup(coGroupReduceFunction(leftRowMeta, rightRowMeta, coGroupFunction));
        return this;
    }

    static ReduceGroupFunctionWithCollector coGroupReduceFunction(RowMeta leftRowMeta, RowMeta rightRowMeta,
            CommonCoGroupFunction coGroupFunction) {
        return new ReduceGroupFunctionWithCollector() {
            private static final long serialVersionUID = 6891978739107448246L;

            @Override
            public void reduce(Iterator<Row> iterator, Collector collector) {
                // A fresh Algo and two builders are created for every group, so each callback
                // receives iterators over only that group's rows.
                Algo algo = Algo.create(this.getClass().getSimpleName());
                DataSetBuilder leftDataSetBuilder = algo.createDataSetBuilder(leftRowMeta);
                DataSetBuilder rightDataSetBuilder = algo.createDataSetBuilder(rightRowMeta);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // Each joined row is unpacked into both builders; for the example above, the
                    // callback gets left (a,1),(a,2) and right (a,x).
                    appendRow(row, LEFT_GROUP_DATA, leftDataSetBuilder);
                    appendRow(row, RIGHT_GROUP_DATA, rightDataSetBuilder);
                }
                Iterator<Object[]> leftIterator = DataSetUtils.wrapIterator(leftDataSetBuilder.build().iterator());
                Iterator<Object[]> rightIterator = DataSetUtils.wrapIterator(rightDataSetBuilder.build().iterator());
                coGroupFunction.coGroup(leftIterator, rightIterator, new RowCollectorAdapter(collector));
            }

            private void appendRow(Row row, String groupDataKey, DataSetBuilder dataSetBuilder) {
                Object groupData = row.get(groupDataKey);
                // Anything other than a List, such as the unfilled list column of a side that had
                // no rows for this key, adds nothing, so that side's iterator is empty.
                if (groupData instanceof List) {
                    List<Object[]> groupDataList = (List<Object[]>) groupData;
                    for (Object[] values : groupDataList) {
                        dataSetBuilder.append(values);
                    }
                }
            }

            @Override
            public RowMeta getResultRowMeta() {
                return coGroupFunction.getResultRowMeta();
            }
        };
    }

    @Override
    public DataStream reduceGroup(String[] groupBy, CommonGroupReduceFunction groupReduceFunction) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // A null or empty group-by array uses groupBy() with no fields rather than passing an
        // empty array.
        GroupbyDataSet groupbyDataSet = (groupBy == null || groupBy.length == 0) ? dataSet.groupBy() : dataSet.groupBy(groupBy);
        dataSet = groupbyDataSet.reduceGroup(toReduceGroupFunction(rowMeta, groupReduceFunction));
        return this;
    }

    static ReduceGroupFunctionWithCollector toReduceGroupFunction(RowMeta rowMeta, CommonGroupReduceFunction groupReduceFunction) {
        return new ReduceGroupFunctionWithCollector() {
            private static final long serialVersionUID = 6891978739107448246L;

            @Override
            public void reduce(Iterator<Row> iterator, Collector collector) {
                Iterator<Object[]> newIterator = DataSetUtils.wrapIterator(iterator);
                // For a combine-capable function, combine first runs over the group, and its
                // output is gathered in a builder laid out by the input row meta, so combine must
                // emit rows in that layout. reduce then reads the combined rows instead of the raw
                // ones.
                if (groupReduceFunction instanceof CommonGroupCombineReduceFunction) {
                    DataSetBuilder builder = Algo.create("CommonGroupCombineReduceFunction").createDataSetBuilder(rowMeta);
                    DataSetBuilderCollector combineCollector = new DataSetBuilderCollector(builder);
                    ((CommonGroupCombineReduceFunction) groupReduceFunction).combine(newIterator, new RowCollectorAdapter(combineCollector));
                    newIterator = DataSetUtils.toIterator(combineCollector.getResultDataSet());
                }
                groupReduceFunction.reduce(newIterator, new RowCollectorAdapter(collector));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return groupReduceFunction.getResultRowMeta();
            }
        };
    }

    @Override
    public DataStream combineReduceGroup(String[] groupBy, CommonGroupCombineReduceFunction groupCombineReduceFunction) {
        // No separate path is needed, because the instanceof check in toReduceGroupFunction
        // already runs combine before reduce.
        return reduceGroup(groupBy, groupCombineReduceFunction);
    }

    public String getId() {
        // The cast requires the wrapped DataSet to be an AbstractDataSet.
        return ((AbstractDataSet) dataSet).getId();
    }

    @Override
    public Object getSource() {
        return dataSet;
    }

    private DataSet mergeGroupData(DataSet dataSet, RowMeta rowMeta, List<String> groupByList, String groupDataKey) {
        return dataSet.groupBy(groupByList.toArray(new String[0])).reduceGroup(mergeGroupDataFunction(rowMeta, groupByList, groupDataKey));
    }

    static ReduceGroupFunctionWithCollector mergeGroupDataFunction(RowMeta rowMeta, List<String> groupByList, String groupDataKey) {
        // Key fields are picked by alias and keep their row-meta order, then the list column is
        // appended last; that is why reduce writes the group list at the final index. Example:
        // meta (id, qty, org) with keys [org, id] gives (id, org, groupDataKey).
        List<Field> groupByFields = Arrays.stream(rowMeta.getFields())
                .filter(field -> groupByList.contains(field.getAlias()))
                .map(Field::copy)
                .collect(Collectors.toList());
        groupByFields.add(new Field(groupDataKey, DataType.AnyType));
        RowMeta resultRowMeta = new RowMeta(groupByFields.toArray(new Field[0]));
        return new ReduceGroupFunctionWithCollector() {
            private static final long serialVersionUID = 6891978739107448246L;

            @Override
            public void reduce(Iterator<Row> iterator, Collector collector) {
                // Both objects are created per call, so each group emits exactly one row carrying
                // its own list.
                List<Object[]> groupData = new ArrayList<>(10);
                Object[] values = new Object[resultRowMeta.getFieldCount()];
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // Key values are taken from the first row of the group only. All rows in a
                    // group share them. Each goes to its field's place in the result layout, which
                    // follows the row meta and not the order of the key list.
                    if (groupData.isEmpty()) {
                        int groupByCount = groupByList.size();
                        for (int i = 0; i < groupByCount; i++) {
                            String groupByField = groupByList.get(i);
                            values[resultRowMeta.getFieldIndex(groupByField)] = row.get(groupByField);
                        }
                    }
                    groupData.add(RowUtil.toArray(row));
                }
                values[resultRowMeta.getFieldCount() - 1] = groupData;
                collector.collect(values);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultRowMeta;
            }
        };
    }

    private DataSet updateFieldName(DataSet rightDataSet) {
        return rightDataSet.map(updateFieldNameFunction(rightDataSet.getRowMeta()));
    }

    /**
     * Only the result meta changes: map returns each row's values unchanged, so positions match
     * and only names differ. For example, fields (id, qty) are read back as (_id, _qty).
     */
    static MapFunction updateFieldNameFunction(RowMeta rowMeta) {
        Field[] resultFields = Arrays.stream(rowMeta.getFields())
                .map(DataSetAdapter::doUpdateFieldName)
                .toArray(Field[]::new);
        RowMeta resultRowMeta = new RowMeta(resultFields);
        return new MapFunction() {
            private static final long serialVersionUID = -1062234289722246378L;

            @Override
            public Object[] map(Row row) {
                return RowUtil.toArray(row);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultRowMeta;
            }
        };
    }

    private static Field doUpdateFieldName(Field field) {
        // Works on a copy so the input row meta keeps its names. Both name and alias get the
        // prefix, since mergeGroupDataFunction matches key fields by alias.
        Field copy = field.copy();
        String alias = field.getAlias();
        alias = "_" + alias;
        copy.setName(alias);
        copy.setAlias(alias);
        return copy;
    }
}
