/*
 * Event service plugin that reacts to entity events on pct_costobject. It parses the event's
 * business keys as cost object ids and queries their projectnumber and wbs references. It then
 * runs the financialclosure_s operation on the distinct non-zero project ids and WBS ids, projects
 * first. Failures from either run are gathered and raised together as one KDBizException.
 * Otherwise, and for any event it ignores, the event id is returned.
 */
package kd.bd.mpdm.business.state;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Decription 成本核算对象事件监听器
 */
public class ProjectWbsStateUpdateEventPlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(ProjectWbsStateUpdateEventPlugin.class);
    private static final String PCT_COSTOBJECT_ENTITY = "pct_costobject";
    private static final String PROJECT_ENTITY = "pmpd_project";
    private static final String WBS_ENTITY = "pmts_wbs";

    /**
     * 财务关闭操作编码
     */
    private static final String FINANCIAL_CLOSURE_OP = "financialclosure_s";

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Events that are not entity events, or that concern another entity, are acknowledged
        // unchanged by returning their id.
        if (!(evt instanceof EntityEvent)) {
            return evt.getEventId();
        }
        EntityEvent entityEvent = (EntityEvent) evt;
        String entityNumber = entityEvent.getEntityNumber();
        if (!PCT_COSTOBJECT_ENTITY.equals(entityNumber)) {
            return evt.getEventId();
        }
        List<String> businessKeys = entityEvent.getBusinesskeys();
        if (businessKeys == null || businessKeys.isEmpty()) {
            return evt.getEventId();
        }
        Set<Long> costObjectIds = new HashSet<>(businessKeys.size());
        for (String key : businessKeys) {
            // A non-numeric key throws NumberFormatException, which is not caught and escapes
            // handleEvent.
            costObjectIds.add(Long.parseLong(key));
        }
        // 查询成本核算对象，收集项目和WBS的id
        QFilter idFilter = new QFilter("id", "in", costObjectIds);
        // Sets remove duplicates. For example, three cost objects on one project produce a single
        // project id, so that project is closed once.
        Set<Long> projectIds = new HashSet<>(costObjectIds.size());
        Set<Long> wbsIds = new HashSet<>(costObjectIds.size());
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            this.getClass().getSimpleName(),
            PCT_COSTOBJECT_ENTITY,
            "projectnumber,wbs",
            new QFilter[]{idFilter},
            null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long projectId = row.getLong("projectnumber");
                // Zero ids are skipped, so cost objects without a project or WBS add nothing.
                if (projectId != 0L) {
                    projectIds.add(projectId);
                }
                long wbsId = row.getLong("wbs");
                if (wbsId != 0L) {
                    wbsIds.add(wbsId);
                }
            }
        }
        // 执行财务关闭操作
        List<String> errors = new ArrayList<>(2);
        if (!projectIds.isEmpty()) {
            executeFinancialClosureByIds(PROJECT_ENTITY, projectIds, errors);
        }
        if (!wbsIds.isEmpty()) {
            executeFinancialClosureByIds(WBS_ENTITY, wbsIds, errors);
        }
        // A closure that failed fails the event, so it is not counted as handled.
        if (!errors.isEmpty()) {
            // Messages are joined with semicolons. For example, two failures "a" and "b" give
            // "a;b". A null message appears as the text "null".
            throw new KDBizException(String.join(";", errors));
        }


        return evt.getEventId();
    }

    /**
     * 执行财务关闭操作
     *
     * @param entityNumber 实体编码（pmpd_project / pmts_wbs）
     * @param ids          数据ID集合
     * @param errors       收集失败信息
     */
    private void executeFinancialClosureByIds(String entityNumber, Set<Long> ids, List<String> errors) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // A failed result or an exception is logged and added to errors, which handleEvent raises
        // once both entities were tried.
        try {
            OperateOption option = OperateUtil.createOperateOption();
            OperationResult result = OperationServiceHelper.executeOperate(
                FINANCIAL_CLOSURE_OP,
                entityNumber,
                ids.toArray(new Long[0]),
                option);
            if (!result.isSuccess()) {
                // Throwing inside the try sends an unsuccessful result down the same catch path as
                // an operation exception.
                throw new KDBizException(OperateUtil.getErrMsg(result));
            }
            logger.info(String.format("ProjectWbsStateUpdateEventPlugin: executed %s on %s, ids=%s",
                FINANCIAL_CLOSURE_OP, entityNumber, ids));
        } catch (Exception e) {
            logger.error(String.format("ProjectWbsStateUpdateEventPlugin: failed to execute %s on %s, ids=%s",
                FINANCIAL_CLOSURE_OP, entityNumber, ids), e);
            errors.add(e.getMessage());
        }
    }
}
