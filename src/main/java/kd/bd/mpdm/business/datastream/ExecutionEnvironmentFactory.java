/*
 * Chooses the engine by row count: counts above the threshold get an AlgoX session named
 * MMC-ALGOX, and the rest get a local Algo environment.
 */
package kd.bd.mpdm.business.datastream;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ExecutionEnvironmentFactory {

    /**
     * Uses the row count recorded when the input was built.
     */
    public static ExecutionEnvironment getExecutionEnvironment(DataStreamInput dataStreamInput, String jobTitle) {
        int size = dataStreamInput.getSize();
        return getExecutionEnvironment(size, jobTitle);
    }

    public static ExecutionEnvironment getExecutionEnvironment(long size, String jobTitle) {
        return size > getUseAlgoXThreshold() ? new AlgoXExecutionEnvironment("MMC-ALGOX", jobTitle) : new AlgoExecutionEnvironment(jobTitle);
    }

    private static int getUseAlgoXThreshold() {
        // Default threshold, also used when the parameter is blank or not positive, or fails to
        // load or parse, since any exception is swallowed. With 10000, size 10000 stays on Algo
        // and 10001 moves to AlgoX.
        int useAlgoXThreshold = 10000;
        try {
            AppCustomParam appCustomParam = new AppCustomParam("064+L=UVGI9P", Collections.singleton("TreeQuery_UseAlgoXThreshold"));
            Map<String, String> resultMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
            String useAlgoXThresholdStr = resultMap.get("TreeQuery_UseAlgoXThreshold");
            if (StringUtils.isNotBlank(useAlgoXThresholdStr)) {
                useAlgoXThreshold = Integer.parseInt(useAlgoXThresholdStr);
                if (useAlgoXThreshold <= 0) {
                    useAlgoXThreshold = 10000;
                }
            }
        } catch (Exception e) {
            // 忽略异常，使用默认阈值
        }
        return useAlgoXThreshold;
    }
}
