// Stand-in for the host platform's raw SQL access: the SQL runs as written on the host database,
// inside the current transaction when there is one.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

import standin.Database;
import standin.MemDataSet;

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

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        List<Map<String, Object>> rows = Database.query(sqlBuilder.getSQL(), sqlBuilder.getParams());
        List<String> columns = rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet());
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i).toLowerCase(), DataType.AnyType);
        }
        List<Object[]> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object[] value = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                value[i] = row.get(columns.get(i));
            }
            values.add(value);
        }
        return new MemDataSet(new RowMeta(fields), values);
    }
}
