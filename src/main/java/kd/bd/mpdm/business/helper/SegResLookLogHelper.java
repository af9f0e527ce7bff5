/*
 * Opens forms from a form view for manufacturing order follow-up: the chosen type of downstream
 * bill, the segmentation/restructure log bills linked to orders, a single log bill, and a modal
 * progress form for a restructure job. The two lookup methods share one pattern: gather the
 * matching IDs, show a tip when none are found, open the bill itself when there is exactly one,
 * and otherwise open a list filtered with "id in". showSyncProcess builds its job description
 * through getSegResJobFormInfo, serializes it to JSON, and passes it to the progress form as a
 * custom parameter. All methods are static and keep no state.
 */
package kd.bd.mpdm.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.utils.DBUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;

public class SegResLookLogHelper {

    /**
     * 查看工单下游单据
     * @param view view
     * @param sEntityNumber 单据标识
     * @param billIds 单据ID列表
     * @param targetDownEntityName 下游单据实体标识
     */
    public static void lookTargetDownBillAndShow(IFormView view,String sEntityNumber,Long[] billIds,String targetDownEntityName) {
        // 根据单据和追踪关系来查询【下游单据】的列表
        Map<String, HashSet<Long>> downNodes = BFTrackerServiceHelper.findTargetBills(sEntityNumber, billIds);
        // IDs from the tracker result are kept only for the entity that matches
        // targetDownEntityName; equals is called on that argument, so it must not be null.
        List<Long> targetDownIds = new ArrayList<>(8);
        for (Map.Entry<String, HashSet<Long>> entry : downNodes.entrySet()) {
            String downEntityName = entry.getKey();
            HashSet<Long> downIdSet = entry.getValue();
            if (targetDownEntityName.equals(downEntityName)) {
                targetDownIds.addAll(downIdSet);
            }
        }
        //将目标打开单据显示出来，单条就显示单据，多条显示列表
        if (targetDownIds.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("没有下游单据。", "SegResLookLogHelper_0", "bd-mpdm-business", new Object[0]));
            return;
        }
        // One ID opens the bill form directly; two or more open a list of that entity restricted
        // to the collected IDs.
        if (targetDownIds.size() == 1) {
            BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(targetDownEntityName, targetDownIds.get(0));
            view.showForm(showParameter);
        } else {
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            qfilterList.add(new QFilter("id", "in", targetDownIds));
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(targetDownEntityName,qfilterList);
            view.showForm(showParameter);
        }
    }

    /**
     * 查看生产工单的分割改制记录单
     * @param view view
     * @param billIds 单据ID
     */
    public static void lookOrderSegResLogAndShow(IFormView view,Long[] billIds){
        // Keeps first-seen order; duplicates are filtered by a linear contains check as rows are
        // read.
        List<Long> segResBillIds = new ArrayList<>();
        SqlBuilder querySql = new SqlBuilder();
        // The query has no DISTINCT and returns one fid per matching detail row; a log linked by
        // several detail rows is collected once below.
        querySql.append("select fid from t_pom_segres_log_detail where ");
        querySql.appendIn("forderid",billIds);
        // Runs on the "scm" route, and try-with-resources closes the data set even if reading a
        // row throws.
        try (DataSet dataSet = DBUtils.queryDataSet("lookOrderSegResLogAndShow", new DBRoute("scm"), querySql)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                if (!segResBillIds.contains(next.getLong("fid"))) {
                    segResBillIds.add(next.getLong("fid"));
                }
            }
        }
        if (segResBillIds.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("没有下游单据。", "SegResLookLogHelper_0", "bd-mpdm-business", new Object[0]));
            return;
        }
        // Follows the same single-bill versus list rule as lookTargetDownBillAndShow, with the log
        // entity fixed to pom_segres_log_order.
        if (segResBillIds.size() == 1) {
            BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("pom_segres_log_order", segResBillIds.get(0));
            view.showForm(showParameter);
        } else {
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            qfilterList.add(new QFilter("id", "in", segResBillIds));
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("pom_segres_log_order",qfilterList);
            view.showForm(showParameter);
        }
    }

    /**
     * 分割改制进度查询弹框界面
     * @param view
     * @param closeCallBack
     *            关闭后的回调
     */
    public static void showSyncProcess(IFormView view, FormOperate op, CloseCallBack closeCallBack) {
        // The option must both contain segResBillIds and hold a non-empty value; otherwise only
        // the "no data" tip is shown.
        if(op.getOption().containsVariable("segResBillIds") && StringUtils.isNotEmpty(op.getOption().getVariableValue("segResBillIds"))) {
            String idStr = op.getOption().getVariableValue("segResBillIds");
            FormShowParameter showParameter = new FormShowParameter();
            //设置目标标识
            showParameter.setFormId("mpdm_segres_progress");
            //设置弹出页面打开方式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The ID string is passed through unparsed; it ends up in the job parameters built by
            // getSegResJobFormInfo.
            JobFormInfo jobFormInfo = getSegResJobFormInfo(view, idStr);
            String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
            showParameter.getCustomParams().put("jobFormInfo", jobInfoStr);
            // The caller's callback runs when the modal progress form closes.
            showParameter.setCloseCallBack(closeCallBack);
            view.showForm(showParameter);
        } else {
            view.showTipNotification(
                    ResManager.loadKDString("不存在可分割改制的数据。", "SegResLookLogHelper_1", "bd-mpdm-business", new Object[0]));
        }
    }

    /**
     * 查看分割改制日志信息
     * @param view view
     * @param id id
     * @param hasPermission 是否有权限查看
     */
    public static void showSegResLogPage(IFormView view,String id,boolean hasPermission){
        // Guards the Long.parseLong below; a non-numeric id returns silently without showing any
        // message.
        if (!StringUtils.isNumberString(id)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pom_segres_log_order");
        formShowParameter.setPkId(Long.parseLong(id));
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // When hasPermission is false the right flag is left at its default instead of being set
        // to false.
        if (hasPermission){
            formShowParameter.setHasRight(true);
        }
        view.showForm(formShowParameter);
    }

    /**
     * 返回分割改制进度
     * @param view view
     * @param idStr idStr
     */
    public static JobFormInfo getSegResJobFormInfo(IFormView view, String idStr) {
        JobFormInfo jobFormInfo = new JobFormInfo();
        // The caption gets a 14-digit suffix running from year to second, so jobs started at
        // different seconds get different titles.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String capstr = ResManager.loadKDString("分割改制进度", "SegResProgressFormEdit_2", "bd-mpdm-formplugin");
        String title = capstr + sdf.format(new Date());
        jobFormInfo.setCaption(title);
        jobFormInfo.setCanBackground(true);
        // The job can be moved to the background but cannot be stopped from the progress form.
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.bd.mpdm.formplugin.segresbench.SegResScheduleClickPlugin");
        // Root and parent page IDs link the job form back to the view that opened it.
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        // A realtime job run as the current user, with the same title as the caption.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(title);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bd.mpdm.business.splitandrestruct.task.SegResTaskScheduleExcutor");
        // Only two parameters are passed: the raw ID string and the view's service app ID.
        Map<String, Object> params = new HashMap<>(2);
        params.put("segResBillIds", idStr);
        params.put("appId",view.getFormShowParameter().getServiceAppId());
        jobInfo.setParams(params);
        jobFormInfo.setJobInfo(jobInfo);
        return jobFormInfo;
    }
}
