/*
 * Checks DataStreamTreeQueryEngine through a subclass over a four-row table. The engine asks for
 * the first level, then repeatedly for the rows under the previous level, and links each child to
 * its parent through the field pair from getOnFieldList. It returns one DataSet whose rows carry
 * rowid, pid, level and isleaf besides the queried fields. The run helper rewrites each row as
 * number/level/parent/isleaf, so the tests compare order, depth and leaf flags together. By
 * position, the TreeQueryContext arguments tested are a highest level the system allows, a flag
 * that stops after the first level, and a level at which to stop, where 0 means no stop.
 */
package kd.bd.mpdm.business.tree;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import standin.Host;

class DataStreamTreeQueryEngineTest {

    /** id, parentid, number: 1 -> 2, 1 -> 3, 2 -> 4. */
    private static final long[][] TABLE = {{1, 0}, {2, 1}, {3, 1}, {4, 2}};
    /**
     * Each TABLE pair is id and parentid, and a parentid of 0 marks the root that
     * queryFirstLevelData selects; number is not stored but built as N plus the id when a row is
     * emitted.
     */
    private static final RowMeta META = new RowMeta(new Field[]{new Field("id", DataType.LongType),
            new Field("parentid", DataType.LongType), new Field("number", DataType.StringType)});

    /** A caller's engine over the table above. */
    static class NodeTreeQuery extends DataStreamTreeQueryEngine {

        /**
         * Emits, in table order, every row whose parentid is in the set; a set that matches
         * nothing yields no rows.
         */
        private DataSet rows(Set<Long> parentIds) {
            DataSetBuilder builder = Algo.create("test").createDataSetBuilder(META);
            for (long[] row : TABLE) {
                if (parentIds.contains(row[1])) {
                    builder.append(new Object[]{row[0], row[1], "N" + row[0]});
                }
            }
            return builder.build();
        }

        @Override
        protected DataSet queryFirstLevelData() {
            return rows(Collections.singleton(0L));
        }

        @Override
        protected DataSet queryCurrentLevelData(DataSet parentLevelDataSet) {
            Set<Long> parentIds = new HashSet<>();
            // Reads a copy, so the DataSet the engine passed in is itself left unread.
            for (Row row : parentLevelDataSet.copy()) {
                parentIds.add(row.getLong("id"));
            }
            return rows(parentIds);
        }

        @Override
        protected List<Tuple<String, String>> getOnFieldList() {
            // Pairs a row's parentid with the id of a row one level up.
            return Collections.singletonList(new Tuple<>("parentid", "id"));
        }

        @Override
        protected String entityNumber() {
            return "test_node";
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** Each row as number/level/parent number/isleaf. */
    private static List<String> run(TreeQueryContext context) {
        DataSet result = new NodeTreeQuery().executeQuery(context);
        List<Row> rows = new ArrayList<>();
        result.forEach(rows::add);
        List<String> nodes = new ArrayList<>();
        for (Row row : rows) {
            // A row's parent is the row whose rowid equals its pid; roots find none and show as a
            // dash.
            String parent = rows.stream().filter(p -> p.getInteger("rowid").equals(row.getInteger("pid")))
                    .map(p -> p.getString("number")).findFirst().orElse("-");
            nodes.add(row.getString("number") + "/" + row.getInteger("level") + "/" + parent + "/" + row.getBoolean("isleaf"));
        }
        return nodes;
    }

    @Test
    void levelsAreQueriedDownToTheLeaves() {
        List<String> expected = new ArrayList<>();
        Collections.addAll(expected, "N1/1/-/false", "N2/2/N1/false", "N3/2/N1/true", "N4/3/N2/true");
        // The tree is three levels deep, N3 and N4 are its leaves, and rows come level by level in
        // table order.
        assertEquals(expected, run(new TreeQueryContext("c", 10, false, 0)));

        // The same tree when the levels of two or more rows run on AlgoX.
        save("standin_appparam", "appid", "064+L=UVGI9P", "name", "TreeQuery_UseAlgoXThreshold", "value", "1");
        // Must give the same rows in the same order as the run above.
        assertEquals(expected, run(new TreeQueryContext("c", 10, false, 0)));
    }

    @Test
    void contextLimitsTheDescent() {
        // Stopping after the first level marks N1 as a leaf although N2 and N3 lie under it.
        assertEquals(Collections.singletonList("N1/1/-/true"), run(new TreeQueryContext("c", 10, true, 0)));
        List<String> expected = new ArrayList<>();
        Collections.addAll(expected, "N1/1/-/false", "N2/2/N1/true", "N3/2/N1/true");
        // Stopping at level 2 drops N4 and marks N2 as a leaf.
        assertEquals(expected, run(new TreeQueryContext("c", 10, false, 2)));
        // leaves at the maximum level are no error
        Collections.addAll(expected, "N4/3/N2/true");
        expected.set(1, "N2/2/N1/false");
        assertEquals(expected, run(new TreeQueryContext("c", 3, false, 0)));
        // A highest level of 2 is below the tree's depth of 3, so the query fails rather than
        // returning the first two levels.
        KDBizException error = assertThrows(KDBizException.class, () -> run(new TreeQueryContext("c", 2, false, 0)));
        assertEquals("查询层级超出系统最大层级2。", error.getMessage());
    }
}
