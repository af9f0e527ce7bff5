// Host stand-in internals: the cost accounting application's close service (fi.cal.CalCloseService),
// answered from the stand-in entity standin_calcloseperiod (owner, startdate of the current period,
// closedate of the last closed period). Host.reset() registers it in Dispatch.
package standin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public final class CalCloseService {

    private CalCloseService() {
    }

    public static void register() {
        Dispatch.register("fi", "cal", "CalCloseService", "getOwnerCloseDate", CalCloseService::getOwnerCloseDate);
    }

    /** args[0]: the owner ids. {"startDate": {owner: [date]}, "closeDate": {owner: [date]}}, owners with a date only. */
    public static Object getOwnerCloseDate(Object[] args) {
        Map<Long, Object[]> startDate = new HashMap<>();
        Map<Long, Object[]> closeDate = new HashMap<>();
        QFilter filter = new QFilter("owner", "in", (Collection<?>) args[0]);
        try (DataSet dataSet = Orm.queryDataSet("standin_calcloseperiod", "owner, startdate, closedate", filter.toArray(), null, -1)) {
            for (Row row : dataSet) {
                if (row.getDate("startdate") != null) {
                    startDate.put(row.getLong("owner"), new Object[]{row.getDate("startdate")});
                }
                if (row.getDate("closedate") != null) {
                    closeDate.put(row.getLong("owner"), new Object[]{row.getDate("closedate")});
                }
            }
        }
        Map<String, Map<Long, Object[]>> result = new HashMap<>();
        result.put("startDate", startDate);
        result.put("closeDate", closeDate);
        return result;
    }
}
