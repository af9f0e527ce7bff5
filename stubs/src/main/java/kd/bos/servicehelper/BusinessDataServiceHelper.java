// Stand-in for the host platform's business data service: loads whole DynamicObjects (head,
// entries, sub-entries; basedata fields load their reference when read) from the host database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Orm;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored here and every property of the entity is loaded, unlike the
     * platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : Orm.queryIds(entityName, filters, orderBy, -1)) {
            objects.add(Orm.loadById(Metadata.get(entityName), pk));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** The stand-in keeps no cache: the objects are read from the host database, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Orm.loadById(Metadata.get(entityName), pk);
    }

    /** The stand-in keeps no cache: the object is read from the host database. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /** The first object that passes the filters, or null; the stand-in keeps no cache. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    /** The first object that passes the filters, or null; the stand-in loads every property. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /** Whole objects of the type by primary key, in the order of the keys; missing keys are skipped. */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        MainEntityType entityType = Metadata.get(type.getName());
        for (Object pk : pks) {
            DynamicObject object = Orm.loadById(entityType, pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first whole object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, "id", filters);
    }

    /** The objects with those primary keys that exist, by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, Metadata.get(entityName)));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] loaded) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : loaded) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }
}
