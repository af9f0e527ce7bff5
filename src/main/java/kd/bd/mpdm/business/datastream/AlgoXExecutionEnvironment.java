/*
 * Delegates every operation to one AlgoX JobSession opened with the given job name and title.
 * output(DataStream) attaches a DataSetOutput built from the stream's row meta and returns its id,
 * which readDataSet later resolves through the same session. Per the interface contract, commit is
 * what triggers the job, so reads belong after it.
 */
package kd.bd.mpdm.business.datastream;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * AlgoX作业执行环境
 *
 */
public class AlgoXExecutionEnvironment implements ExecutionEnvironment {

    private final JobSession jobSession;

    public AlgoXExecutionEnvironment(String jobName, String jobTitle) {
        this.jobSession = AlgoX.createSession(jobName, jobTitle);
    }

    @Override
    public DataStream fromInputs(Input... inputs) {
        return new DataSetXAdapter(jobSession.fromInput(inputs));
    }

    @Override
    public void output(DataStream dataStream, CustomizedOutput output) {
        // The cast requires a stream whose source is a DataSetX, such as one returned by
        // fromInputs here.
        DataSetX dataSetX = (DataSetX) dataStream.getSource();
        dataSetX.output(output);
    }

    @Override
    public String output(DataStream dataStream) {
        DataSetOutput dataSetOutput = new DataSetOutput(dataStream.getRowMeta());
        DataSetX dataSetX = (DataSetX) dataStream.getSource();
        dataSetX.output(dataSetOutput);
        return dataSetOutput.getId();
    }

    @Override
    public void commit(int timeout, TimeUnit timeUnit) {
        jobSession.commit(timeout, timeUnit);
    }

    @Override
    public DataSet readDataSet(String id) {
        return jobSession.readDataSet(id);
    }
}
