// Stand-in for the host platform's query service: selects over an entity's fields on the host
// database ("a, entry.b, ref.c as x"), one row per matching head, entry or sub-entry row; query
// gives each row as a DynamicObject whose properties are named as selected (a selected "id" is its
// primary key).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBy, top);
    }

    /** Whether any row of the entity passes the filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.queryIds(entityName, filters, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DataSet dataSet = Orm.queryDataSet(entityName, selectFields, filters, null, -1);
        DynamicObjectType type = new DynamicObjectType(entityName);
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field field : fields) {
            DynamicProperty property = new DynamicProperty();
            property.setName(field.getAlias());
            DataType dataType = field.getDataType();
            property.setPropertyType(dataType == DataType.LongType ? Long.class : dataType == DataType.IntegerType ? Integer.class
                    : dataType == DataType.BigDecimalType ? BigDecimal.class : dataType == DataType.BooleanType ? Boolean.class
                    : dataType == DataType.DateType ? Date.class : String.class);
            if ("id".equalsIgnoreCase(field.getAlias())) {
                type.setPrimaryKey(property);
            } else {
                type.addProperty(property);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject object = rows.addNew();
            for (int i = 0; i < fields.length; i++) {
                object.set(fields[i].getAlias(), row.get(i));
            }
        }
        return rows;
    }
}
