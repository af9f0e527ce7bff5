// Stand-in for the host platform's filter builder: turns a FilterCondition on an entity into a
// QFilter, its rows joined by AND ("in" and "not in" take every value, the others the first).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter filter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            boolean many = row.getCompareType().trim().toLowerCase().endsWith("in");
            Object value = many ? row.getValue() : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), value);
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
        qFilter = filter == null ? QFilter.of("1=1") : filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The stand-in's conditions name no current-user values, so the user service is not asked. */
    public void setUserService(UserService userService) {
    }

    /** The stand-in builds the same filter whatever the flag. */
    public void buildFilter(boolean flag) {
        buildFilter();
    }

    /**
     * The condition as one row expression for the stand-in's CalcExprParser: each row compares the
     * field's value ("entry.qty", "material.number") with its values, and all rows must hold.
     */
    public String[] buildFilterScript() {
        List<String> parts = new ArrayList<>();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            String cp = row.getCompareType().trim().toLowerCase(Locale.ROOT);
            List<String> values = new ArrayList<>();
            row.getValue().forEach(value -> values.add(value instanceof Number ? value.toString()
                    : "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'"));
            switch (cp) {
                case "in":
                case "not in":
                    List<String> equals = new ArrayList<>();
                    values.forEach(value -> equals.add(field + " == " + value));
                    String any = equals.isEmpty() ? "false" : String.join(" || ", equals);
                    parts.add("in".equals(cp) ? "(" + any + ")" : "!(" + any + ")");
                    break;
                case "is null":
                    parts.add("(" + field + " == null)");
                    break;
                case "is not null":
                    parts.add("(" + field + " != null)");
                    break;
                default:
                    String op = "=".equals(cp) ? "==" : "<>".equals(cp) ? "!=" : cp;
                    if (!Arrays.asList("==", "!=", ">", ">=", "<", "<=").contains(op)) {
                        throw new IllegalArgumentException("Unknown compare type " + cp);
                    }
                    parts.add("(" + field + " " + op + " " + values.get(0) + ")");
            }
        }
        return new String[]{parts.isEmpty() ? "true" : String.join(" && ", parts)};
    }
}
