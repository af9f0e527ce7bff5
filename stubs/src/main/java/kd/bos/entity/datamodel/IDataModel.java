// Stand-in for the host platform's form data model: the values of the bill a form shows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);
}
