// Stand-in for the host platform's metadata API: the collection property that holds an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty implements ICollectionProperty {

    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        this.itemType = itemType;
        setName(itemType.getName());
        setAlias("");
        setPropertyType(DynamicObjectCollection.class);
    }

    public EntryType getItemType() {
        return itemType;
    }
}
