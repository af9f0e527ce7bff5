/*
 * Turns the rows of one group into any number of output rows, which go through the collector and
 * whose layout getResultRowMeta gives.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.RowMeta;

/**
 * 分组归约函数：每组调用一次，输出任意行
 */
public interface CommonGroupReduceFunction extends Serializable {

    void reduce(Iterator<Object[]> values, RowCollectorAdapter collector);

    RowMeta getResultRowMeta();
}
