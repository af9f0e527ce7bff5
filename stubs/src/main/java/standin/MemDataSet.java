// Host stand-in internals: the in-memory DataSet behind query results and the Algo engine.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> (Row) new MemRow(rowMeta, values)).iterator();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(rowMeta.toString());
        rows.forEach(r -> sb.append('\n').append(Arrays.toString(r)));
        return sb.toString();
    }

    public static class MemRow implements Row {

        private final RowMeta rowMeta;
        private final Object[] values;

        public MemRow(RowMeta rowMeta, Object[] values) {
            this.rowMeta = rowMeta;
            this.values = values;
        }

        public Object[] values() {
            return values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[rowMeta.getFieldIndex(field)];
        }

        @Override
        public String getString(String field) {
            return Values.toStr(get(field));
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            return Values.toInt(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toDecimal(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBool(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
