/*
 * A common pipeline over either an Algo DataSet or an AlgoX DataSetX, so business code builds
 * filters, maps, joins and groupings once and runs them on whichever engine holds its data.
 * Operations return a DataStream for chaining. join instead hands back a JoinDataStream, which
 * takes its on conditions and then with, and with yields the next stream.
 */
package kd.bd.mpdm.business.datastream;

import java.util.List;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;

/**
 * 数据流：对Algo的DataSet或AlgoX的DataSetX的统一封装
 */
public interface DataStream {

    RowMeta getRowMeta();

    DataStream filter(CommonFilterFunction filterFunction);

    DataStream map(CommonMapFunction mapFunction);

    DataStream orderBy(String[] orderBy);

    DataStream copy();

    DataStream union(DataStream dataStream);

    /**
     * With hasDuplicateField, every field of the right stream is renamed "_" + its name.
     */
    JoinDataStream join(DataStream dataStream, JoinType joinType, boolean hasDuplicateField);

    /**
     * Groups both streams on the field pairs (item1 left, item2 right) and calls the function once
     * per key with the rows of each side.
     */
    DataStream coGroup(DataStream dataStream, List<Tuple<String, String>> onFieldList,
            CommonCoGroupFunction coGroupFunction, boolean hasDuplicateField);

    DataStream reduceGroup(String[] groupBy, CommonGroupReduceFunction groupReduceFunction);

    DataStream combineReduceGroup(String[] groupBy, CommonGroupCombineReduceFunction groupCombineReduceFunction);

    /**
     * 底层数据：DataSet或DataSetX
     */
    Object getSource();
}
