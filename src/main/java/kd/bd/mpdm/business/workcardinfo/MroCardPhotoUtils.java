/*
 * Supplies the current time and the next version number for work card snapshots.
 */
package kd.bd.mpdm.business.workcardinfo;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 工卡快照工具类
 */
public class MroCardPhotoUtils {

    public static Date getCurrentDate() {
        return TimeServiceHelper.now();
    }

    /**
     * The next snapshot version of the card: one above the highest photoversion of its snapshots
     * in photoEntity, 1 for the first snapshot.
     */
    public static Object getPhotoVersion(Object cardPk, String photoEntity) {
        // Only the highest version is read, by sorting descending with a limit of one, and
        // try-with-resources closes the dataset. Example: versions 1, 2 and 4 give 5; a null
        // photoversion gives 1.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getPhotoVersion", photoEntity, "photoversion",
                new QFilter("cardid", "=", cardPk).toArray(), "photoversion desc", 1)) {
            Integer lastVersion = dataSet.hasNext() ? dataSet.next().getInteger("photoversion") : null;
            return lastVersion == null ? 1 : lastVersion + 1;
        }
    }
}
