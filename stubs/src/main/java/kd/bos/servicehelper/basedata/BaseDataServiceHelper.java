// Stand-in for the host platform's base data service: the base data an organisation may use are
// the records it created (field createorg); an entity without createorg is shared by all.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import standin.Metadata;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (Metadata.get(entityName).getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return QFilter.of("1 = 1");
    }
}
