// Stand-in for the host platform's Algo engine: the field layout of a DataSet. Field names are
// matched by alias, without regard to case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getAlias).toArray(String[]::new);
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + Arrays.toString(fields));
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
