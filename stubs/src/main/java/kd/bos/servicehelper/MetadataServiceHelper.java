// Stand-in for the host platform's metadata service: entity metadata from the stand-in's JSON files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Metadata;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber);
    }
}
