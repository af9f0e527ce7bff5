// Stand-in for the host platform's form data model over a DynamicObject (the bill the form shows).
// The stand-in raises no change events, so there is nothing for beginInit/endInit to hold back.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
}
