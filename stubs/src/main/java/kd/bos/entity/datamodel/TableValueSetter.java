// Stand-in for the host platform's batch of entry-row values: per field, one value per row, in row
// order; each addField call for a field appends its values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableValueSetter {

    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            values.put(field, new ArrayList<>());
        }
    }

    public void addField(String field, Object... fieldValues) {
        values.computeIfAbsent(field, f -> new ArrayList<>()).addAll(Arrays.asList(fieldValues));
    }

    /** Stand-in: the fields given values. */
    public Set<String> getFields() {
        return values.keySet();
    }

    /** Stand-in: the number of rows, the longest field's value count. */
    public int getCount() {
        int count = 0;
        for (List<Object> fieldValues : values.values()) {
            count = Math.max(count, fieldValues.size());
        }
        return count;
    }

    /** Stand-in: a field's value in a row, null when the field has none there. */
    public Object getValue(String field, int row) {
        List<Object> fieldValues = values.get(field);
        return row < fieldValues.size() ? fieldValues.get(row) : null;
    }
}
