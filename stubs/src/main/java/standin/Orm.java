// Host stand-in internals: the ORM. It turns select strings, filters and order strings over an
// entity's fields (head, entry and sub-entry fields, and fields of the entities that basedata
// fields reference) into SQL on the metadata's tables, and loads and saves DynamicObjects there;
// saving a read object deletes only the entry rows it read and no longer holds.
// A basedata field whose target is "entity.entry" refers to a row of that entry.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private static final Pattern PATH = Pattern.compile("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
    private static final Pattern TO_CHAR = Pattern.compile("(?i)to_char\\(\\s*([A-Za-z_][\\w.]*)\\s*\\)");
    private static final Pattern ALIAS = Pattern.compile("(?i)(.*?\\S)\\s+as\\s+([A-Za-z_]\\w*)|([A-Za-z_][\\w.]*|to_char\\([^)]*\\))\\s+([A-Za-z_]\\w*)");
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList(
            "and", "or", "not", "in", "is", "null", "like", "between", "exists", "true", "false"));

    private final MainEntityType main;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    private Orm(MainEntityType main) {
        this.main = main;
    }

    /** A resolved field: its SQL expression and its row type. */
    private static final class Col {
        final String sql;
        final DataType type;

        Col(String sql, DataType type) {
            this.sql = sql;
            this.type = type;
        }
    }

    // ---------------------------------------------------------------- queries

    public static MemDataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Orm orm = new Orm(Metadata.get(entity));
        List<Field> fields = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String item : splitItems(selectFields)) {
            String[] parts = splitAlias(item);
            String expression = parts[0].trim();
            Col col = orm.column(expression);
            fields.add(new Field(parts.length > 1 ? parts[1].trim() : expression, col.type));
            select.append(select.length() == 0 ? "" : ", ").append(col.sql).append(" c").append(fields.size() - 1);
        }
        String where = orm.where(filters);
        String order = orm.orderBy(orderBy, fields);
        String sql = "SELECT " + select + orm.from() + where + order + (top > 0 ? " LIMIT " + top : "");
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> row : Database.query(sql, orm.params.toArray())) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(row.get("c" + i), fields.get(i).getDataType());
            }
            rows.add(values);
        }
        return new MemDataSet(rowMeta, rows);
    }

    /** The primary keys of the entity's rows that pass the filters, in order, each once. */
    public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        Orm orm = new Orm(Metadata.get(entity));
        String where = orm.where(filters);
        String order = orm.orderBy(orderBy, new ArrayList<>());
        String sql = "SELECT t0." + orm.main.getPrimaryKey().getAlias() + " c0" + orm.from() + where + order;
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : Database.query(sql, orm.params.toArray())) {
            if (top <= 0 || ids.size() < top) {
                ids.add(row.get("c0"));
            }
        }
        return new ArrayList<>(ids);
    }

    private String from() {
        return " FROM " + main.getAlias() + " t0" + joins;
    }

    private Col column(String expression) {
        if (PATH.matcher(expression).matches()) {
            return resolve(expression);
        }
        if (expression.startsWith("'")) {
            return new Col(expression, DataType.StringType);
        }
        Matcher toChar = TO_CHAR.matcher(expression);
        if (toChar.matches()) {
            return new Col("CAST(" + resolve(toChar.group(1)).sql + " AS VARCHAR)", DataType.StringType);
        }
        return new Col(expression, expression.matches("-?\\d+") ? DataType.IntegerType : DataType.BigDecimalType);
    }

    private Col resolve(String path) {
        String[] segments = path.trim().split("\\.");
        EntityType scope = main;
        String alias = "t0";
        int i = 0;
        EntityType entry = main.getAllEntities().entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(segments[0])).map(Map.Entry::getValue).findFirst().orElse(null);
        if (entry instanceof EntryType && segments.length > 1) {
            alias = joinEntry((EntryType) entry);
            scope = entry;
            i = 1;
        }
        for (; i < segments.length; i++) {
            IDataEntityProperty property = scope.getProperty(segments[i]);
            boolean last = i == segments.length - 1;
            if (property instanceof EntryProp && !last) {
                scope = ((EntryProp) property).getItemType();
                alias = joinEntry((EntryType) scope);
                continue;
            }
            if (property == null || (!last && !(property instanceof BasedataProp))) {
                throw new IllegalArgumentException("No field " + path + " on " + main.getName());
            }
            String column = columnOf(alias, scope, property);
            if (last || (i + 2 == segments.length && "id".equalsIgnoreCase(segments[i + 1]))) {
                return new Col(column, typeOf(property));
            }
            MainEntityType target = Metadata.get(((BasedataProp) property).getBaseEntityId());
            alias = join(alias + "." + property.getName(), target.getAlias(), target.getPrimaryKey().getAlias(), column);
            scope = target;
        }
        throw new IllegalArgumentException("No field " + path + " on " + main.getName());
    }

    private String joinEntry(EntryType entry) {
        EntityType parent = Metadata.parentOf(entry);
        String parentAlias = parent instanceof EntryType ? joinEntry((EntryType) parent) : "t0";
        String parentKey = parent.getPrimaryKey().getAlias();
        return join("entry:" + entry.getName(), entry.getAlias(), parentKey, parentAlias + "." + parentKey);
    }

    private String columnOf(String alias, EntityType scope, IDataEntityProperty property) {
        if (property.getTableGroup().isEmpty()) {
            return alias + "." + property.getAlias();
        }
        String pk = scope.getPrimaryKey().getAlias();
        String groupAlias = join("group:" + alias + ":" + property.getTableGroup(),
                scope.getAlias() + "_" + property.getTableGroup(), pk, alias + "." + pk);
        return groupAlias + "." + property.getAlias();
    }

    private String join(String key, String table, String column, String onExpression) {
        String alias = joinAliases.get(key);
        if (alias == null) {
            alias = "t" + (joinAliases.size() + 1);
            joinAliases.put(key, alias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                    .append(" ON ").append(alias).append('.').append(column).append(" = ").append(onExpression);
        }
        return alias;
    }

    private String where(QFilter[] filters) {
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(condition(filter));
            }
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private String condition(QFilter filter) {
        String sql;
        if (filter.getProperty() == null) {
            sql = rewrite(filter.getExpression());
            params.addAll(Arrays.asList((Object[]) filter.getValue()));
        } else {
            sql = compare(resolve(filter.getProperty()).sql, filter.getCP().trim().toLowerCase(Locale.ROOT), filter.getValue());
        }
        for (QFilter and : filter.getAnds()) {
            sql = sql + " AND " + condition(and);
        }
        return "(" + sql + ")";
    }

    /** A raw filter expression: its field names become columns, the rest stays as written. */
    private String rewrite(String expression) {
        Matcher matcher = TOKEN.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group();
            String replacement = token;
            if (!token.startsWith("'") && !KEYWORDS.contains(token.toLowerCase(Locale.ROOT))) {
                try {
                    replacement = resolve(token).sql;
                } catch (IllegalArgumentException e) {
                    replacement = token;
                }
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private String compare(String column, String cp, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        switch (cp) {
            case "=":
                return value == null ? column + " IS NULL" : bind(column + " = ?", value);
            case "!=":
            case "<>":
                return value == null ? column + " IS NOT NULL" : bind(column + " <> ?", value);
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                return bind(column + " " + cp.toUpperCase(Locale.ROOT) + " ?", value);
            case "is null":
            case "is not null":
                return column + " " + cp.toUpperCase(Locale.ROOT);
            case "in":
            case "not in":
                List<Object> values = new ArrayList<>();
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else if (value instanceof Object[]) {
                    values.addAll(Arrays.asList((Object[]) value));
                } else if (value != null && value.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                        values.add(java.lang.reflect.Array.get(value, i));
                    }
                } else {
                    values.add(value);
                }
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                params.addAll(values);
                return column + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")";
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private String bind(String sql, Object value) {
        params.add(value);
        return sql;
    }

    private String orderBy(String orderBy, List<Field> fields) {
        List<String> items = new ArrayList<>();
        for (String item : splitItems(orderBy)) {
            String[] parts = item.trim().split("\\s+");
            String direction = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : "";
            int index = -1;
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getAlias().equalsIgnoreCase(parts[0])) {
                    index = i;
                }
            }
            items.add((index >= 0 ? "c" + index : resolve(parts[0]).sql) + direction);
        }
        return items.isEmpty() ? "" : " ORDER BY " + String.join(", ", items);
    }

    private static List<String> splitItems(String text) {
        List<String> items = new ArrayList<>();
        for (String item : (text == null ? "" : text).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- types and values

    /** The Java type of the key that a basedata field holds. */
    public static Class<?> keyType(BasedataProp property) {
        String target = property.getBaseEntityId();
        return Metadata.exists(target) && Metadata.get(target).getPrimaryKey() instanceof TextProp ? String.class : Long.class;
    }

    static DataType typeOf(IDataEntityProperty property) {
        Class<?> javaType = property instanceof BasedataProp ? keyType((BasedataProp) property) : property.getPropertyType();
        if (javaType == Long.class) {
            return DataType.LongType;
        } else if (javaType == Integer.class) {
            return DataType.IntegerType;
        } else if (javaType == BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (javaType == Boolean.class) {
            return DataType.BooleanType;
        } else if (javaType == Date.class) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    static Object convert(Object value, DataType type) {
        if (value instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (type == DataType.LongType) {
            return Values.toLong(value);
        } else if (type == DataType.IntegerType) {
            return Values.toInt(value);
        } else if (type == DataType.BigDecimalType) {
            return Values.toDecimal(value);
        } else if (type == DataType.BooleanType) {
            return Values.toBool(value);
        } else if (type == DataType.DateType) {
            return Values.toDate(value);
        } else if (type == DataType.StringType) {
            return Values.toStr(value);
        }
        return value;
    }

    // ---------------------------------------------------------------- objects

    public static DynamicObject loadReference(BasedataProp property, Object pk) {
        String target = property.getBaseEntityId();
        if (!isEmptyKey(pk) && target.indexOf('.') > 0) {
            return loadEntryRow(target.substring(0, target.indexOf('.')), target.substring(target.indexOf('.') + 1), pk);
        }
        if (isEmptyKey(pk) || !Metadata.exists(target)) {
            return null;
        }
        return loadById(Metadata.get(target), pk);
    }

    /** A reference to an entry row ("entity.entry"): the row of its loaded head. */
    private static DynamicObject loadEntryRow(String entity, String entry, Object pk) {
        for (Object head : queryIds(entity, new QFilter(entry + ".id", "=", pk).toArray(), null, 1)) {
            for (DynamicObject row : loadById(Metadata.get(entity), head).getDynamicObjectCollection(entry)) {
                if (pk.equals(row.getPkValue())) {
                    return row;
                }
            }
        }
        return null;
    }

    public static DynamicObject loadById(MainEntityType type, Object pk) {
        List<Map<String, Object>> rows = readRows(type, type.getPrimaryKey().getAlias(), pk);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject object = new DynamicObject(type);
        fill(object, type, rows.get(0));
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    private static void fill(DynamicObject object, EntityType type, Map<String, Object> row) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entry = ((EntryProp) property).getItemType();
                DynamicObjectCollection collection = object.getDynamicObjectCollection(property.getName());
                for (Map<String, Object> entryRow : readRows(entry, type.getPrimaryKey().getAlias(), object.getPkValue())) {
                    fill(collection.addNew(), entry, entryRow);
                }
                collection.setStoredPks(pks(collection));
            } else if (row.containsKey(property.getAlias())) {
                object.set(property.getName(), convert(row.get(property.getAlias()), typeOf(property)));
            }
        }
    }

    /** The rows of an entity's table whose column equals the value, joined with its group tables. */
    private static List<Map<String, Object>> readRows(EntityType type, String column, Object value) {
        String pk = type.getPrimaryKey().getAlias();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias()).append(" t0");
        int n = 0;
        for (String group : groups(type)) {
            String alias = "g" + n++;
            sql.append(" LEFT JOIN ").append(type.getAlias()).append('_').append(group).append(' ').append(alias)
                    .append(" ON ").append(alias).append('.').append(pk).append(" = t0.").append(pk);
        }
        sql.append(" WHERE t0.").append(column).append(" = ?");
        if (Metadata.parentOf(type) != null && type.getProperty("seq") != null) {
            sql.append(" ORDER BY t0.fseq");
        }
        return Database.query(sql.toString(), value);
    }

    private static Set<String> groups(EntityType type) {
        Set<String> groups = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!property.getTableGroup().isEmpty()) {
                groups.add(property.getTableGroup());
            }
        }
        return groups;
    }

    public static void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        ensurePk(object);
        deleteRemovedRows(type, object);
        write(type, object, null);
    }

    /**
     * Deletes the entry rows (and their sub-rows) that a read object no longer holds; rows it never
     * read stay, as rows written meanwhile by someone else. An object that was never read replaces
     * all its entry rows.
     */
    private static void deleteRemovedRows(EntityType type, DynamicObject object) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entry = ((EntryProp) property).getItemType();
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                Set<Object> current = pks(rows);
                String entryPk = entry.getPrimaryKey().getAlias();
                for (Map<String, Object> row : Database.query("SELECT " + entryPk + " FROM " + entry.getAlias()
                        + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", object.getPkValue())) {
                    Object pk = row.get(entryPk);
                    if (rows.getStoredPks() == null || rows.getStoredPks().contains(pk) && !current.contains(pk)) {
                        delete(entry, pk);
                    }
                }
                for (DynamicObject row : rows) {
                    if (current.contains(row.getPkValue())) {
                        deleteRemovedRows(entry, row);
                    }
                }
            }
        }
    }

    private static Set<Object> pks(DynamicObjectCollection rows) {
        Set<Object> pks = new java.util.HashSet<>();
        for (DynamicObject row : rows) {
            if (!isEmptyKey(row.getPkValue())) {
                pks.add(row.getPkValue());
            }
        }
        return pks;
    }

    /** Deletes the row with that primary key, its entry rows and their sub-rows, in every table group. */
    public static void delete(EntityType type, Object pk) {
        deleteChildren(type, pk);
        String pkColumn = type.getPrimaryKey().getAlias();
        for (String group : groups(type)) {
            Database.update("DELETE FROM " + type.getAlias() + "_" + group + " WHERE " + pkColumn + " = ?", pk);
        }
        Database.update("DELETE FROM " + type.getAlias() + " WHERE " + pkColumn + " = ?", pk);
    }

    private static void ensurePk(DynamicObject object) {
        if (isEmptyKey(object.getPkValue())) {
            object.set("id", Database.newIds(1)[0]);
        }
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static void write(EntityType type, DynamicObject object, Object parentPk) {
        String pk = type.getPrimaryKey().getAlias();
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        java.util.function.Function<String, Map<String, Object>> keys = table -> {
            Map<String, Object> columns = new LinkedHashMap<>();
            columns.put(pk, object.getPkValue());
            if (parentPk != null) {
                columns.put(Metadata.parentOf(type).getPrimaryKey().getAlias(), parentPk);
            }
            return columns;
        };
        tables.put(type.getAlias(), keys.apply(type.getAlias()));
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey() || property instanceof EntryProp
                    || property.getAlias() == null || property.getAlias().trim().isEmpty()) {
                continue;
            }
            String table = property.getTableGroup().isEmpty() ? type.getAlias() : type.getAlias() + "_" + property.getTableGroup();
            Object value = object.get(property.getName() + (property instanceof BasedataProp ? "_id" : ""));
            // a drop-down with no value is stored as its column's default '', as an insert leaving it out
            tables.computeIfAbsent(table, keys).put(property.getAlias(), value == null && property instanceof ComboProp ? "" : value);
        }
        for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
            Map<String, Object> columns = table.getValue();
            Database.update("MERGE INTO " + table.getKey() + " (" + String.join(", ", columns.keySet()) + ") KEY(" + pk
                    + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")",
                    columns.values().toArray());
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entry = ((EntryProp) property).getItemType();
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    ensurePk(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    write(entry, row, object.getPkValue());
                }
                object.getDynamicObjectCollection(property.getName()).setStoredPks(pks(object.getDynamicObjectCollection(property.getName())));
            }
        }
    }

    private static void deleteChildren(EntityType type, Object pk) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entry = ((EntryProp) property).getItemType();
                String entryPk = entry.getPrimaryKey().getAlias();
                for (Map<String, Object> row : Database.query("SELECT " + entryPk + " FROM " + entry.getAlias()
                        + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", pk)) {
                    delete(entry, row.get(entryPk));
                }
            }
        }
    }

    /** A select item split into its expression and, when one is written ("x as a" or "x a"), its alias. */
    private static String[] splitAlias(String item) {
        Matcher matcher = ALIAS.matcher(item.trim());
        if (!matcher.matches()) {
            return new String[]{item.trim()};
        }
        return matcher.group(1) != null ? new String[]{matcher.group(1), matcher.group(2)}
                : new String[]{matcher.group(3), matcher.group(4)};
    }
}
