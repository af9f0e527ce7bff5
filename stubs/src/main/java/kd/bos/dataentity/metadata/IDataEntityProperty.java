// Stand-in for the host platform's metadata API: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The column the property is stored in; blank for a property with no column of its own. */
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** Java type of the property's value. */
    Class<?> getPropertyType();

    /** Suffix of the split table that holds the column, blank when it lies in the entity's own table. */
    String getTableGroup();

    /** The property's value on the data object. */
    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
