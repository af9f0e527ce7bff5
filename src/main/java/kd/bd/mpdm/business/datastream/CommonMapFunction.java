/*
 * Maps the value array of each row to one new array, whose layout getResultRowMeta gives.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * 转换函数：每行转换为结果行
 */
public interface CommonMapFunction extends Serializable {

    Object[] map(Object[] values);

    RowMeta getResultRowMeta();
}
