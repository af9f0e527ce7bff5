// Stand-in for the host platform's form data model over a DynamicObject (the bill the form shows).
// The stand-in raises no change events, so there is nothing for beginInit/endInit to hold back.
// Values are read and set by field name; an entry field on the row of its entry, a sub-entry field
// on the row under the current row of its entry.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }

    /** Appends one entry row per value row of the setter. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < valueSetter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (String field : valueSetter.getFields()) {
                row.set(field, valueSetter.getValue(field, i));
            }
        }
    }

    /** A head field's value (whatever the row), or the value of the field on that row of its entry. */
    @Override
    public Object getValue(String name, int rowIndex) {
        return rowOf(name, rowIndex).get(name);
    }

    /** Sets the field, the value converted to the field's type as the host's model does. */
    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = rowOf(name, rowIndex);
        Class<?> type = row.getDynamicObjectType().getProperty(name).getPropertyType();
        if (type == BigDecimal.class) {
            value = Values.toDecimal(value);
        } else if (type == Long.class) {
            value = Values.toLong(value);
        } else if (type == Integer.class) {
            value = Values.toInt(value);
        } else if (type == Boolean.class) {
            value = Values.toBool(value);
        } else if (type == String.class) {
            value = Values.toStr(value);
        }
        row.set(name, value);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    /** The rows of an entry; for a sub-entry, those under the current row of its entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp parent = parentEntry(entryKey);
        return parent == null ? dataEntity.getDynamicObjectCollection(entryKey)
                : getEntryEntity(parent.getName()).get(getEntryCurrentRowIndex(parent.getName()))
                        .getDynamicObjectCollection(entryKey);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    private DynamicObject rowOf(String name, int rowIndex) {
        if (dataEntity.getDynamicObjectType().getProperty(name) != null) {
            return dataEntity;
        }
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(name) != null) {
                return getEntryEntity(property.getName()).get(rowIndex);
            }
            for (IDataEntityProperty sub : property instanceof EntryProp ? ((EntryProp) property).getItemType().getProperties()
                    : new java.util.ArrayList<IDataEntityProperty>()) {
                if (sub instanceof EntryProp && ((EntryProp) sub).getItemType().getProperty(name) != null) {
                    return getEntryEntity(sub.getName()).get(rowIndex);
                }
            }
        }
        throw new IllegalArgumentException("No field " + name + " on " + dataEntity.getDynamicObjectType().getName());
    }

    private final Map<String, Integer> currentRows = new HashMap<>();

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), rowIndex);
    }

    /** The row last made current, 0 before any. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer rowIndex = currentRows.get(entryKey.toLowerCase(Locale.ROOT));
        return rowIndex == null ? 0 : rowIndex;
    }

    /** Appends empty rows to the entry (under the current row of its entry for a sub-entry). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] rowIndexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            rowIndexes[i] = rows.size() - 1;
        }
        return rowIndexes;
    }

    private EntryProp parentEntry(String subEntryKey) {
        if (dataEntity.getDynamicObjectType().getProperty(subEntryKey) != null) {
            return null;
        }
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(subEntryKey) instanceof EntryProp) {
                return (EntryProp) property;
            }
        }
        return null;
    }
}
