/*
 * Merges one left row and one right row into a result row; join is protected, so only classes in
 * this package call it.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * 关联函数：左右两行合并为一个结果行
 */
public abstract class CommonJoinFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract Object[] join(Object[] leftValues, Object[] rightValues);

    public abstract RowMeta getResultRowMeta();
}
