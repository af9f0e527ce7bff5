/*
 * Data-set helpers: iterating rows as plain value arrays, and widening a row layout with extra
 * fields after the existing ones.
 */
package kd.bd.mpdm.common.utils;

import java.util.Arrays;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * DataSet工具
 */
public class DataSetUtils {

    /**
     * 行迭代器转换为值数组迭代器
     */
    public static Iterator<Object[]> wrapIterator(Iterator<Row> iterator) {
        // The wrapper is lazy, so each row is converted only when next is called. It does not
        // override remove, so remove throws.
        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object[] next() {
                return RowUtil.toArray(iterator.next());
            }
        };
    }

    public static Iterator<Object[]> toIterator(DataSet dataSet) {
        return wrapIterator(dataSet.iterator());
    }

    /**
     * 在原有字段之后追加字段
     */
    public static RowMeta newRowMeta(RowMeta rowMeta, Field[] addFields) {
        // Three existing fields plus two added give five, with the added ones at index 3 and 4;
        // the copy leaves the original layout unchanged.
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + addFields.length);
        System.arraycopy(addFields, 0, fields, rowMeta.getFieldCount(), addFields.length);
        return new RowMeta(fields);
    }
}
