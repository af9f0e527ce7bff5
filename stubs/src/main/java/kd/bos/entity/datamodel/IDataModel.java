// Stand-in for the host platform's form data model: the rows of an entry of the bill on the form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryName);
}
