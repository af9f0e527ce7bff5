/*
 * Runs a tree query one level at a time over DataSets: subclasses supply the first-level rows, the
 * child rows of a given level, and the fields that link child to parent. The first level gets
 * extra pid, level, isleaf and longnumber columns. Each further level is fetched from the one
 * above, filtered, joined to its parent rows and coGrouped back onto the parents inside a data
 * stream job, whose results are read back. Every level's DataSet is kept in levelDataMap and
 * returned as one union, level 1 first, or closed by releaseIfError. One shared counter fills the
 * rowid column across all levels.
 */
package kd.bd.mpdm.business.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.business.datastream.CommonCoGroupFunction;
import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.DataStreamInput;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bd.mpdm.business.datastream.JoinDataStream;
import kd.bd.mpdm.business.tree.function.GenericFirstLevelDataInitFunction;
import kd.bd.mpdm.business.tree.function.GenericLevelDataJoinFunction;
import kd.bd.mpdm.business.tree.function.ParentLevelDataCoGroupFunction;
import kd.bd.mpdm.business.tree.support.TreeQueryEngineUtils;
import kd.bd.mpdm.business.tree.support.TreeQueryErrors;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.input.DataSetInput;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;

public abstract class DataStreamTreeQueryEngine extends AbstractTreeQueryEngine<DataSet> {

    /**
     * Nothing resets this counter between levels or calls, so each setRowId continues numbering
     * from where the previous one stopped rather than starting again at 1 for the level.
     */
    private int rowId = 1;

    protected final Algo algo = Algo.create(this.getClass().getSimpleName());
    /**
     * LinkedHashMap keeps level order because each parent level is removed and put back just
     * before its child level is put, so iteration yields 1, 2, 3 in turn.
     */
    private final Map<Integer, DataSet> levelDataMap = new LinkedHashMap<>(16);

