/*
 * Decides for each row, from its values in field order, whether the row stays.
 */
package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

/**
 * 过滤函数：返回true的行保留
 */
public interface CommonFilterFunction extends Serializable {

    boolean test(Object[] values);
}
