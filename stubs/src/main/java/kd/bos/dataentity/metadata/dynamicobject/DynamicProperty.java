// Stand-in for the host platform's metadata API: base of every property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String tableGroup = "";
    private Class<?> propertyType = Object.class;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup == null ? "" : tableGroup;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value);
    }
}