    @Override
    protected DataSet doExecuteQuery() {
        DataSet firstLevelData = getFirstLevelData();
        // An empty first level, or a query limited to the first level, returns without any join
        // work.
        if (firstLevelData.isEmpty() || TreeQueryEngineUtils.isOnlyFirstLevel(treeQueryContext)) {
            return firstLevelData;
        }
        // 按层级查询数据
        Deque<TreeNode<DataSet>> deque = new ArrayDeque<>();
        // Each pass adds at most one node, the level it just built, so the loop walks down one
        // level per pass until a level has no children or the target level is reached.
        deque.add(new TreeNode<>(1, firstLevelData));
        levelDataMap.put(1, firstLevelData);
        while (!deque.isEmpty()) {
            // 获取上级数据
            AbstractTreeQueryEngine.TreeNode<DataSet> treeNode = deque.poll();
            int parentLevel = treeNode.getLevel();
            // 下级层级
            int currentLevel = parentLevel + 1;
            // 上级层级数据
            DataSet parentLevelData = treeNode.getData();
            // 查询下级层级数据
            DataSet currentLevelData = queryCurrentLevelData(parentLevelData);
            if (currentLevelData == null || currentLevelData.isEmpty()) {
                // 没有下级数据，处理下一个上级
                continue;
            }
            // Data below the maximum level raises an error instead of cutting the tree short.
            if (currentLevel > treeQueryContext.getMaxLevel()) {
                // 超出系统最大层级异常
                throw new KDBizException(TreeQueryErrors.maxLevelExceededException(),
                        String.valueOf(treeQueryContext.getMaxLevel()));
            }

            // 根据过滤条件过滤下级数据
            currentLevelData = filterDataSet(currentLevelData);
            if (currentLevelData.isEmpty()) {
                // 过滤后下级层级数据为空
                continue;
            }

            // 下级层级数据构造DataStream
            DataStreamInput dataStreamInput = new DataStreamInput(currentLevelData);
            ExecutionEnvironment executionEnvironment = ExecutionEnvironmentFactory
                    .getExecutionEnvironment(dataStreamInput, getJobTitle(currentLevel));
            DataStream currentLevelDataStream = executionEnvironment.fromInputs(dataStreamInput);
            // 对下级层级数据进行转换
            currentLevelDataStream = transformDataStream(executionEnvironment, currentLevelDataStream);

            // 上级层级数据转换为DataStream
            DataStream parentLevelDataStream = executionEnvironment.fromInputs(new DataSetInput(parentLevelData));
            // Each stream is used twice, once by the join and once by the coGroup, so the second
            // use takes a copy.
            DataStream copiedParentLevelDataStream = parentLevelDataStream.copy();
            DataStream copiedCurrentLevelDataStream = currentLevelDataStream.copy();

            // 上级层级数据和下级层级数据Join：下级层级数据添加上级层级数据
            JoinDataStream currentLevelJoinDataStream = currentLevelDataStream.join(copiedParentLevelDataStream,
                    JoinType.INNER, true);
            // Pairs hold the child field in item1 and the parent field in item2; the coGroup puts
            // the parent on the left, so it needs them swapped, e.g. (parentid, id) becomes (id,
            // parentid).
            List<Tuple<String, String>> onFieldList = getOnFieldList();
            List<Tuple<String, String>> reverseOnFieldList = new ArrayList<>(10);
            for (Tuple<String, String> tuple : onFieldList) {
                String leftOnField = tuple.item1;
                String rightOnField = tuple.item2;
                reverseOnFieldList.add(new Tuple<>(rightOnField, leftOnField));
                currentLevelJoinDataStream = currentLevelJoinDataStream.on(leftOnField, rightOnField);
            }
            CommonJoinFunction joinFunction = getLevelDataJoinFunction(treeQueryContext, currentLevel,
                    parentLevelDataStream.getRowMeta());
            // The inner join drops child rows that have no parent row; each output row is built by
            // getLevelDataJoinFunction, which subclasses may override.
            currentLevelDataStream = currentLevelJoinDataStream.with(joinFunction);

            // 上级层级数据和下级层级数据CoGroup：上级层级数据添加是否有下级层级数据
            CommonCoGroupFunction coGroupFunction = new ParentLevelDataCoGroupFunction(parentLevelData.getRowMeta(),
                    treeQueryContext);
            parentLevelDataStream = parentLevelDataStream.coGroup(copiedCurrentLevelDataStream, reverseOnFieldList,
                    coGroupFunction, true);
            // Both outputs are registered before the single commit, which runs the job with a
            // one-hour limit; only then are the results read back by their ids.
            String parentLevelResultId = executionEnvironment.output(parentLevelDataStream);
            String currentLevelResultId = executionEnvironment.output(currentLevelDataStream);
            executionEnvironment.commit(1, TimeUnit.HOURS);

            parentLevelData = executionEnvironment.readDataSet(parentLevelResultId);
            currentLevelData = executionEnvironment.readDataSet(currentLevelResultId);

            // 添加内存自增rowid
            currentLevelData = setRowId(currentLevelData);

            // 更新上级层级数据，加入下级层级数据
            levelDataMap.remove(parentLevel).close();
            // The parent's previous DataSet is closed and replaced by the coGroup result, which
            // records whether each parent has children.
            levelDataMap.put(parentLevel, parentLevelData);
            levelDataMap.put(currentLevel, currentLevelData);

            // When reachedTargetLevel is true the level is stored but not queued, so its children
            // are never queried.
            if (!TreeQueryEngineUtils.reachedTargetLevel(currentLevel, treeQueryContext)) {
                // 没有达到目标层级
                deque.add(new TreeNode<>(currentLevel, currentLevelData));
            }
        }
        return getReturnData();
    }

    @Override
    protected void releaseIfError() {
        // Closes every DataSet still held, the first level included.
        levelDataMap.values().forEach(DataSet::close);
    }

    protected abstract DataSet queryFirstLevelData();

    protected abstract DataSet queryCurrentLevelData(DataSet parentLevelDataSet);

    /**
     * Join和CoGroup的关联字段列表（item1为下级层级字段，item2为上级层级字段）
     */
    protected abstract List<Tuple<String, String>> getOnFieldList();

    /**
     * No-op hook; fields added here are appended after the four standard ones in the first-level
     * row meta.
     */
    protected void onAddFields(List<Field> fields) {
    }

    protected GenericFirstLevelDataInitFunction getFirstLevelDataInitFunction(RowMeta rowMeta) {
        return new GenericFirstLevelDataInitFunction(0, 1, rowMeta, treeQueryContext);
    }

