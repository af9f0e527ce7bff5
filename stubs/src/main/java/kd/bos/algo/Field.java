// Stand-in for the host platform's Algo engine: one field of a RowMeta.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.alias = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Field copy() {
        Field copy = new Field(name, dataType);
        copy.alias = alias;
        return copy;
    }

    @Override
    public String toString() {
        return alias;
    }
}
