// Stand-in for the host platform's system parameter service: an app's custom parameters are the
// rows of the stand-in entity standin_appparam (appid, name, value) in the host database.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("name", "in", param.getSearchKeySet());
        try (DataSet dataSet = Orm.queryDataSet("standin_appparam", "name, value", filter.toArray(), null, -1)) {
            for (Row row : dataSet) {
                values.put(row.getString("name"), row.getString("value"));
            }
        }
        return values;
    }
}
