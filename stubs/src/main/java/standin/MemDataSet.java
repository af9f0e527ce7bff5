// Host stand-in internals: the in-memory DataSet behind query results and the Algo engine.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;

public class MemDataSet extends AbstractDataSet {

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

    /**
     * Each call starts a fresh pass over all rows and leaves the cursor of hasNext and next
     * untouched, so this stub can be read any number of times, unlike the host's DataSet, which
     * can be iterated only once.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> (Row) new MemRow(rowMeta, values)).iterator();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }

    @Override
    public DataSet filter(FilterFunction filterFunction) {
        return new MemDataSet(rowMeta, rows.stream().filter(values -> filterFunction.test(new MemRow(rowMeta, values)))
                .collect(Collectors.toList()));
    }

    @Override
    public DataSet map(MapFunction mapFunction) {
        List<Object[]> mapped = new ArrayList<>();
        rows.forEach(values -> mapped.add(mapFunction.map(new MemRow(rowMeta, values))));
        return new MemDataSet(mapFunction.getResultRowMeta(), mapped);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            Comparator<Object[]> byField = (a, b) -> compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new MemDataSet(rowMeta, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Values.toDecimal(a).compareTo(Values.toDecimal(b));
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public DataSet union(DataSet dataSet) {
        return union(new DataSet[]{dataSet});
    }

    @Override
    public DataSet union(DataSet[] dataSets) {
        List<Object[]> all = new ArrayList<>(rows);
        for (DataSet dataSet : dataSets) {
            all.addAll(((MemDataSet) dataSet).rows);
        }
        return new MemDataSet(rowMeta, all);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new JoinDataSet(this, right, joinType);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public CachedDataSet cache(CacheHint cacheHint) {
        String cacheId = getId();
        CachedDataSet cached = new CachedDataSet() {
            @Override
            public String getCacheId() {
                return cacheId;
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public Iterator<Row> iterator(int start, int count) {
                return new MemDataSet(rowMeta, rows.subList(start, Math.min(rows.size(), start + count))).iterator();
            }

            @Override
            public void close() {
            }
        };
        Algo.putCacheDataSet(cached);
        return cached;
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
