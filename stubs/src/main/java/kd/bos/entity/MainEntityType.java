// Stand-in for the host platform's metadata API: a bill or basedata entity, built by the stand-in
// from its JSON metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {

    private String dbRouteKey;

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** This entity under its own name, then every entry and sub-entry, depth first. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    /** The fields of the head, the entries and the sub-entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entityType : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> field : entityType.getFields().entrySet()) {
                fields.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    /** A property of the head, or else of the first entry that has one of that name. */
    @Override
    public IDataEntityProperty findProperty(String propertyName) {
        for (EntityType entityType : getAllEntities().values()) {
            IDataEntityProperty property = entityType.getProperty(propertyName);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    private static void collectEntities(EntityType entityType, Map<String, EntityType> entities) {
        entities.put(entityType.getName(), entityType);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                collectEntities(((EntryProp) property).getItemType(), entities);
            }
        }
    }
}
