/*
 * Answers one yes/no query on mpdm_processroute; the null filter applies no condition.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线帮助类
 */
public class RouteHelper {

    /** Whether any process route exists at all. */
    public static boolean isExistRoute() {
        return QueryServiceHelper.exists("mpdm_processroute", null);
    }
}
