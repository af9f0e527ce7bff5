// Stand-in for the host platform's Algo engine: the rows an ORM query selects (fields of an entity
// under filters), read when the DataSet is created.
package kd.bos.algo.input;

import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import standin.MemDataSet;
import standin.Orm;

public class OrmInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private transient MemDataSet result;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    private MemDataSet result() {
        if (result == null) {
            result = Orm.queryDataSet(entityName, selectFields, filters, null, -1);
        }
        return result;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        return result().rows().iterator();
    }

    @Override
    public void close() {
        result = null;
    }

    @Override
    public RowMeta getRowMeta() {
        return result().getRowMeta();
    }
}
