/*
 * Adds a combine step to a group reducer; the rows combine collects must fit the layout the
 * reducer reads.
 */
package kd.bd.mpdm.business.datastream;

import java.util.Iterator;

/**
 * 先合并后归约的分组函数：combine输出的行与输入行结构相同，再交给reduce
 */
public interface CommonGroupCombineReduceFunction extends CommonGroupReduceFunction {

    void combine(Iterator<Object[]> values, RowCollectorAdapter collector);
}
