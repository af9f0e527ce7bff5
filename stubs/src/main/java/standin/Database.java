// Host stand-in internals: the host database, one in-memory H2 database per JVM. The tables are
// created from the entity metadata; transactions are per thread, each on its own connection.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public final class Database {

    /**
     * Every entity shares this one in-memory H2 database, whatever route key its metadata names,
     * whereas the host platform resolves each entity's route key to a configured data source.
     */
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);
    private static Connection shared;

    private Database() {
    }

    /** A transaction: its connection, whether it must roll back, and what runs when it ends. */
    public static final class Tx {
        final Connection connection;
        boolean rollback;
        final List<Consumer<Boolean>> endListeners = new ArrayList<>();

        Tx(Connection connection) {
            this.connection = connection;
        }

        public void markRollback() {
            rollback = true;
        }

        public void onEnded(Consumer<Boolean> listener) {
            endListeners.add(listener);
        }
    }

    /** Creates the tables of every entity once per JVM. */
    public static synchronized void boot() {
        if (shared == null) {
            try {
                shared = DriverManager.getConnection(URL);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            createAll();
        }
    }

    /** Empties the database: every table is dropped and created again. */
    public static synchronized void reset() {
        if (shared == null) {
            boot();
            return;
        }
        execute(shared, "DROP ALL OBJECTS");
        createAll();
    }

    /** The tables of every entity, then the views over them. */
    private static void createAll() {
        List<String> views = new ArrayList<>();
        for (String number : Metadata.allNumbers()) {
            if (Metadata.view(number) == null) {
                createTables(Metadata.get(number));
            } else {
                views.add("CREATE VIEW " + Metadata.get(number).getAlias() + " AS " + Metadata.view(number));
            }
        }
        views.forEach(sql -> execute(shared, sql));
        createEntityObjects();
    }

    public static long[] newIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    /** The current thread's innermost transaction, or null. */
    public static Tx current() {
        return TXS.get().peek();
    }

    public static Tx begin() {
        boot();
        try {
            Connection connection = DriverManager.getConnection(URL);
            connection.setAutoCommit(false);
            Tx tx = new Tx(connection);
            TXS.get().push(tx);
            return tx;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Commits, or rolls back when marked, then tells the end listeners. */
    public static void end(Tx tx) {
        TXS.get().remove(tx);
        try (Connection connection = tx.connection) {
            if (tx.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        tx.endListeners.forEach(listener -> listener.accept(tx.rollback));
    }

    private static Connection connection() {
        boot();
        Tx tx = current();
        return tx == null ? shared : tx.connection;
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] batch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Rows as maps keyed by column label without regard to case. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.putIfAbsent(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        return rows;
    }

    public static List<String> tables() {
        List<String> tables = new ArrayList<>();
        for (Map<String, Object> row : query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME")) {
            tables.add((String) row.get("TABLE_NAME"));
        }
        return tables;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                    ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private static void execute(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Every entity that has metadata is a row of the host's entity objects (string key = number). */
    private static void createEntityObjects() {
        if (Metadata.exists("bos_entityobject")) {
            for (String number : Metadata.allNumbers()) {
                update("MERGE INTO " + Metadata.get("bos_entityobject").getAlias() + " (fid, fnumber, fname) KEY(fid) VALUES (?, ?, ?)",
                        number, number, Metadata.get(number).getDisplayName().toString());
            }
        }
    }

    private static void createTables(EntityType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                createTables(((EntryProp) property).getItemType());
            }
        }
        String table = type.getAlias();
        String pk = type.getPrimaryKey().getAlias();
        String pkType = type.getPrimaryKey() instanceof TextProp ? "VARCHAR" : "BIGINT";
        execute(shared, "CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " " + pkType + " PRIMARY KEY)");
        EntityType parent = Metadata.parentOf(type);
        if (parent != null) {
            addColumn(table, parent.getPrimaryKey().getAlias(), "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey() || property instanceof EntryProp
                    || property.getAlias() == null || property.getAlias().trim().isEmpty()) {
                continue;
            }
            String target = table;
            if (!property.getTableGroup().isEmpty()) {
                target = table + "_" + property.getTableGroup();
                execute(shared, "CREATE TABLE IF NOT EXISTS " + target + " (" + pk + " " + pkType + " PRIMARY KEY)");
                if (parent != null) {
                    addColumn(target, parent.getPrimaryKey().getAlias(), "BIGINT DEFAULT 0");
                }
            }
            addColumn(target, property.getAlias(), columnType(property));
        }
    }

    private static void addColumn(String table, String column, String type) {
        execute(shared, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
    }

    private static String columnType(IDataEntityProperty property) {
        DataType type = Orm.typeOf(property);
        if (type == DataType.LongType) {
            return "BIGINT DEFAULT 0";
        } else if (type == DataType.IntegerType) {
            return "INT DEFAULT 0";
        } else if (type == DataType.BigDecimalType) {
            return "DECIMAL(23,10) DEFAULT 0";
        } else if (type == DataType.BooleanType) {
            return "BOOLEAN DEFAULT FALSE";
        } else if (type == DataType.DateType) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ''";
    }

    /** Rows of a query as a data set, its fields named by column label, typed by value. */
    public static MemDataSet queryDataSet(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        List<kd.bos.algo.Field> fields = new ArrayList<>();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String type = meta.getColumnClassName(i);
                    fields.add(new kd.bos.algo.Field(meta.getColumnLabel(i).toLowerCase(java.util.Locale.ROOT),
                            type.endsWith("Long") || type.endsWith("Integer") ? DataType.LongType
                                    : type.endsWith("BigDecimal") ? DataType.BigDecimalType
                                    : type.endsWith("Boolean") ? DataType.BooleanType
                                    : type.endsWith("Timestamp") ? DataType.DateType : DataType.StringType));
                }
                while (rs.next()) {
                    Object[] row = new Object[fields.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = Orm.convert(rs.getObject(i + 1), fields.get(i).getDataType());
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        return new MemDataSet(new kd.bos.algo.RowMeta(fields.toArray(new kd.bos.algo.Field[0])), rows);
    }
}
