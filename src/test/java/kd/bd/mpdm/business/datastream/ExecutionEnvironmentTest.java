/*
 * Tests the data-stream execution environments. ExecutionEnvironmentFactory picks
 * AlgoExecutionEnvironment or AlgoXExecutionEnvironment from a row count and the
 * TreeQuery_UseAlgoXThreshold app parameter. Streams built with fromInputs run reduce, filter,
 * map, order, union, join and co-group steps over small id/qty data sets. Rows are read back as
 * Arrays.toString text, so the assertions compare plain lists of strings. The AlgoX case shows
 * that outputs wait for commit: until then nothing is written and readDataSet gives null.
 */
package kd.bd.mpdm.business.datastream;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import standin.Host;

class ExecutionEnvironmentTest {

    /**
     * Two integer columns, id then qty; every data set and every function result here uses this
     * layout.
     */
    private static final RowMeta META = new RowMeta(new Field[]{new Field("id", DataType.IntegerType), new Field("qty", DataType.IntegerType)});

    /** Sums qty per group; its combine step sums too, so combined rows keep the input layout. */
    private static final CommonGroupCombineReduceFunction SUM = new CommonGroupCombineReduceFunction() {
        @Override
        public void combine(Iterator<Object[]> values, RowCollectorAdapter collector) {
            // Combine also emits one summed row per group in the META layout, so a later reduce
            // can sum these partial sums again.
            reduce(values, collector);
        }

        @Override
        public void reduce(Iterator<Object[]> values, RowCollectorAdapter collector) {
            // The first row gives the group key and the starting sum; for example, rows [1, 5] and
            // [1, 7] give [1, 12].
            Object[] first = values.next();
            int sum = (Integer) first[1];
            while (values.hasNext()) {
                sum += (Integer) values.next()[1];
            }
            collector.collect(new Object[]{first[0], sum});
        }

        @Override
        public RowMeta getResultRowMeta() {
            return META;
        }
    };

    @BeforeEach
    void reset() {
        // Reset before every test, so only the tests that save the threshold parameter run with it
        // set.
        Host.reset();
    }

    static void setAlgoXThreshold(String value) {
        // The value is saved as a string and read by the factory as the row count above which
        // AlgoX is chosen; with "2", a count of 3 picks AlgoX.
        save("standin_appparam", "appid", "064+L=UVGI9P", "name", "TreeQuery_UseAlgoXThreshold", "value", value);
    }

    private static DataSet rows(int[]... rows) {
        // Each call builds a new in-memory data set in the META layout from pairs of ints.
        DataSetBuilder builder = Algo.create("test").createDataSetBuilder(META);
        Arrays.stream(rows).forEach(row -> builder.append(new Object[]{row[0], row[1]}));
        return builder.build();
    }

    private static List<String> read(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        // Each row comes back as Object[], and Arrays.toString turns it into text such as "[1,
        // 12]".
        DataSetUtils.toIterator(dataSet).forEachRemaining(row -> rows.add(Arrays.toString(row)));
        return rows;
    }

    @Test
    void algoPipelineReducesByGroup() {
        // With no threshold saved, a count of 3 stays below the default and gives the plain Algo
        // environment.
        ExecutionEnvironment env = ExecutionEnvironmentFactory.getExecutionEnvironment(3L, "t");
        assertTrue(env instanceof AlgoExecutionEnvironment);
        DataStream stream = env.fromInputs(new DataStreamInput(rows(new int[]{1, 5}, new int[]{1, 7}, new int[]{2, 1})))
                .reduceGroup(new String[]{"id"}, SUM);
        // output registers the stream and returns an id; the rows are read through that id once
        // commit has run.
        String id = env.output(stream);
        env.commit(1, TimeUnit.HOURS);
        // Ids 1 and 2 group into [1, 5+7=12] and [2, 1].
        assertEquals(Arrays.asList("[1, 12]", "[2, 1]"), read(env.readDataSet(id)));
    }