    protected GenericLevelDataJoinFunction getLevelDataJoinFunction(TreeQueryContext treeQueryContext,
            int currentLevel, RowMeta rowMeta) {
        return new GenericLevelDataJoinFunction(treeQueryContext, currentLevel, rowMeta);
    }

    /**
     * Default returns the stream unchanged; it is applied to each level's rows before any join.
     */
    protected DataStream transformDataStream(ExecutionEnvironment executionEnvironment, DataStream dataStream) {
        return dataStream;
    }

    private String getJobTitle(int currentLevel) {
        // With context id ctx1, entity bd_material and level 3 the title is
        // ctx1_bd_material_level3.
        return treeQueryContext.getContextId() + "_" + entityNumber() + "_level" + currentLevel;
    }

    private DataSet getReturnData() {
        // Level 1 is removed first so that it leads the union and the other levels follow in map
        // order; with one level only it is returned as is.
        DataSet resultSet = levelDataMap.remove(1);
        return levelDataMap.isEmpty() ? resultSet
                : resultSet.union(levelDataMap.values().toArray(new DataSet[0]));
    }

    private DataSet getFirstLevelData() {
        DataSet dataSet = queryFirstLevelData();
        // The first level is filtered before the extra columns are added, and the empty check
        // comes after both.
        dataSet = filterDataSet(dataSet);
        dataSet = initFirstLevelDataSet(dataSet);
        if (dataSet.isEmpty()) {
            return dataSet;
        }
        DataStreamInput dataStreamInput = new DataStreamInput(dataSet);
        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentFactory
                .getExecutionEnvironment(dataStreamInput, getJobTitle(1));
        DataStream dataStream = executionEnvironment.fromInputs(dataStreamInput);
        dataStream = transformDataStream(executionEnvironment, dataStream);
        String resultId = executionEnvironment.output(dataStream);
        executionEnvironment.commit(1, TimeUnit.HOURS);
        dataSet = executionEnvironment.readDataSet(resultId);
        // 设置内存自增rowid列
        return setRowId(dataSet);
    }

    protected DataSet filterDataSet(DataSet dataSet) {
        return dataSet;
    }

    private DataSet setRowId(DataSet dataSet) {
        // 判断rowid是否已存在
        RowMeta rowMeta = dataSet.getRowMeta();
        final RowMeta resultRowMeta;
        // The rowid column is appended only when no field has that alias; otherwise the existing
        // column is overwritten.
        if (Arrays.stream(rowMeta.getFields()).noneMatch(field -> "rowid".equals(field.getAlias()))) {
            resultRowMeta = DataSetUtils.newRowMeta(rowMeta,
                    new Field[] {new Field("rowid", DataType.IntegerType)});
        } else {
            resultRowMeta = rowMeta;
        }
        final int fieldCount = resultRowMeta.getFieldCount();
        final int rowIdIndex = resultRowMeta.getFieldIndex("rowid");
        return dataSet.map(new MapFunction() {
            private static final long serialVersionUID = 1284119669515575730L;

            @Override
            public Object[] map(Row row) {
                // copyOf pads the row to the result width, leaving a null slot when rowid is new,
                // which is then set from the shared counter.
                Object[] newValues = Arrays.copyOf(RowUtil.toArray(row), fieldCount);
                newValues[rowIdIndex] = rowId++;
                return newValues;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultRowMeta;
            }
        });
    }

    /**
     * 对第一层级数据进行添加字段
     */
    private DataSet initFirstLevelDataSet(DataSet dataSet) {
        // 更新schema
        RowMeta resultRowMeta = DataSetUtils.newRowMeta(dataSet.getRowMeta(),
                getAddFields().toArray(new Field[0]));
        // The widened row meta is passed to getFirstLevelDataInitFunction, which maps each row to
        // it.
        return dataSet.map(getFirstLevelDataInitFunction(resultRowMeta));
    }

    private List<Field> getAddFields() {
        List<Field> fields = new ArrayList<>(10);
        // 上级id
        fields.add(new Field("pid", DataType.IntegerType));
        // 树层级
        fields.add(new Field("level", DataType.IntegerType));
        // 是否叶子末级
        fields.add(new Field("isleaf", DataType.BooleanType));
        // 树各级分类长名称
        fields.add(new Field("longnumber", DataType.StringType));

        onAddFields(fields);
        return fields;
    }

}
