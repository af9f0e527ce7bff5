// Stand-in for the host platform's data reader. The stand-in's data objects load the base data they
// refer to when first read, so loading references ahead is not needed.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