    @Test
    void algoXPipelineWritesItsOutputsOnCommit() {
        // A threshold of 2 is below the count of 3, so the factory switches to AlgoX.
        setAlgoXThreshold("2");
        ExecutionEnvironment env = ExecutionEnvironmentFactory.getExecutionEnvironment(3L, "t");
        assertTrue(env instanceof AlgoXExecutionEnvironment);
        DataStream stream = env.fromInputs(new DataStreamInput(rows(new int[]{1, 5}, new int[]{1, 7}, new int[]{2, 1})))
                .reduceGroup(new String[]{"id"}, SUM);
        List<String> written = new ArrayList<>();
        // A copy of the stream goes to the custom output and the stream itself to the id output,
        // and both get the reduced rows.
        env.output(stream.copy(), new CustomizedOutput() {
            @Override
            public void open() {
            }

            @Override
            public void write(Object[] values) {
                written.add(Arrays.toString(values));
            }

            @Override
            public void close() {
            }
        });
        String id = env.output(stream);
        // Before commit nothing has been written, and the id output has no data set yet.
        assertTrue(written.isEmpty());
        assertEquals(null, env.readDataSet(id));
        env.commit(1, TimeUnit.HOURS);
        // commit runs the pipeline, and both outputs receive the same reduced rows.
        assertEquals(Arrays.asList("[1, 12]", "[2, 1]"), written);
        assertEquals(written, read(env.readDataSet(id)));
    }

    @Test
    void thresholdFallsBackWhenNotAPositiveNumber() {
        // A negative value cannot serve as a threshold, so the default applies: 10000 rows still
        // use Algo and 10001 rows switch to AlgoX.
        setAlgoXThreshold("-5");
        assertTrue(ExecutionEnvironmentFactory.getExecutionEnvironment(10000L, "t") instanceof AlgoExecutionEnvironment);
        assertTrue(ExecutionEnvironmentFactory.getExecutionEnvironment(10001L, "t") instanceof AlgoXExecutionEnvironment);
    }

    @Test
    void streamOperationsGiveTheirRows() {
        // The environment is built directly here, so the factory plays no part.
        ExecutionEnvironment env = new AlgoExecutionEnvironment("t");
        // The rows are out of id order, so the orderBy checks have something to sort.
        DataStream left = env.fromInputs(new DataStreamInput(rows(new int[]{2, 1}, new int[]{1, 5}, new int[]{1, 7})));
        CommonMapFunction doubled = new CommonMapFunction() {
            @Override
            public Object[] map(Object[] values) {
                return new Object[]{values[0], (Integer) values[1] * 2};
            }

            @Override
            public RowMeta getResultRowMeta() {
                return META;
            }
        };
        // Each pipeline starts from left.copy(), and only the final co-group uses left itself;
        // here filter keeps the two id-1 rows, then map doubles qty from 5 to 10 and from 7 to 14.
        assertEquals(Arrays.asList("[1, 10]", "[1, 14]"), read((DataSet) left.copy()
                .filter(values -> (Integer) values[0] == 1).map(doubled).getSource()));
        // "qty desc" sorts qty downward within each id, so id 1 gives 7 before 5.
        assertEquals(Arrays.asList("[1, 7]", "[1, 5]", "[2, 1]"), read((DataSet) left.copy()
                .orderBy(new String[]{"id", "qty desc"}).getSource()));
        // The union adds [1, 0], and combineReduceGroup sums id 1 as 5+7+0=12.
        assertEquals(Arrays.asList("[1, 12]", "[2, 1]"), read((DataSet) left.copy()
                .union(env.fromInputs(new DataStreamInput(rows(new int[]{1, 0})))).combineReduceGroup(new String[]{"id"}, SUM)
                .orderBy(new String[]{"id"}).getSource()));

        DataStream right = env.fromInputs(new DataStreamInput(rows(new int[]{1, 100}, new int[]{3, 300})));
        CommonJoinFunction add = new CommonJoinFunction() {
            @Override
            protected Object[] join(Object[] leftValues, Object[] rightValues) {
                return new Object[]{leftValues[0], (Integer) leftValues[1] + (Integer) rightValues[1]};
            }

            @Override
            public RowMeta getResultRowMeta() {
                return META;
            }
        };
        // The inner join on id drops left id 2 and right id 3; id 1 pairs with 100, giving
        // 5+100=105 and 7+100=107.
        assertEquals(Arrays.asList("[1, 105]", "[1, 107]"), read((DataSet) left.copy()
                .join(right.copy(), JoinType.INNER, true).on("id", "id").with(add).getSource()));

        CommonCoGroupFunction counts = new CommonCoGroupFunction() {
            @Override
            public void coGroup(Iterator<Object[]> leftValues, Iterator<Object[]> rightValues, RowCollectorAdapter collector) {
                // The key is written by whichever side has rows, so a group found on only one side
                // still keeps its id.
                Object[] key = new Object[2];
                // Left rows count 1 and right rows count 10, so the count shows which side
                // matched: id 1 has 2+10=12, id 2 only its left row 1, and id 3 only its right row
                // 10.
                int count = 0;
                while (leftValues.hasNext()) {
                    key[0] = leftValues.next()[0];
                    count++;
                }
                while (rightValues.hasNext()) {
                    key[0] = rightValues.next()[0];
                    count += 10;
                }
                key[1] = count;
                collector.collect(key);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return META;
            }
        };
        assertEquals(Arrays.asList("[1, 12]", "[2, 1]", "[3, 10]"), read((DataSet) left.coGroup(right,
                Arrays.asList(new Tuple<>("id", "id")), counts, true).orderBy(new String[]{"id"}).getSource()));
    }

