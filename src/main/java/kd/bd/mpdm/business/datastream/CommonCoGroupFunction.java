/*
 * Combines, for one join key, the rows two streams share; getResultRowMeta describes the rows the
 * function collects.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.RowMeta;

/**
 * 协同分组函数：每个关联键调用一次，左右两侧各为该键的行（一侧可为空）
 */
public interface CommonCoGroupFunction extends Serializable {

    void coGroup(Iterator<Object[]> leftValues, Iterator<Object[]> rightValues, RowCollectorAdapter collector);

    RowMeta getResultRowMeta();
}
