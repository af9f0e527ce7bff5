// Stand-in for the host platform's data object: the values of a bill, basedata or entry row under
// its DynamicObjectType. Property names are matched without regard to case. A basedata property
// may hold the referenced primary key; it is loaded as a DynamicObject when first read. A dotted
// name ("org.id") reads through the referenced object; it is null when the reference is empty.
// A drop-down (combo) holding no value reads null.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import standin.Orm;
import standin.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                values.put(key(property.getName()),
                        new DynamicObjectCollection(((EntryProp) property).getItemType(), this));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || referenceOfKey(name) != null;
    }

    /** The value of a property; "x_id" gives the primary key that basedata field x refers to. */
    public Object get(String name) {
        IDataEntityProperty reference = referenceOfKey(name);
        int dot = name.indexOf('.');
        if (reference == null && type.getProperty(name) == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (reference != null) {
            Object value = values.get(key(reference.getName()));
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value != null ? value : Orm.keyType((BasedataProp) reference) == String.class ? "" : 0L;
        }
        IDataEntityProperty property = property(name);
        String key = key(property.getName());
        Object value = values.get(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Orm.loadReference((BasedataProp) property, value);
            if (value != null) {
                values.put(key, value);
            }
        }
        return value != null ? value : defaultValue(property);
    }

    public void set(String name, Object value) {
        IDataEntityProperty reference = referenceOfKey(name);
        values.put(key((reference != null ? reference : property(name)).getName()), value);
    }

    @Override
    public Object getPkValue() {
        return get(type.getPrimaryKey().getName());
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBool(get(name)));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private IDataEntityProperty referenceOfKey(String name) {
        if (type.getProperty(name) == null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            IDataEntityProperty property = type.getProperty(name.substring(0, name.length() - 3));
            return property instanceof BasedataProp ? property : null;
        }
        return null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        return property;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static Object defaultValue(IDataEntityProperty property) {
        Class<?> javaType = property.getPropertyType();
        if (property instanceof ComboProp) {
            return null;
        } else if (javaType == Long.class) {
            return 0L;
        } else if (javaType == Integer.class) {
            return 0;
        } else if (javaType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (javaType == Boolean.class) {
            return Boolean.FALSE;
        } else if (javaType == String.class) {
            return "";
        }
        return null;
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
