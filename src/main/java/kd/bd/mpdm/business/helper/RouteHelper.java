package kd.bd.mpdm.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线帮助类
 */
public class RouteHelper {

    /** Whether any process route exists at all. */
    public static boolean isExistRoute() {
        try (DataSet routes = QueryServiceHelper.queryDataSet("RouteHelper.isExistRoute", "mpdm_processroute", "id", null, null, 1)) {
            return !routes.isEmpty();
        }
    }
}
