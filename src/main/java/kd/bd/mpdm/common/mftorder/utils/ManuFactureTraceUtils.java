/*
 * Builds the open parameters for tracing from one bill to another: one bill shown read-only, or a
 * filtered list of bills. Both open as a new tab in the main page. Callers hand the result to the
 * form framework to show it, and nothing is shared between calls.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 单据追踪：打开单据或单据列表的参数
 */
public class ManuFactureTraceUtils {

    /**
     * 以查看状态在新页签打开单据
     */
    public static BillShowParameter createBillShowParam(String entityNumber, Long pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 在新页签打开按条件过滤的单据列表
     */
    public static ListShowParameter createShowParam(String entityNumber, ArrayList<QFilter> filters) {
        ListShowParameter showParameter = new ListShowParameter();
        // The list goes through the generic list form, and the entity becomes its bill form id, so
        // one list form serves any entity. The filters are passed on as given.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(entityNumber);
        showParameter.setFilters(filters);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