    @Test
    void coGroupMatchesKeysListedOutOfTheRowMetaOrder() {
        ExecutionEnvironment env = new AlgoExecutionEnvironment("t");
        DataStream left = env.fromInputs(new DataStreamInput(rows(new int[]{1, 5}, new int[]{2, 7})));
        // The right side lists qty before id, so the co-group keys have to be matched by name, not
        // by column position.
        RowMeta qtyFirst = new RowMeta(new Field[]{new Field("qty", DataType.IntegerType), new Field("id", DataType.IntegerType)});
        DataSetBuilder builder = Algo.create("test").createDataSetBuilder(qtyFirst);
        // Right rows are (id 1, qty 5) and (id 3, qty 7); left rows are (1, 5) and (2, 7).
        builder.append(new Object[]{5, 1});
        builder.append(new Object[]{7, 3});
        DataStream right = env.fromInputs(new DataStreamInput(builder.build()));
        CommonCoGroupFunction sides = new CommonCoGroupFunction() {
            @Override
            public void coGroup(Iterator<Object[]> leftValues, Iterator<Object[]> rightValues, RowCollectorAdapter collector) {
                int[] counts = new int[2];
                leftValues.forEachRemaining(values -> counts[0]++);
                rightValues.forEachRemaining(values -> counts[1]++);
                // Each output row holds the number of left and the number of right rows in the
                // group, not key values.
                collector.collect(new Object[]{counts[0], counts[1]});
            }

            @Override
            public RowMeta getResultRowMeta() {
                return META;
            }
        };
        // Only (1, 5) matches on both keys and gives [1, 1]; (2, 7) is left-only [1, 0] and (3, 7)
        // right-only [0, 1]; the sort reads these count columns as id and qty.
        assertEquals(Arrays.asList("[0, 1]", "[1, 0]", "[1, 1]"), read((DataSet) left.coGroup(right,
                Arrays.asList(new Tuple<>("id", "id"), new Tuple<>("qty", "qty")), sides, true)
                .orderBy(new String[]{"id", "qty"}).getSource()));
    }
}
