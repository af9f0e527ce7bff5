/*
 * Checks the form actions of SegResLookLogHelper against a FormView that records the forms it
 * shows and the tips it gives. One action opens the progress form that starts the
 * split-and-restructure job. The others open downstream bills or order logs, either as a single
 * bill or as a filtered list. Each test starts from Host.reset() and Host.loadExample(), with a
 * pom_mftorder view whose service app id is "pom".
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.link;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import standin.Database;
import standin.FormView;
import standin.Host;

class SegResLookLogHelperTest {

    private FormView view;

    @BeforeEach
    void seed() {
        Host.reset();
        Host.loadExample();
        view = new FormView("pom_mftorder", null);
        view.getFormShowParameter().setServiceAppId("pom");
    }

    /**
     * Adds one log detail row for the given log and order. The row id comes from Database.newIds,
     * so repeated calls with the same pair add distinct rows.
     */
    private static void logRow(long logId, long orderId) {
        Database.update("INSERT INTO t_pom_segres_log_detail (fentryid, fid, forderid) VALUES (?, ?, ?)",
                Database.newIds(1)[0], logId, orderId);
    }

    @Test
    void progressFormCarriesTheJobItStarts() {
        FormOperate op = new FormOperate();
        op.getOption().setVariableValue("segResBillIds", "1001,1002");
        CloseCallBack callBack = new CloseCallBack(null, "segres");

        SegResLookLogHelper.showSyncProcess(view, op, callBack);

        FormShowParameter shown = view.getShown().get(0);
        assertEquals("mpdm_segres_progress", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertSame(callBack, shown.getCloseCallBack());
        // The job arrives as a JSON string under jobFormInfo. Its params carry the bill ids from
        // the operation option and the app id taken from the view's show parameter.
        JSONObject job = JSON.parseObject((String) shown.getCustomParams().get("jobFormInfo")).getJSONObject("jobInfo");
        assertEquals("kd.bd.mpdm.business.splitandrestruct.task.SegResTaskScheduleExcutor", job.getString("taskClassname"));
        assertEquals("REALTIME", job.getString("jobType"));
        assertEquals("1001,1002", job.getJSONObject("params").getString("segResBillIds"));
        assertEquals("pom", job.getJSONObject("params").getString("appId"));
    }

    @Test
    void progressFormNeedsBills() {
        FormOperate op = new FormOperate();
        op.getOption().setVariableValue("segResBillIds", "");

        // An empty segResBillIds value gives a tip and opens no form, so the callback can be null
        // here.
        SegResLookLogHelper.showSyncProcess(view, op, null);

        assertEquals(Collections.singletonList("不存在可分割改制的数据。"), view.getTips());
        assertTrue(view.getShown().isEmpty());
    }

    @Test
    void downstreamBillsOpenAsBillOrList() {
        link("pom_mftorder", 2001L, "pom_segresbill", 1001L);
        // With a single linked target bill, that bill itself opens with its pk.
        SegResLookLogHelper.lookTargetDownBillAndShow(view, "pom_mftorder", new Long[] {2001L}, "pom_segresbill");
        BillShowParameter bill = (BillShowParameter) view.getShown().get(0);
        assertEquals("pom_segresbill", bill.getFormId());
        assertEquals(1001L, bill.getPkId());

        link("pom_mftorder", 2001L, "pom_segresbill", 1002L);
        link("pom_mftorder", 2001L, "pom_segresbill", 5001L);
        // With several linked bills, a list opens instead, and its first filter names the linked
        // ids.
        SegResLookLogHelper.lookTargetDownBillAndShow(view, "pom_mftorder", new Long[] {2001L}, "pom_segresbill");
        ListShowParameter list = (ListShowParameter) view.getShown().get(1);
        assertEquals("pom_segresbill", list.getBillFormId());
        assertTrue(list.getFilters().get(0).toString().contains("1002"), list.getFilters().toString());

        // Order 2002 has no links, so only a tip is given. The tips list holds just this one, so
        // the earlier calls gave none.
        SegResLookLogHelper.lookTargetDownBillAndShow(view, "pom_mftorder", new Long[] {2002L}, "pom_segresbill");
        assertEquals(Collections.singletonList("没有下游单据。"), view.getTips());
    }

    @Test
    void orderLogsOpenAsBillOrList() {
        logRow(5001L, 2001L);
        // Two detail rows of the same log count as one log, so a bill opens rather than a list.
        logRow(5001L, 2001L);
        SegResLookLogHelper.lookOrderSegResLogAndShow(view, new Long[] {2001L});
        assertEquals(5001L, ((BillShowParameter) view.getShown().get(0)).getPkId());

        logRow(5002L, 2001L);
        // A second distinct log id for the order switches the result to the pom_segres_log_order
        // list.
        SegResLookLogHelper.lookOrderSegResLogAndShow(view, new Long[] {2001L});
        assertEquals("pom_segres_log_order", ((ListShowParameter) view.getShown().get(1)).getBillFormId());

        SegResLookLogHelper.lookOrderSegResLogAndShow(view, new Long[] {2002L});
        assertEquals(Collections.singletonList("没有下游单据。"), view.getTips());
    }

    @Test
    void logPageOpensOnlyForANumber() {
        SegResLookLogHelper.showSegResLogPage(view, "5001", true);
        // "x1" is not a number and opens nothing, so only the first call adds to the shown forms.
        SegResLookLogHelper.showSegResLogPage(view, "x1", true);

        assertEquals(1, view.getShown().size());
        BillShowParameter page = (BillShowParameter) view.getShown().get(0);
        assertEquals(5001L, page.getPkId());
        // The page opens read-only, in VIEW status, with the right flag set.
        assertEquals(OperationStatus.VIEW, page.getStatus());
        assertTrue(page.isHasRight());
    }
}
