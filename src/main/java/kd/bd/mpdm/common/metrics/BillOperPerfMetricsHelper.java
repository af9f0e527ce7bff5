/*
 * Times bill operations: take start before the work and pass its value to record afterwards, which
 * logs the metric at info level with the elapsed wall-clock milliseconds.
 */
package kd.bd.mpdm.common.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据操作性能埋点
 */
public class BillOperPerfMetricsHelper {

    private static final Log logger = LogFactory.getLog(BillOperPerfMetricsHelper.class);

    public static long start() {
        return System.currentTimeMillis();
    }

    public static void record(String metricKey, String entityNumber, String operationKey, long startTime, int count,
                              boolean success) {
        logger.info("metric {}: {} {} count={} success={} cost={}ms", metricKey, entityNumber, operationKey, count, success,
                System.currentTimeMillis() - startTime);
    }
}
