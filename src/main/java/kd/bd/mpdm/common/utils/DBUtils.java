/*
 * Thin pass-throughs to the platform database API: a query that returns a data set, and a batched
 * statement with one parameter array per execution.
 */
package kd.bd.mpdm.common.utils;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 数据库访问
 */
public class DBUtils {

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sqlBuilder) {
        return DB.queryDataSet(algoKey, dbRoute, sqlBuilder);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> params) {
        return DB.executeBatch(dbRoute, sql, params);
    }
}
