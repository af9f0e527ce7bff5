// Stand-in for the host platform's AlgoX engine: a plan of a data set. Nothing runs until the
// session is committed; each plan then runs once and every user reads a copy of its rows.
package kd.bos.algox;

import java.util.function.Supplier;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {

    private final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<DataSet> plan;
    private DataSet result;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<DataSet> plan) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.plan = plan;
    }

    DataSet run() {
        if (result == null) {
            result = plan.get();
        }
        return result.copy();
    }

    JobSession session() {
        return session;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX filter(FilterFunction filterFunction) {
        return new DataSetX(session, rowMeta, () -> run().filter(filterFunction));
    }

    public DataSetX map(MapFunction mapFunction) {
        return new DataSetX(session, mapFunction.getResultRowMeta(), () -> run().map(mapFunction));
    }

    public DataSetX orderBy(String[] fields) {
        return new DataSetX(session, rowMeta, () -> run().orderBy(fields));
    }

    public DataSetX union(DataSetX other) {
        return new DataSetX(session, rowMeta, () -> run().union(other.run()));
    }

    public JoinDataSetX join(DataSetX right, JoinType joinType) {
        return new JoinDataSetX(this, right, joinType);
    }

    public JoinDataSetX fullJoin(DataSetX right) {
        return join(right, JoinType.FULL);
    }

    /** No fields: one group with every row. */
    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields == null ? new String[0] : fields);
    }

    public void output(CustomizedOutput output) {
        session.addOutput(() -> {
            output.open();
            run().forEach(row -> output.write(RowUtil.toArray(row)));
            output.close();
        });
    }

    public void output(DataSetOutput output) {
        session.addOutput(() -> session.putResult(output.getId(), run()));
    }
}
