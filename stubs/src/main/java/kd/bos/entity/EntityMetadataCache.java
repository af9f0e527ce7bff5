// Stand-in for the host platform's metadata cache: entity metadata from the stand-in's JSON files.
package kd.bos.entity;

import standin.Metadata;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber);
    }

    private static final java.util.Map<String, Long> TABLE_IDS = new java.util.concurrent.ConcurrentHashMap<>();

    /** A table of an entity (the head, or an entry by name) and the id the host links it under. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String entryName) {
        Long id = TABLE_IDS.computeIfAbsent(entityNumber + "." + entryName, key -> TABLE_IDS.size() + 1L);
        return new kd.bos.entity.botp.runtime.TableDefine(id);
    }
}
