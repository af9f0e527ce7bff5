// Stand-in for the host platform's filter builder: turns a FilterCondition on an entity into a
// QFilter, its rows joined by AND ("in" and "not in" take every value, the others the first).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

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
}
