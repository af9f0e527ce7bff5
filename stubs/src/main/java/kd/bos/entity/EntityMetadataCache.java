// Stand-in for the host platform's metadata cache: entity metadata from the stand-in's JSON files.
package kd.bos.entity;

import standin.Metadata;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber);
    }
}
