package kd.bd.mpdm.business.datastream;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/**
 * 作业的执行环境
 *
 */
public interface ExecutionEnvironment {

    /**
     * 根据传入的inputs，创建DataStream
     *
     * @param inputs 数据输入
     * @return DataStream
     */
    DataStream fromInputs(Input... inputs);

    /**
     * 提交，触发作业的执行
     *
     * @param timeout  超时时间
     * @param timeUnit 时间单位
     */
    void commit(int timeout, TimeUnit timeUnit);

    /**
     * 输出
     *
     * @param dataStream 数据流
     * @param output     数据输出
     */
    void output(DataStream dataStream, CustomizedOutput output);

    /**
     * 输出，返回DataSet的id，供后续操作使用
     *
     * @param dataStream 数据流
     * @return DataSet的id
     */
    String output(DataStream dataStream);

    /**
     * 根据id获取DataSet
     *
     * @param id DataSet的id
     * @return DataSet
     */
    DataSet readDataSet(String id);
}
