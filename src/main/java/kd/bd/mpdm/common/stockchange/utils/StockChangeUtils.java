/*
 * Gives the field names of the component-list entity for a change: those of its head and those of
 * its stockentry rows, both read from entity metadata. The entity name used is the stock name
 * passed in.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 组件清单变更工具
 */
public class StockChangeUtils {

    /** The entity whose fields a component-list change works on: the component list itself. */
    public static String getEntityName(int billKind, int fieldKind, String stockName) {
        return stockName;
    }

    /** The head fields of the component-list entity. */
    public static Set<String> getAllStockFields(String entityName) {
        return fieldsOf(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The fields of the component-list rows (stockentry). */
    public static Set<String> getAllStockEentryFields(String entityName) {
        // The entity is expected to have an entry named stockentry, and its row type supplies the
        // fields.
        return fieldsOf(EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get("stockentry"));
    }

    /** The names of the type's properties other than its entries and id. */
    private static Set<String> fieldsOf(EntityType type) {
        // A LinkedHashSet keeps the metadata order and drops repeated names. Entry properties are
        // left out, so only fields of this one level are listed.
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                fields.add(property.getName());
            }
        }
        return fields;
    }
}
