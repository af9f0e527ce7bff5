// Stand-in for the host platform's raw SQL access: the SQL runs as written on the host database,
// inside the current transaction when there is one.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

import standin.Database;

public final class DB {

    private DB() {
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Database.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Database.batch(sql, paramsList);
    }

    public static long[] genLongIds(String tableName, int count) {
        return Database.newIds(count);
    }

    public static long genLongId(String tableName) {
        return Database.newIds(1)[0];
    }

    public static long genGlobalLongId() {
        return Database.newIds(1)[0];
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.queryDataSet(sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        return Database.queryDataSet(sqlBuilder.getSQL(), sqlBuilder.getParams());
    }
}
