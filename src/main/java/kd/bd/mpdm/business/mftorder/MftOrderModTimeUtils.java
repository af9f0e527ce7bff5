/*
 * Validates batch edits of dates on production-order entries and prepares the data those edits
 * need. Selected rows become ModTimeRowInfo objects: makeListRowInfos builds them from a list
 * selection and makeFormRowInfos from form row indexes. selectsToBillAndSelectRowMapList then
 * groups them by bill into FormMapInfo objects. handleMatchModTimeRows adds the by-product entries
 * of each selected main product and returns a map holding "modTimeHandleRows" and
 * "modTimeFilterRows". Each check method reads "modTimeHandleRows" from that map, or takes it as
 * an argument, and puts its own failure set back under a fixed key. checkCloseTimeEntryErrorInfo
 * later joins the messages for one row, while the remaining helpers open the date dialog, read its
 * result and gather downstream book dates.
 */
package kd.bd.mpdm.business.mftorder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.entity.FormMapInfo;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 *
 * 批量修改各种时间工具类</p>
 **/
@SuppressWarnings("all")

public class MftOrderModTimeUtils {
    /**
     * Shared by every static method here. Only the JSON parsing failure path writes to it.
     */
    private static Log logger = LogFactory.getLog(MftOrderModTimeUtils.class);

    /**
     * Builds the shared result map from FormMapInfo groups. The list must not be null, because its
     * size is read first. Each selected entry id is matched to an entry of its bill. A
     * main-product ("C") entry adds itself and every entry whose pid equals its id. Any other
     * entry adds itself and is also put in the filter set unless a selected "C" entry in the same
     * bill is its parent. Example: selecting 101 (C) and 102 (pid 101) adds 101 and 102 from the
     * first id, and 102 again from the second without filtering.
     */
    public static Map<String, Set<ModTimeRowInfo>> handleMatchModTimeRows(List<FormMapInfo> billAndSelectRowMapList) {
        Map<String, Set<ModTimeRowInfo>> modTimeRowsMap = new HashMap<>(16);

        Set<ModTimeRowInfo> modTimeHandleRows = new HashSet<>(16);
        Set<ModTimeRowInfo> modTimeFilterRows = new HashSet<>(16);
        if (billAndSelectRowMapList.size() > 0) {
            for (FormMapInfo formMapInfo : billAndSelectRowMapList
            ) {
                DynamicObject mftOrderBill = formMapInfo.getBills();
                Long[] selectRows = formMapInfo.getSelectRowIds();
                if (null == mftOrderBill) {
                    continue;
                }
                //分录的关联关系及处理
                DynamicObject transactiontype = mftOrderBill.getDynamicObject("transactiontype");
                // Stays false when the bill has no transaction type. checkTimeCompareFillTime only
                // skips its transmit-after-startwork check when this flag is true.
                boolean transmitbeginwork = false;
                if (null != transactiontype) {
                    transmitbeginwork = transactiontype.getBoolean("transmitbeginwork");
                }

                //分录类型 C为主产品
                DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                // Bills without entries or without selected ids add nothing. Note that selectRows
                // itself is dereferenced here, so getSelectRowIds must return an array.
                if (mftOrderEntrys == null || selectRows.length < 1) {
                    continue;
                }
                for (Long selectRowId : selectRows
                ) {
                    //用列表pkid 也就是分录id进行匹配。
                    List<DynamicObject> filteredItems = mftOrderEntrys.stream()
                            .filter(item -> Long.compare(selectRowId, item.getLong("id")) == 0)
                            .collect(Collectors.toList());
                    DynamicObject orderEntry = null;
                    // The selected id is compared numerically with each entry's "id". Ids that
                    // match no entry of this bill are dropped silently.
                    if (filteredItems == null || filteredItems.size() <= 0) {
                        continue;
                    }
                    // If several entries share the id, only the first in collection order is used.
                    orderEntry = filteredItems.get(0);

                    ModTimeRowInfo modTimeRowInfo = new ModTimeRowInfo();
                    modTimeRowInfo.setEntryId(orderEntry.getString("id"));
                    modTimeRowInfo.setBillNo(mftOrderBill.getString("billNo"));
                    modTimeRowInfo.setPkValue(mftOrderBill.getPkValue().toString());
                    modTimeRowInfo.setTransmitbeginwork(transmitbeginwork);

                    String producttype = orderEntry.getString("producttype");
                    // Covers every producttype other than "C", including null, through
                    // StringUtils.equals.
                    if (!StringUtils.equals("C", producttype)) {
                        //表示副产品，这里过滤一下，如果对应的主产品没有选上，则过滤；
                        ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                        // The by-product row is queued for the edit before the parent check runs.
                        // A row that fails the check therefore appears in both the handle set and
                        // the filter set, and consumers must treat the filter set as the
                        // overriding verdict.
                        modTimeHandleRows.add(temp);

                        // pid holds the id of the parent main-product entry. The loop below
                        // compares it with the pk string of each selected "C" entry in the same
                        // bill.
                        String entryPID = orderEntry.getString("pid");
                        boolean matchFlag = false;
                        //此次选择中遍历
                        for (Long otherSelectRowId : selectRows
                        ) {
                            // Each selected id is resolved again against the same entry
                            // collection. The cost is therefore selected ids squared times entries
                            // for every by-product selection.
                            List<DynamicObject> orderfilter = mftOrderEntrys.stream()
                                    .filter(item -> Long.compare(otherSelectRowId, item.getLong("id")) == 0)
                                    .collect(Collectors.toList());
                            DynamicObject orderEntryTemp = null;
                            if (orderfilter == null || orderfilter.size() <= 0) {
                                continue;
                            }
                            orderEntryTemp = orderfilter.get(0);
                            String tempProductType = orderEntryTemp.getString("producttype");
                            String tempId = orderEntryTemp.getPkValue().toString();
                            //同一个单据,1.找到主产品并且2.主产品的分录id等于当前副产品的pid
                            if (StringUtils.equals("C", tempProductType)
                                    && StringUtils.equals(entryPID, tempId)) {
                                matchFlag = true;
                                break;
                            }
                        }
                        //操作行不是主产品。同时未匹配到主产品
                        if (!matchFlag) {
                            //不是主产品 又选择在修改列表中。那么过滤。
                            temp.setErrorInfo(ResManager.loadKDString("产品类型不为主产品。", "MftOrderModTimeUtils_0", "bd-mpdm-business", new Object[0]));
                            // The same temp object now carries the error text, so the copy in
                            // modTimeHandleRows holds that text too, because it is one instance.
                            modTimeFilterRows.add(temp);
                        }
                    } else {
                        //主产品分录
                        modTimeHandleRows.add(modTimeRowInfo);

                        // The pk string is compared against each entry's pid string. That string
                        // form must match pid.toString() for by-products to be linked.
                        String entryId = orderEntry.getPkValue().toString();
                        //找出当前主产品所对应的副产品
                        for (DynamicObject mftOrderEntryTemp : mftOrderEntrys
                        ) {
                            String tempProductType = mftOrderEntryTemp.getString("producttype");
                            String tempId = mftOrderEntryTemp.get("pid").toString();
                            if (!StringUtils.equals("C", tempProductType)
                                    && StringUtils.equals(entryId, tempId)) {
                                //副产品分录那么也纳入到日期同一修改中
                                ModTimeRowInfo modTimeRowInfoTemp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                                // seq is shifted down by one to form a zero-based row index. This
                                // is the same conversion selectsToBillAndSelectRowMapList applies.
                                // The main-product row itself keeps whatever seq the default
                                // ModTimeRowInfo holds.
                                modTimeRowInfoTemp.setSeq(mftOrderEntryTemp.getInt("seq") - 1);
                                modTimeRowInfoTemp.setEntryId(mftOrderEntryTemp.getPkValue().toString());

                                modTimeHandleRows.add(modTimeRowInfoTemp);
                            }
                        }
                    }
                }
            }
        }
        // These two keys are the contract with the check methods. The status and book-date checks
        // read "modTimeHandleRows" back from this map.
        modTimeRowsMap.put("modTimeHandleRows", modTimeHandleRows);
        modTimeRowsMap.put("modTimeFilterRows", modTimeFilterRows);
        return modTimeRowsMap;
    }

    /**
     * @description 通用检查
     * @param modTimeHandleRows :  [当前需要维护日期的修改的行信息]
     * @param mftOrderBillList : [生产工单 多个]
     * @param fillTime : [填入时间]
     * @param comrapeFilesName : [比较的字段名，有可能是单据头上的，也有可能是分录上的 ]
     * @param compareType : [填入时间与基准时间的比较类型（before，after）]
     * @param errorInfo : [处理失败提示语]
     * @param compareFlag : [时间比较字段的来源, bill 单据头；其他值则取分录；]
     * @param checkType : [用于检查类型]
     * @return :  [java.util.Set<kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo>
     * @desc: 校验填入时间与比较字段时间比较的逻辑，不符合时记录错误行。
     **/
    private static Set<ModTimeRowInfo> checkTimeCompareFillTime(Set<ModTimeRowInfo> modTimeHandleRows,
                                                                List<DynamicObject> mftOrderBillList, Date fillTime, String comrapeFilesName, String compareType, String errorInfo,
                                                                String compareFlag, String checkType) {

        // A fresh set per call, so the caller gets an empty set, never null, when any required
        // argument is missing or nothing fails.
        Set<ModTimeRowInfo> resultRows = new HashSet<>(16);

        Date date = null;

        // errorInfo, compareFlag and checkType may be null. A null compareFlag falls into the
        // entry branch, and a null checkType disables the transmit-begin-work skip.
        if (null == mftOrderBillList || null == comrapeFilesName
                || null == compareType || null == modTimeHandleRows
                || null == fillTime || mftOrderBillList.size() <= 0
        ) {
            return resultRows;
        }
        for (ModTimeRowInfo modTimeHandleRow : modTimeHandleRows
        ) {
            //下达即开工的行不校验下达时间晚于开工时间
            if (modTimeHandleRow == null || ("transmitAfterStartworkTime".equals(checkType)
                    && modTimeHandleRow.isTransmitbeginwork())) {
                // Rows that are null are ignored. The transmit-begin-work skip applies only when
                // checkType is exactly "transmitAfterStartworkTime".
                continue;
            }
            for (DynamicObject mftOrderBill : mftOrderBillList
            ) {
                if (null == mftOrderBill) {
                    continue;
                }
                // "bill" reads the compared date from the bill header. Any other value reads it
                // from the entry whose id matches the row. Every caller in this class passes
                // "row".
                if (StringUtils.equals("bill", compareFlag)) {
                    if (!StringUtils.equals(modTimeHandleRow.getPkValue(), mftOrderBill.getPkValue().toString())) {
                        continue;
                    }
                    // date is declared outside the loops but is reassigned before each comparison,
                    // so no value leaks between bills.
                    date = mftOrderBill.getDate(comrapeFilesName);
                    if (date == null) {
                        continue;
                    }
                    // "before" fails when fillTime is strictly earlier. An equal instant passes.
                    // Example: a close time of 09:00 against a transmit time of 10:00 on the same
                    // day fails, and 10:00 against 10:00 passes.
                    if (StringUtils.equals("before", compareType) && fillTime.before(date)) {
                        //填入时间早于比较时间。
                        ModTimeRowInfo temp = new ModTimeRowInfo(modTimeHandleRow.getPkValue(),
                                modTimeHandleRow.getEntryId(), modTimeHandleRow.getSeq(), modTimeHandleRow.getBillNo(), modTimeHandleRow.getErrorInfo(), modTimeHandleRow.isTransmitbeginwork());
                        temp.setErrorInfo(errorInfo);
                        resultRows.add(temp);
                        // One failure per row is enough. The break leaves the bill loop, so a row
                        // is never reported twice by one call.
                        break;
                    }
                    if (StringUtils.equals("after", compareType) && fillTime.after(date)) {
                        //填入时间晚于比较时间。
                        ModTimeRowInfo temp = new ModTimeRowInfo(modTimeHandleRow.getPkValue(),
                                modTimeHandleRow.getEntryId(), modTimeHandleRow.getSeq(), modTimeHandleRow.getBillNo(), modTimeHandleRow.getErrorInfo(), modTimeHandleRow.isTransmitbeginwork());
                        temp.setErrorInfo(errorInfo);
                        resultRows.add(temp);
                        break;
                    }
                } else {
                    if (!StringUtils.equals(modTimeHandleRow.getPkValue(), mftOrderBill.getPkValue().toString())) {
                        continue;
                    }
                    DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                    if (mftOrderEntrys == null || mftOrderEntrys.size() <= 0) {
                        continue;
                    }
                    // The entry is found by entry id rather than by seq, so reordered entries
                    // still match their own row.
                    DynamicObject mftOrderEntry = getOrderEntryData(modTimeHandleRow, mftOrderEntrys);

                    if (mftOrderEntry == null) {
                        continue;
                    }

                    // A missing date on the entry is not an error. The row simply passes this
                    // check.
                    date = mftOrderEntry.getDate(comrapeFilesName);

                    if (date == null) {
                        continue;
                    }
                    if (StringUtils.equals("before", compareType) && fillTime.before(date)) {
                        //填入时间早于比较时间。
                        ModTimeRowInfo temp = new ModTimeRowInfo(modTimeHandleRow.getPkValue(),
                                modTimeHandleRow.getEntryId(), modTimeHandleRow.getSeq(), modTimeHandleRow.getBillNo(), modTimeHandleRow.getErrorInfo(), modTimeHandleRow.isTransmitbeginwork());
                        temp.setErrorInfo(errorInfo);
                        resultRows.add(temp);
                        break;
                    }
                    if (StringUtils.equals("after", compareType) && fillTime.after(date)) {
                        //填入时间晚于比较时间。
                        ModTimeRowInfo temp = new ModTimeRowInfo(modTimeHandleRow.getPkValue(),
                                modTimeHandleRow.getEntryId(), modTimeHandleRow.getSeq(), modTimeHandleRow.getBillNo(), modTimeHandleRow.getErrorInfo(), modTimeHandleRow.isTransmitbeginwork());
                        temp.setErrorInfo(errorInfo);
                        resultRows.add(temp);
                        break;
                    }

                }
            }
        }
        return resultRows;
    }

    /**
     * @param transmitTime : [下达时间]
     * @param modTimeHandleRows : [当前需要维护日期的修改的行信息]
     * @param filters : [查询单据 条件]
     * @param pushEntityName : [下游单据标识]
     * @param sqlSelectProperties : [下游单据查询字段]
     * @param pushEntryBillNoName : [单据下总体分录 的单号字段]
     * @param pushEntryName : [单据分录标识]
     * @param pushEntrySrcEntryIdName : [单据明细分录上 所携带的 生产工单的分录id]
     * @param dateName : [单据上的日期]
     * @param billTypeName : [单据名字，用于错误提示]
     * @return : java.util.Set<kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo>
     * @description : 下达时间需比对下游对应单据的业务日期，如果下达时间晚于下游的业务日期，则错误。
     **/
    private static Set<ModTimeRowInfo> checkTransmitTimeAfterPushBillDateRows(Date transmitTime, Set<ModTimeRowInfo> modTimeHandleRows, QFilter filters,
                                                                              String pushEntityName, String sqlSelectProperties, String pushEntryBillNoName, String pushEntryName,
                                                                              String pushEntrySrcEntryIdName, String dateName, String billTypeName) {

        Set<ModTimeRowInfo> transmitAfterPushBillDateRows = new HashSet<>(16);

        // All candidate downstream bills are loaded once with the caller's filter and only the
        // listed properties. The per-row matching below is done in memory.
        DynamicObject[] bills = BusinessDataServiceHelper.load(pushEntityName,
                sqlSelectProperties,
                new QFilter[]{filters});

        for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows
        ) {

            String modTimeRowBillNo = modTimeRowInfo.getBillNo();
            String modTimeRowEntryId = modTimeRowInfo.getEntryId();

            // Rows without a bill number or entry id cannot be matched to downstream entries and
            // are skipped. Rows built by makeFormRowInfos or makeListRowInfos carry no bill number
            // and are therefore always skipped here.
            if (StringUtils.isBlank(modTimeRowBillNo) || StringUtils.isBlank(modTimeRowEntryId)) {
                continue;
            }

            // A downstream bill counts only if one of its entries carries both the same order bill
            // number and the same order entry id.
            for (DynamicObject bill : bills
            ) {
                Date date = bill.getDate(dateName);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(pushEntryName);

                for (DynamicObject entry : entrys
                ) {

                    String mftOrderEntryId = "";
                    //这里结构不一样
                    if (StringUtils.equals("sfc_processreportbill", pushEntityName)) {
                        // In this bill type the source entry field is a reference object, so its
                        // pk gives the id. For every other pushEntityName, including
                        // "om_processreport", the field is read as a plain string.
                        mftOrderEntryId = entry.getDynamicObject(pushEntrySrcEntryIdName).getPkValue().toString();
                    } else {
                        mftOrderEntryId = entry.getString(pushEntrySrcEntryIdName);

                    }

                    // pushEntryBillNoName names a field on the downstream entry that carries the
                    // order's bill number.
                    String billNo = entry.getString(pushEntryBillNoName);

                    if (!StringUtils.equals(modTimeRowBillNo, billNo)) {
                        continue;
                    }
                    if (!StringUtils.equals(modTimeRowEntryId, mftOrderEntryId)) {
                        continue;
                    }

                    // A null transmitTime or an undated downstream bill means nothing is compared
                    // for that entry.
                    if (null == transmitTime || null == date) {
                        continue;
                    }

                    //只比对天。
                    date.setHours(0);
                    // Hours, minutes and seconds are cleared on both Dates, so only the calendar
                    // day is compared. transmitTime is the caller's own object, so the truncation
                    // persists for later rows and later calls that reuse it.
                    date.setMinutes(0);
                    date.setSeconds(0);

                    transmitTime.setHours(0);
                    transmitTime.setMinutes(0);
                    transmitTime.setSeconds(0);
                    // Integer division then multiplication drops the milliseconds that setSeconds
                    // leaves. For example, 14:35:12.678 becomes 00:00:00.000 of the same day.
                    date.setTime(date.getTime() / 1000 * 1000);
                    transmitTime.setTime(transmitTime.getTime() / 1000 * 1000);

                    // A downstream bill on the same day passes. Only a strictly later transmit day
                    // fails, and the message names the bill type and the bill's billno.
                    if (transmitTime.after(date)) {
                        String errorInfo = String.format(ResManager.loadKDString("下达日期不允许晚于其下游单据：%1$s（%2$s）的业务日期。", "MftOrderModTimeUtils_28", "bd-mpdm-business", new Object[0]), billTypeName, bill.getString("billno"));
                        ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                        temp.setErrorInfo(errorInfo);
                        transmitAfterPushBillDateRows.add(temp);
                    }

                    // The first matching entry of a bill decides that bill. Remaining entries are
                    // not examined, but the other downstream bills still are.
                    break;
                }
            }
        }

        return transmitAfterPushBillDateRows;
    }


    /**
     * Runs three entry-level checks against the close time: not before the transmit, start-work or
     * end-work time. Each result set goes into the given map under its own key and replaces any
     * earlier set stored there. A row can appear in several of the sets.
     */
    public static Map<String, Set<ModTimeRowInfo>> checkCloseTime(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, Set<ModTimeRowInfo> modTimeHandleRows,
                                                                  List<DynamicObject> mftOrderBillList, Date closeTime) {
        //关闭时间 不早于下达时间
        Set<ModTimeRowInfo> closeTimeBeforeTransmitTimeRows = checkTimeCompareFillTime(modTimeHandleRows,
                mftOrderBillList, closeTime, "transmittime", "before", ResManager.loadKDString("关闭时间不允许早于下达时间。", "MftOrderModTimeUtils_2", "bd-mpdm-business", new Object[0]), "row", "closeTimeBeforeTransmitTime");
        modTimeRowsMap.put("closeTimeBeforeTransmitTimeRows", closeTimeBeforeTransmitTimeRows);

        //关闭时间不能早于 开工时间。
        Set<ModTimeRowInfo> closeTimeBeforeStartworktimeRows = checkTimeCompareFillTime(modTimeHandleRows,
                mftOrderBillList, closeTime, "startworktime", "before", ResManager.loadKDString("关闭时间不允许早于开工时间。", "MftOrderModTimeUtils_3", "bd-mpdm-business", new Object[0]), "row", "closeTimeBeforeStartworktime");
        modTimeRowsMap.put("closeTimeBeforeStartworktimeRows", closeTimeBeforeStartworktimeRows);

        //关闭时间不能早于 完工时间
        Set<ModTimeRowInfo> closeTimeBeforeEndworktimeRows = checkTimeCompareFillTime(modTimeHandleRows,
                mftOrderBillList, closeTime, "endworktime", "before", ResManager.loadKDString("关闭时间不允许早于完工时间。", "MftOrderModTimeUtils_4", "bd-mpdm-business", new Object[0]), "row", "closeTimeBeforeEndworktime");
        modTimeRowsMap.put("closeTimeBeforeEndworktimeRows", closeTimeBeforeEndworktimeRows);

        return modTimeRowsMap;

    }

    /**
     * Checks the transmit time against the entry start-work and end-work times. It then checks
     * each downstream bill type for the order type given by entityId. For an entityId other than
     * the three handled, only the two entry checks run.
     */
    public static Map<String, Set<ModTimeRowInfo>> checkTransmitTime(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, Set<ModTimeRowInfo> modTimeHandleRows,
                                                                     List<DynamicObject> mftOrderBillList, Date transmitTime, String entityId) {
        //目前填入的下达业务日期。不能晚于开工日期
        Set<ModTimeRowInfo> transmitAfterStartworkTimeRows = checkTimeCompareFillTime(modTimeHandleRows,
                mftOrderBillList, transmitTime, "startworktime", "after", ResManager.loadKDString("下达时间不允许晚于开工时间。", "MftOrderModTimeUtils_5", "bd-mpdm-business", new Object[0]), "row", "transmitAfterStartworkTime");
        modTimeRowsMap.put("transmitAfterStartworkTimeRows", transmitAfterStartworkTimeRows);

        //目前填入的下达业务日期。不能晚于完工日期
        Set<ModTimeRowInfo> transmitAfterEndworktimeRows = checkTimeCompareFillTime(modTimeHandleRows,
                mftOrderBillList, transmitTime, "endworktime", "after", ResManager.loadKDString("下达时间不允许晚于完工时间。", "MftOrderModTimeUtils_6", "bd-mpdm-business", new Object[0]), "row", "transmitAfterEndworktime");
        modTimeRowsMap.put("transmitAfterEndworktimeRows", transmitAfterEndworktimeRows);

        // Entry ids are collected once for all downstream filters. Long.valueOf requires every
        // non-blank entry id to be a numeric string.
        List<Long> entryIds = new ArrayList<>(10);
        // The string list serves the order-report filter, whose sumentry.mftentryid is matched
        // against string values. The other filters use the Long list.
        List<String> entryIdsStr = new ArrayList<>(10);
        for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows
        ) {
            if (StringUtils.isNotBlank(modTimeRowInfo.getEntryId())) {
                entryIds.add(Long.valueOf(modTimeRowInfo.getEntryId()));
                entryIdsStr.add(modTimeRowInfo.getEntryId());
            }
        }

        //下达时间不允许晚于下游领料单的业务日期。
        //这里需要校验各种下游单据。
        //生产领料单
        //生产补料单
        //生产退料单
        //生产入库单
        // 完工退库单
        if ("pom_mftorder".equals(entityId)) {

            //生产领料单
            Set<ModTimeRowInfo> transmitAfterPushProorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftproorder"), "im_mdc_mftproorder"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("生产领料单", "MftOrderModTimeUtils_7", "bd-mpdm-business", new Object[0]));
            // Each downstream check narrows its query by entry ids and, for inventory bills, by
            // billtype.billformid equal to the same form id. Production orders check seven bill
            // types.
            modTimeRowsMap.put("transmitAfterPushProorderBillDateRows", transmitAfterPushProorderBillDateRows);

            //生产退料单
            Set<ModTimeRowInfo> transmitAfterPushReturnorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftreturnorder"), "im_mdc_mftreturnorder"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("生产退料单", "MftOrderModTimeUtils_8", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushReturnorderBillDateRows", transmitAfterPushReturnorderBillDateRows);

            //生产补料单
            Set<ModTimeRowInfo> transmitAfterPushFeedOrderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftfeedorder"), "im_mdc_mftfeedorder"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("生产补料单", "MftOrderModTimeUtils_9", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushFeedOrderBillDateRows", transmitAfterPushFeedOrderBillDateRows);

            //我们的工单报工单，注意结构哦sumentry.mftentryid --sumentry.manufacturenun--billno
            Set<ModTimeRowInfo> transmitAfterPushReportBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("sumentry.mftentryid", "in", entryIdsStr), "pom_mftorderreport"
                    , "sumentry.mftentryid,sumentry.manufacturenun,reportdate,billno", "manufacturenun", "sumentry", "mftentryid", "reportdate", ResManager.loadKDString("工单汇报单", "MftOrderModTimeUtils_10", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushReportBillDateRows", transmitAfterPushReportBillDateRows);

            //工序汇报单。注意结构哦。sumentry.manufactureentryid --sumentry.manufacturenun--billno
            Set<ModTimeRowInfo> transmitAfterPushProcessReportBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("sumentry.manufactureentryid", "in", entryIds), "sfc_processreportbill"
                    , "sumentry.manufactureentryid,sumentry.manufacturenun,reportdate,billno", "manufacturenun", "sumentry", "manufactureentryid", "reportdate", ResManager.loadKDString("工序汇报单", "MftOrderModTimeUtils_11", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushProcessReportBillDateRows", transmitAfterPushProcessReportBillDateRows);

            //完工入库单
            Set<ModTimeRowInfo> transmitAfterPushMftManuinBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftmanuinbill"), "im_mdc_mftmanuinbill"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("完工入库单", "MftOrderModTimeUtils_12", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushMftManuinBillDateRows", transmitAfterPushMftManuinBillDateRows);

            //完工退库单
            Set<ModTimeRowInfo> transmitAfterPushMftReturnBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftreturnbill"), "im_mdc_mftreturnbill"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("完工退库单", "MftOrderModTimeUtils_13", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushMftReturnBillDateRows", transmitAfterPushMftReturnBillDateRows);
        }


        // Outsourced orders check five downstream types. They reuse the same map keys as
        // production orders, so a consumer can read one key set regardless of order type.
        if ("om_mftorder".equals(entityId)) {
            //委外领料单
            Set<ModTimeRowInfo> transmitAfterPushProorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_omoutbill"), "im_mdc_omoutbill"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("委外领料单", "MftOrderModTimeUtils_21", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushProorderBillDateRows", transmitAfterPushProorderBillDateRows);

            //委外退料单
            Set<ModTimeRowInfo> transmitAfterPushReturnorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_omreturnbill"), "im_mdc_omreturnbill"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("委外退料单", "MftOrderModTimeUtils_22", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushReturnorderBillDateRows", transmitAfterPushReturnorderBillDateRows);

            //委外补料单
            Set<ModTimeRowInfo> transmitAfterPushFeedOrderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_omfeedbill"), "im_mdc_omfeedbill"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("委外补料单", "MftOrderModTimeUtils_23", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushFeedOrderBillDateRows", transmitAfterPushFeedOrderBillDateRows);

            //委外工序汇报单. 注意结构哦。sumentry.manufactureentryid --sumentry.manufacturenun--billno
            Set<ModTimeRowInfo> transmitAfterPushProcessReportBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("sumentry.manufactureentryid", "in", entryIds), "om_processreport"
                    , "sumentry.manufactureentryid,sumentry.manufacturenun,reportdate,billno", "manufacturenun", "sumentry", "manufactureentryid", "reportdate", ResManager.loadKDString("委外工序汇报单", "MftOrderModTimeUtils_24", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushProcessReportBillDateRows", transmitAfterPushProcessReportBillDateRows);

            //委外完工入库单
            Set<ModTimeRowInfo> transmitAfterPushMftManuinBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                    new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_omcmplinbill"), "im_mdc_omcmplinbill"
                    , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("委外完工入库单", "MftOrderModTimeUtils_25", "bd-mpdm-business", new Object[0]));
            modTimeRowsMap.put("transmitAfterPushMftManuinBillDateRows", transmitAfterPushMftManuinBillDateRows);
        }

        //联产品
        if ("prop_mftorder".equals(entityId)) {
            // Joint-product orders go through a separate method that checks material and
            // completion bills but no report bills.
            checkPropTransmitTime(modTimeRowsMap, modTimeHandleRows, mftOrderBillList, transmitTime, entryIds);
        }

        return modTimeRowsMap;
    }

    /**
     * Runs the five inventory-bill transmit checks for joint-product orders and stores them under
     * the same keys that checkTransmitTime uses for production orders.
     */
    private static void checkPropTransmitTime(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, Set<ModTimeRowInfo> modTimeHandleRows, List<DynamicObject> mftOrderBillList,
                                              Date transmitTime, List<Long> entryIds) {

        //生产领料单
        Set<ModTimeRowInfo> transmitAfterPushProorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftproorder"), "im_mdc_mftproorder"
                , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("生产领料单", "MftOrderModTimeUtils_7", "bd-mpdm-business", new Object[0]));
        modTimeRowsMap.put("transmitAfterPushProorderBillDateRows", transmitAfterPushProorderBillDateRows);

        //生产退料单
        Set<ModTimeRowInfo> transmitAfterPushReturnorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftreturnorder"), "im_mdc_mftreturnorder"
                , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("生产退料单", "MftOrderModTimeUtils_8", "bd-mpdm-business", new Object[0]));
        modTimeRowsMap.put("transmitAfterPushReturnorderBillDateRows", transmitAfterPushReturnorderBillDateRows);

        //生产补料单
        Set<ModTimeRowInfo> transmitAfterPushFeedOrderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftfeedorder"), "im_mdc_mftfeedorder"
                , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("生产补料单", "MftOrderModTimeUtils_9", "bd-mpdm-business", new Object[0]));
        modTimeRowsMap.put("transmitAfterPushFeedOrderBillDateRows", transmitAfterPushFeedOrderBillDateRows);


        //完工入库单
        Set<ModTimeRowInfo> transmitAfterPushMftManuinBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftmanuinbill"), "im_mdc_mftmanuinbill"
                , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("完工入库单", "MftOrderModTimeUtils_12", "bd-mpdm-business", new Object[0]));
        modTimeRowsMap.put("transmitAfterPushMftManuinBillDateRows", transmitAfterPushMftManuinBillDateRows);

        //完工退库单
        Set<ModTimeRowInfo> transmitAfterPushMftReturnBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows,
                new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid", "=", "im_mdc_mftreturnbill"), "im_mdc_mftreturnbill"
                , "billentry.manuentryid,billentry.manubill,biztime,billno", "manubill", "billentry", "manuentryid", "biztime", ResManager.loadKDString("完工退库单", "MftOrderModTimeUtils_13", "bd-mpdm-business", new Object[0]));
        modTimeRowsMap.put("transmitAfterPushMftReturnBillDateRows", transmitAfterPushMftReturnBillDateRows);

    }

    /**
     * Joins, in the order the names are given, the message of this row's entry from each named
     * failure set in the map. Names missing from the map are ignored. Messages are appended with
     * no separator, and the result is an empty string if the row lacks a pk or entry id or appears
     * in no set.
     */
    public static String checkCloseTimeEntryErrorInfo(ModTimeRowInfo modTimeRowInfo, Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, String... name) {
        StringBuilder rowErrorInfo = new StringBuilder(200);
        String pkValue = modTimeRowInfo.getPkValue();
        String entryId = modTimeRowInfo.getEntryId();

        if (StringUtils.isBlank(pkValue) || StringUtils.isBlank(entryId)) {
            return rowErrorInfo.toString();
        }

        for (String rowsName : name
        ) {
            Set<ModTimeRowInfo> modTimeRows = modTimeRowsMap.get(rowsName);
            if (modTimeRows == null || modTimeRows.size() <= 0) {
                continue;
            }
            for (ModTimeRowInfo modTimeRow : modTimeRows
            ) {
                String pkValueInRow = modTimeRow.getPkValue();
                String entryIdInRow = modTimeRow.getEntryId();
                // A row matches on both bill pk and entry id, so the same entry id under another
                // bill does not match.
                if (StringUtils.equals(pkValue, pkValueInRow) && StringUtils.equals(entryId, entryIdInRow)) {
                    rowErrorInfo.append(modTimeRow.getErrorInfo());
                    // Only the first match per set is used, so one set adds at most one message.
                    break;
                }
            }
        }
        return rowErrorInfo.toString();
    }

    /**
     * Flags each handled row whose entry business status is not "C", the closed status its message
     * requires. The map must already contain "modTimeHandleRows", because the set is iterated
     * without a null check.
     */
    public static Map<String, Set<ModTimeRowInfo>> checkCloseBizStatusFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,
                                                                            List<FormMapInfo> billAndSelectRowMapList) {
        // The result is written to "bizStatusFailsRows". The transmit, begin-book and close-book
        // checks use the same key, so running several of them keeps only the last set.
        Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
        Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<>(16);
        for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows
        ) {
            String pkValue = modTimeRowInfo.getPkValue();

            for (FormMapInfo tempFormMapInfo : billAndSelectRowMapList
            ) {
                DynamicObject bill = tempFormMapInfo.getBills();
                // The entry collection is read before the pk comparison, so every bill in the list
                // is inspected for every row.
                DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
                String billPkValue = bill.getPkValue().toString();
                if (null != mftOrderEntrys) {
                    // Only the bill that owns the row is examined. Rows whose entry is no longer
                    // in that bill are skipped.
                    if (StringUtils.equals(pkValue, billPkValue)) {

                        DynamicObject mftOrderEntry = getOrderEntryData(modTimeRowInfo, mftOrderEntrys);
                        if (mftOrderEntry == null) {
                            continue;
                        }
                        //通过分录id来进行判定，不通过序号计算
                        String bizstatus = mftOrderEntry.getString("bizstatus");

                        // A null status also fails, since StringUtils.equals("C", null) is false.
                        if (!StringUtils.equals("C", bizstatus)) {
                            ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                    modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(),
                                    modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                            temp.setErrorInfo(ResManager.loadKDString("业务状态须为关闭状态。", "MftOrderModTimeUtils_14", "bd-mpdm-business", new Object[0]));
                            bizStatusFailsRows.add(temp);
                        }
                    }
                }
            }
        }
        // The map is returned as well as modified, so calls can be chained on the same instance.
        modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
        return modTimeRowsMap;
    }

    /**
     * Accepts a row only when all three of these hold: the bill status is "C", the entry plan
     * status is "C", and the business status is "A". Every other combination, nulls included, adds
     * the row with the same combined message.
     */
    public static Map<String, Set<ModTimeRowInfo>> checkTransmitBizStatusFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,
                                                                               List<FormMapInfo> billAndSelectRowMapList) {
        Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");

        Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<>(16);

        for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows
        ) {
            String pkValue = modTimeRowInfo.getPkValue();
            for (FormMapInfo tempFormMapInfo : billAndSelectRowMapList
            ) {
                DynamicObject bill = tempFormMapInfo.getBills();
                DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
                String billPkValue = bill.getPkValue().toString();
                String billStatus = bill.getString("billstatus");
                if (null != mftOrderEntrys) {
                    if (StringUtils.equals(pkValue, billPkValue)) {

                        DynamicObject mftOrderEntry = getOrderEntryData(modTimeRowInfo, mftOrderEntrys);
                        if (mftOrderEntry == null) {
                            continue;
                        }
                        //通过分录id来确定
                        String planstatus = mftOrderEntry.getString("planstatus");
                        String bizstatus = mftOrderEntry.getString("bizstatus");
                        // All three fields are needed together. For example, an audited bill with
                        // a transmitted plan but a closed business status still fails.
                        if (StringUtils.equals("C", billStatus) && StringUtils.equals("C", planstatus)
                                && StringUtils.equals("A", bizstatus)) {
                            //单据状态为已审核。计划状态为下达，业务状态为正常
                            continue;
                        }
                        // Without the continue above, the failure row is added for the bill that
                        // owns the row.
                        ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(),
                                modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                        temp.setErrorInfo(ResManager.loadKDString("不符合以下条件：生产工单的单据状态为“已审核”，计划状态为“下达”，业务状态为“正常”。",
                                "MftOrderModTimeUtils_15", "bd-mpdm-business", new Object[0]));
                        bizStatusFailsRows.add(temp);
                    }
                }
            }
        }
        // Overwrites any "bizStatusFailsRows" set stored by an earlier status check.
        modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
        return modTimeRowsMap;
    }

    /**
     * Validates a new start book date, fillDate, for main-product entries only. By-product rows
     * are never flagged. Three independent tests can each add the same row to their own set: the
     * plan status, the entry's close book date, and the latest closed book period from
     * OrderBookDateService for the entry's organisations.
     */
    public static Map<String, Set<ModTimeRowInfo>> checkBeginBookTimeFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,
                                                                           List<FormMapInfo> billAndSelectRowMapList, Date fillDate,
                                                                           Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap) {

        Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
        Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<>(16);
        Set<ModTimeRowInfo> afterCloseBookDateRows = new HashSet<>(16);
        Set<ModTimeRowInfo> afterMaxBookDateRows = new HashSet<>(16);
        for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows
        ) {
            String pkValue = modTimeRowInfo.getPkValue();
            for (FormMapInfo tempFormMapInfo : billAndSelectRowMapList
            ) {
                DynamicObject bill = tempFormMapInfo.getBills();
                DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
                String billPkValue = bill.getPkValue().toString();
                if (null != mftOrderEntrys) {
                    if (StringUtils.equals(pkValue, billPkValue)) {
                        DynamicObject mftOrderEntry = getOrderEntryData(modTimeRowInfo, mftOrderEntrys);
                        if (null == mftOrderEntry) {
                            continue;
                        }
                        // The lookup uses the entry id, so the product type comes from the current
                        // bill data, not from the selection.
                        String productType = mftOrderEntry.getString("producttype");

                        //主产品
                        if ("C".equals(productType)) {
                            //计划状态
                            String planStatus = mftOrderEntry.getString("planstatus");
                            // A plan status other than "C", including null, blocks changing the
                            // start book date.
                            if (!StringUtils.equals("C", planStatus)) {
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());

                                temp.setErrorInfo(ResManager.loadKDString("计划状态不为“下达”，不允许修改开工记账日期。", "MftOrderModTimeUtils_17", "bd-mpdm-business", new Object[0]));
                                bizStatusFailsRows.add(temp);
                            }

                            //关闭记账日期
                            Date closeBookDate = mftOrderEntry.getDate("closebookdate");
                            //校验开工记账日期不能晚于关闭记账日期。

                            if (null != fillDate && null != closeBookDate && fillDate.after(DateUtils.getShortDate(closeBookDate))) {
                                // Reached when fillDate is later than the DateUtils.getShortDate
                                // form of the close book date. Both dates appear in the message
                                // formatted as "yyyy-MM-dd".
                                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());

                                temp.setErrorInfo(String.format(ResManager.loadKDString("不满足要求：关闭记账日期（%1$s）必须大于等于开工记账日期（%2$s）。", "MftOrderModTimeUtils_29", "bd-mpdm-business", new Object[0]), sf.format(closeBookDate), sf.format(fillDate)));
                                afterCloseBookDateRows.add(temp);
                            }

                            //校验修改的开工记账日期不能小于此存货组织的最大记账日期。

                            long invOrgId = 0;
                            // Missing inventory or production organisation references fall back to
                            // id 0. The two maps given by the caller are passed through to
                            // queryMaxBookDate together with these ids.
                            DynamicObject invOrgDyn = mftOrderEntry.getDynamicObject("inwardept");
                            if (null != invOrgDyn) {
                                invOrgId = invOrgDyn.getLong("id");
                            }
                            long orgId = 0;
                            DynamicObject orgDyn = bill.getDynamicObject("org");
                            if (null != orgDyn) {
                                orgId = orgDyn.getLong("id");
                            }
                            // When either fillDate or the returned book date is null, the
                            // closed-period test is skipped and the row passes it.
                            Date bookDate = OrderBookDateService.queryMaxBookDate(orgId, invOrgId, productOrgAndBookDateMap, maxInvOrgAndBookDateMap);

                            if (null != fillDate && null != bookDate) {

                                // The new date must not be earlier than the day
                                // OrderBookDateService.theDayAfterMaxBookDate computes from the
                                // book date. The message shows both dates as "yyyy-MM-dd".
                                if (fillDate.before(OrderBookDateService.theDayAfterMaxBookDate(bookDate))) {
                                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                    ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                            modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                            modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                                    temp.setErrorInfo(String.format(ResManager.loadKDString("当前修改后的开工记账日期%1$s小于关账日期的后一天%2$s，修改失败。", "MftOrderModTimeUtils_30", "bd-mpdm-business", new Object[0]), sf.format(fillDate), sf.format(OrderBookDateService.theDayAfterMaxBookDate(bookDate))));
                                    afterMaxBookDateRows.add(temp);

                                }
                            }

                        }
                    }
                }
            }
        }
        // Three separate keys let the caller report each failure type. The "bizStatusFailsRows"
        // entry replaces one stored by an earlier status check.
        modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
        modTimeRowsMap.put("afterCloseBookDateRows", afterCloseBookDateRows);
        modTimeRowsMap.put("afterMaxBookDateRows", afterMaxBookDateRows);
        return modTimeRowsMap;
    }

    /**
     * Validates clearing the start book date of main-product entries. Every test requires fillDate
     * to be null, so a non-null fillDate adds no rows. mftEntryId_maxInvBookDateMap is used only
     * for its keys, the entry ids that already have audited downstream bills, as returned by
     * getMaxOrMinInvBookDateMap.
     */
    public static Map<String, Set<ModTimeRowInfo>> checkBlankBeginBookTimeFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,
                                                                                List<FormMapInfo> billAndSelectRowMapList, Date fillDate,
                                                                                Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap,
                                                                                Map<Long, Date> mftEntryId_maxInvBookDateMap) {

        Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
        Set<ModTimeRowInfo> setBookBlankfailRows = new HashSet<>(16);
        for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows
        ) {
            String pkValue = modTimeRowInfo.getPkValue();
            for (FormMapInfo tempFormMapInfo : billAndSelectRowMapList
            ) {
                DynamicObject bill = tempFormMapInfo.getBills();
                DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
                String billPkValue = bill.getPkValue().toString();
                if (null != mftOrderEntrys) {
                    if (StringUtils.equals(pkValue, billPkValue)) {

                        DynamicObject mftOrderEntry = getOrderEntryData(modTimeRowInfo, mftOrderEntrys);
                        if (null == mftOrderEntry) {
                            continue;
                        }
                        String productType = mftOrderEntry.getString("producttype");

                        //主产品
                        if ("C".equals(productType)) {

                            Date oldBeginBookDate = mftOrderEntry.getDate("beginbookdate");
                            // Clearing a date that is already empty fails. The continue moves on
                            // to the next bill group, but only the bill owning this row can match,
                            // so no further test runs for the row.
                            if (oldBeginBookDate == null && fillDate == null) {
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());

                                temp.setErrorInfo(String.format(ResManager.loadKDString("工单记账日期为空，不允许清空工单记账日期。", "MftOrderModTimeUtils_36", "bd-mpdm-business", new Object[0])));
                                setBookBlankfailRows.add(temp);
                                continue;
                            }
                            //业务状态
                            String bizStatus = mftOrderEntry.getString("bizstatus");
                            // A closed business status blocks clearing. The break leaves the bill
                            // loop, so the later tests for this row are skipped.
                            if (StringUtils.equals("C", bizStatus) && fillDate == null) {
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());

                                temp.setErrorInfo(ResManager.loadKDString("业务状态等于“关闭”，不允许清空工单记账日期。", "MftOrderModTimeUtils_33", "bd-mpdm-business", new Object[0]));
                                setBookBlankfailRows.add(temp);
                                // From here on, each failing test adds the row once and stops.
                                // Later tests run only when the earlier ones pass.
                                break;
                            }


                            //原工单记账日期小于存货关账日期的后一天时，不允许清空工单记账日期。

                            long invOrgId = 0;
                            DynamicObject invOrgDyn = mftOrderEntry.getDynamicObject("inwardept");
                            if (null != invOrgDyn) {
                                invOrgId = invOrgDyn.getLong("id");
                            }
                            long orgId = 0;
                            DynamicObject orgDyn = bill.getDynamicObject("org");
                            if (null != orgDyn) {
                                orgId = orgDyn.getLong("id");
                            }
                            // The organisation fallback to id 0 works the same way as in
                            // checkBeginBookTimeFails.
                            Date bookDate = OrderBookDateService.queryMaxBookDate(orgId, invOrgId, productOrgAndBookDateMap, maxInvOrgAndBookDateMap);

                            // Clearing fails when the existing date lies before the day after the
                            // closed book period, so dates inside a closed period stay in place.
                            // Both dates are shown as "yyyy-MM-dd".
                            if (fillDate == null && oldBeginBookDate != null && bookDate != null && oldBeginBookDate.before(OrderBookDateService.theDayAfterMaxBookDate(bookDate))) {
                                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                                temp.setErrorInfo(String.format(ResManager.loadKDString("工单记账日期“%1$s”小于存货关账日期的后一天“%2$s”，不允许清空工单记账日期。", "MftOrderModTimeUtils_34", "bd-mpdm-business", new Object[0]), sf.format(oldBeginBookDate), sf.format(OrderBookDateService.theDayAfterMaxBookDate(bookDate))));
                                setBookBlankfailRows.add(temp);
                                break;
                            }

                            //下游业务单据校验，如果存在任何下游单据已经执行，那么不允许清空工单记账日期。

                            if (fillDate == null) {
                                // Only key presence is tested. Any audited downstream bill for
                                // this entry id blocks clearing, whatever its date.
                                if (mftEntryId_maxInvBookDateMap.containsKey(mftOrderEntry.getLong("id"))) {
                                    ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                            modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                            modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                                    temp.setErrorInfo(String.format(ResManager.loadKDString("下游存在已执行的相关业务单据，不允许清空工单记账日期。", "MftOrderModTimeUtils_35", "bd-mpdm-business", new Object[0])));
                                    setBookBlankfailRows.add(temp);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only this key is written, so earlier failure sets in the map are left unchanged.
        modTimeRowsMap.put("setBookBlankfailRows", setBookBlankfailRows);
        return modTimeRowsMap;
    }


    /**
     * Validates a new close book date, fillDate, for main-product entries. It requires a closed
     * business status and an existing close book date, both reported in the status set. It also
     * requires that the new date is not before the entry's start book date and not before the day
     * after the latest closed book period.
     */
    public static Map<String, Set<ModTimeRowInfo>> checkCloseBookTimeFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,
                                                                           List<FormMapInfo> billAndSelectRowMapList, Date fillDate,
                                                                           Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap) {
        Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
        Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<>(16);
        Set<ModTimeRowInfo> beforeBeginBookDateRows = new HashSet<>(16);
        Set<ModTimeRowInfo> afterMaxBookDateRows = new HashSet<>(16);

        for (ModTimeRowInfo modTimeRowInfo : modTimeHandleRows
        ) {
            String pkValue = modTimeRowInfo.getPkValue();
            for (FormMapInfo tempFormMapInfo : billAndSelectRowMapList
            ) {
                DynamicObject bill = tempFormMapInfo.getBills();
                DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
                String billPkValue = bill.getPkValue().toString();
                if (null != mftOrderEntrys) {
                    if (StringUtils.equals(pkValue, billPkValue)) {
                        DynamicObject mftOrderEntry = getOrderEntryData(modTimeRowInfo, mftOrderEntrys);
                        if (null == mftOrderEntry) {
                            continue;
                        }
                        String productType = mftOrderEntry.getString("producttype");

                        //主产品
                        if ("C".equals(productType)) {
                            //业务状态
                            String bizstatus = mftOrderEntry.getString("bizstatus");
                            // The business status must be "C", the closed status named in the
                            // message. A null status also fails.
                            if (!StringUtils.equals("C", bizstatus)) {
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());

                                temp.setErrorInfo(ResManager.loadKDString("业务状态不等于“关闭”，不允许修改关闭记账日期。", "MftOrderModTimeUtils_19", "bd-mpdm-business", new Object[0]));
                                bizStatusFailsRows.add(temp);
                            }

                            //关闭记账日期
                            Date closeBookDate = mftOrderEntry.getDate("closebookdate");
                            // An empty close book date is reported in the same status set, so one
                            // row can be added there twice with different messages.
                            if (closeBookDate == null) {
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());

                                temp.setErrorInfo(ResManager.loadKDString("关闭记账日期为空，不允许修改关闭记账日期。", "MftOrderModTimeUtils_20", "bd-mpdm-business", new Object[0]));
                                bizStatusFailsRows.add(temp);
                            }

                            //开工记账日期
                            Date beginbookdate = mftOrderEntry.getDate("beginbookdate");
                            //校验开工记账日期不能晚于关闭记账日期。
                            if (null != fillDate && null != beginbookdate && DateUtils.getShortDate(beginbookdate).after(fillDate)) {
                                // Reached when the DateUtils.getShortDate form of the start book
                                // date is later than fillDate. A start date on the same day as a
                                // truncated fillDate therefore passes.
                                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                        modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                        modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());

                                temp.setErrorInfo(String.format(ResManager.loadKDString("不满足要求：关闭记账日期（%1$s）必须大于等于开工记账日期（%2$s）。", "MftOrderModTimeUtils_29", "bd-mpdm-business", new Object[0]), sf.format(fillDate), sf.format(beginbookdate)));
                                beforeBeginBookDateRows.add(temp);
                            }


                            long invOrgId = 0;
                            DynamicObject invOrgDyn = mftOrderEntry.getDynamicObject("inwardept");
                            if (null != invOrgDyn) {
                                invOrgId = invOrgDyn.getLong("id");
                            }
                            long orgId = 0;
                            DynamicObject orgDyn = bill.getDynamicObject("org");
                            if (null != orgDyn) {
                                orgId = orgDyn.getLong("id");
                            }
                            // The lookup uses the same organisation ids and caller maps as the
                            // start-date checks, so both edits are measured against the same
                            // closed period.
                            Date bookDate = OrderBookDateService.queryMaxBookDate(orgId, invOrgId, productOrgAndBookDateMap, maxInvOrgAndBookDateMap);

                            if (null != fillDate && null != bookDate) {

                                // Same rule as for the start book date: a fillDate earlier than
                                // the computed day after the book date fails.
                                if (fillDate.before(OrderBookDateService.theDayAfterMaxBookDate(bookDate))) {
                                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                    ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(),
                                            modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(),
                                            modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
                                    temp.setErrorInfo(String.format(ResManager.loadKDString("当前修改后的关闭记账日期%1$s小于关账日期的后一天%2$s，修改失败。", "MftOrderModTimeUtils_32", "bd-mpdm-business", new Object[0]), sf.format(fillDate), sf.format(OrderBookDateService.theDayAfterMaxBookDate(bookDate))));
                                    afterMaxBookDateRows.add(temp);

                                }
                            }
                        }
                    }
                }
            }
        }
        // Three keys are written. "bizStatusFailsRows" and "afterMaxBookDateRows" match the keys
        // used by checkBeginBookTimeFails, so running both methods on one map keeps only the
        // latest sets.
        modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
        modTimeRowsMap.put("beforeBeginBookDateRows", beforeBeginBookDateRows);
        modTimeRowsMap.put("afterMaxBookDateRows", afterMaxBookDateRows);
        return modTimeRowsMap;
    }


    /**
     * @param jsonString
     * @description json 转对象
     */
    public static List<ModTimeRowInfo> modTimeRowsMapTransStringToMap(String jsonString) {
        // The empty list is returned as the fallback when parsing fails.
        List<ModTimeRowInfo> result = new ArrayList<>(10);

        // Jackson binds the JSON array to ModTimeRowInfo objects by property names, so the JSON
        // must use the names ModTimeRowInfo exposes.
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.readValue(jsonString, new TypeReference<List<ModTimeRowInfo>>() {
            });
        } catch (IOException e) {
            // A parse or read error is logged at info level rather than rethrown, and the caller
            // then gets an empty list.
            logger.info(e.getMessage(), e);
            return result;
        }
        return result;
    }

    /**
     * Turns zero-based row indexes of the form's entry grid into rows carrying only the bill pk
     * and entry id. Each index must lie within the entry collection, and duplicate indexes produce
     * duplicate rows.
     */
    public static List<ModTimeRowInfo> makeFormRowInfos(DynamicObject mftOrderBill, int[] selectRows) {
        List<ModTimeRowInfo> rowInfos = new ArrayList<>(10);
        DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
        String pkValue = mftOrderBill.getPkValue().toString();
        for (int row : selectRows
        ) {
            ModTimeRowInfo modTimeRowInfo = new ModTimeRowInfo();
            modTimeRowInfo.setPkValue(pkValue);
            // The entry is reached by position, so the indexes must refer to the current entry
            // order.
            modTimeRowInfo.setEntryId(mftOrderEntrys.get(row).getPkValue().toString());
            rowInfos.add(modTimeRowInfo);
        }
        return rowInfos;
    }


    /**
     * Builds rows from a list selection using the bill pk and entry pk of each selected line. Only
     * those two fields are set.
     */
    public static List<ModTimeRowInfo> makeListRowInfos(ListSelectedRowCollection selects) {

        List<ModTimeRowInfo> rowInfos = new ArrayList<>(10);

        for (ListSelectedRow listSelectedRow : selects
        ) {
            // Lines selected at bill level have no entry pk and are left out, as are null lines.
            if (null != listSelectedRow && null != listSelectedRow.getPrimaryKeyValue() && null != listSelectedRow.getEntryPrimaryKeyValue()) {
                ModTimeRowInfo modTimeRowInfo = new ModTimeRowInfo();
                String pkid = listSelectedRow.getPrimaryKeyValue().toString();
                String entryPk = listSelectedRow.getEntryPrimaryKeyValue().toString();
                modTimeRowInfo.setPkValue(pkid);
                modTimeRowInfo.setEntryId(entryPk);
                rowInfos.add(modTimeRowInfo);
            }
        }
        return rowInfos;
    }

    /**
     * Groups rows by bill pk, then finds each bill among dataEntities and collects the selected
     * entries as ids and zero-based row indexes. selects must not be null. Pks that match no data
     * entity produce no FormMapInfo. Example: rows (B1,E3) and (B1,E1), with entries E1, E2, E3 at
     * seq 1 to 3, give ids [E1,E3] and rows [0,2].
     */
    public static List<FormMapInfo> selectsToBillAndSelectRowMapList(List<ModTimeRowInfo> selects, ExtendedDataEntity[] dataEntities) {
        List<FormMapInfo> billAndSelectRowMapList = new ArrayList<>(10);
        if (selects.size() > 0) {

            // A HashMap keeps no order, so the output order of bills does not follow the selection
            // order.
            Map<String, List<String>> map = new HashMap<>(selects.size());
            for (ModTimeRowInfo modTimeRowInfo : selects
            ) {
                String pkid = modTimeRowInfo.getPkValue();
                String entryPk = modTimeRowInfo.getEntryId();

                List<String> entryPkList = map.get(pkid);
                // A new list is created only the first time a pk is seen. After that the stored
                // list is extended, so duplicate entry ids are kept.
                if (null == entryPkList || entryPkList.size() == 0) {
                    entryPkList = new ArrayList(10);
                }
                entryPkList.add(entryPk);
                map.put(pkid, entryPkList);
            }
            for (Map.Entry<String, List<String>> mapEntry : map.entrySet()
            ) {

                String pkid = mapEntry.getKey();
                List<String> entryPks = mapEntry.getValue();


                FormMapInfo formMapInfo = new FormMapInfo();
                List<Long> selectIdRows = new ArrayList<>(entryPks.size());
                List<Integer> selectRows = new ArrayList<>(entryPks.size());
                for (ExtendedDataEntity dataEntitie : dataEntities
                ) {
                    DynamicObject manubill = dataEntitie.getDataEntity();
                    String billPkValue = manubill.getPkValue().toString();
                    // Data entities of other bills are skipped. The pk is compared as a string,
                    // like the row values.
                    if (!StringUtils.equals(pkid, billPkValue)) {
                        continue;
                    }
                    DynamicObjectCollection mftOrderEntryCol = manubill.getDynamicObjectCollection("treeentryentity");
                    // Walking the bill's entries, rather than the selected ids, makes the output
                    // follow entry order and drops ids that are not in this bill.
                    for (int j = 0; j < mftOrderEntryCol.size(); j++) {
                        DynamicObject mftOrderEntry = mftOrderEntryCol.get(j);
                        String mftOrderEntryId = mftOrderEntry.getPkValue().toString();
                        for (String entryPk : entryPks
                        ) {
                            if (StringUtils.equals(mftOrderEntryId, entryPk)) {
                                selectIdRows.add(Long.parseLong(mftOrderEntryId));
                                // seq minus one gives the zero-based row index of the entry, the
                                // same form makeFormRowInfos takes.
                                selectRows.add(mftOrderEntry.getInt("seq") - 1);
                                break;
                            }
                        }
                        //结束本次的分录查询
                    }
                    // The list is copied into a primitive array because FormMapInfo stores int row
                    // indexes.
                    int[] selectRowsArray = new int[selectRows.size()];
                    for (int i = 0; i < selectRows.size(); i++) {
                        selectRowsArray[i] = selectRows.get(i);
                    }
                    // The ids are the ones handleMatchModTimeRows uses. It reads them through
                    // getSelectRowIds.
                    formMapInfo.setSelectRowIds(selectIdRows.toArray(new Long[]{}));
                    formMapInfo.setSelectRows(selectRowsArray);
                    formMapInfo.setBills(manubill);
                    billAndSelectRowMapList.add(formMapInfo);

                }
            }
        }
        return billAndSelectRowMapList;
    }

    /**
     * 弹出日期选择表单
     *
     * @param caption
     * @param plugin
     * @param action
     * @param formId
     */
    public static FormShowParameter modTimeShowForm(String caption, IFormPlugin plugin, String action, String formId) {
        // Only the form id, caption, close callback and modal style are set. Opening the form is
        // left to the caller.
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(formId);
        showParameter.setCaption(caption);

        // The callback sends the result to plugin under the action id, so the caller tells the
        // different date edits apart by action.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, action));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        return showParameter;
    }

    /**
     * 弹窗关闭回调
     *
     * @param returnData
     * @return
     */
    public static String closedCallBackInvokeParams(Map<String, Object> returnData) {
        String result = "";
        if (null != returnData) {
            // The dialog must return its value under "datetime" as a java.util.Date. A value of
            // any other type fails the cast.
            Date closeTime = (Date) returnData.get("datetime");
            if (closeTime != null) {
                // The date is formatted to the second. With no return data or no date, the result
                // is an empty string.
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timeStr = sf.format(closeTime);
                if (StringUtils.isNotBlank(timeStr)) {
                    result += timeStr;
                }
            }
        }
        return result;
    }

    /**
     * 获取生产工单分录关联的已审核下游单据的最大或最小记账日期。
     *
     * @param max
     * @param mftOrderEntity
     * @param mftEntryIds
     * @return Map<Long, Date>
     */
    public static Map<Long, Date> getMaxOrMinInvBookDateMap(boolean max, String mftOrderEntity, Set<Long> mftEntryIds) {

        // Entries with no audited downstream bill get no key. checkBlankBeginBookTimeFails relies
        // on this when it uses containsKey.
        Map<Long, Date> entryId_MaxInvBookDateMap = new HashMap<>(16);

        // These defaults serve production orders. Outsourced orders replace the issue, completion
        // and process-report sources. Joint-product orders replace only the two report sources,
        // and any other entity name keeps all four defaults.
        String invBillKey = "im_mdc_mftproorder";
        String invComBillKey = "im_mdc_mftmanuinbill";
        String reportProcessKey = "sfc_processreportbill";
        String reportBillKey = "pom_mftorderreport";
        if ("om_mftorder".equals(mftOrderEntity)) {
            invBillKey = "im_mdc_omoutbill";
            invComBillKey = "im_mdc_omcmplinbill";
            reportProcessKey = "om_processreport";

        } else if ("prop_mftorder".equals(mftOrderEntity)) {
            reportProcessKey = "prop_processreportbill";
            reportBillKey = "prop_mftorderreport";
        }

        //领料单
        String sels = "to_char(billentry.manuentryid) orderentryid,bookdate";
        // Only bills with status "C" are counted. This filter is shared by every query below.
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        QFilter mftEntryIdsQf = new QFilter("billentry.manuentryid", "in", mftEntryIds);
        QFilter[] invQfs = {statusQf, mftEntryIdsQf};
        // The context is closed when the block exits, which ends the data sets opened inside it.
        try (AlgoContext context = Algo.newContext()) {

            // The issue and completion queries share one field list, so their columns line up for
            // the union below.
            DataSet invdDataSet =
                    QueryServiceHelper.queryDataSet("query-invBill", invBillKey, sels, invQfs, null);

            //完工入库单
            DataSet comDataSet =
                    QueryServiceHelper.queryDataSet("query-invComBill", invComBillKey, sels, invQfs, null);

            //工序汇报单

            QFilter opreportFilter = new QFilter("sumentry.manufactureentryid", "in", mftEntryIds);
            // to_char turns the numeric entry id into text, so the column type matches the string
            // mftentryid column of the order report in the union.
            DataSet opreportDataSet = QueryServiceHelper.queryDataSet("query-opreportBill",
                    reportProcessKey,
                    "to_char(sumentry.manufactureentryid) orderentryid,bookdate",
                    new QFilter[]{opreportFilter, statusQf}, null);

            // The three sources are stacked into one data set of (orderentryid, bookdate) rows
            // before grouping.
            DataSet dateSet = invdDataSet.union(new DataSet[]{comDataSet, opreportDataSet});

            //工单报工单
            if ("pom_mftorder".equals(mftOrderEntity) || "prop_mftorder".equals(mftOrderEntity)) {
                // Order reports hold the entry id as text, so the filter values are converted to
                // strings. Only production and joint-product orders have this source.
                List<String> mftEntryIdStrs = mftEntryIds.stream().map(Object::toString).collect(Collectors.toList());
                QFilter reportFilter = new QFilter("sumentry.mftentryid", "in", mftEntryIdStrs);
                DataSet reportDataSet = QueryServiceHelper.queryDataSet("query-reportBill",
                        reportBillKey,
                        "sumentry.mftentryid orderentryid,bookdate",
                        new QFilter[]{reportFilter, statusQf}, null);
                dateSet = dateSet.union(reportDataSet);
            }
            // Only production orders add resource-adjustment bills. They are filtered on the same
            // process-report filter and status.
            if ("pom_mftorder".equals(mftOrderEntity)) {
                DataSet adjustDataSet = QueryServiceHelper.queryDataSet("query-adjustBill",
                        "sfc_reportresource_adjust",
                        "to_char(sumentry.manufactureentryid) orderentryid,bookdate",
                        new QFilter[]{opreportFilter, statusQf}, null);

                dateSet = dateSet.union(adjustDataSet);
            }

            String[] gStr = {"orderentryid"};
            if (max) {
                // Grouping by entry id leaves one date per entry. Example: an issue bill booked on
                // day 3 and a report booked on day 5 give day 5 when max is true and day 3
                // otherwise.
                dateSet = dateSet.groupBy(gStr).max("bookdate").finish();
            } else {
                dateSet = dateSet.groupBy(gStr).min("bookdate").finish();
            }

            if (null != dateSet) {
                while (dateSet.hasNext()) {
                    Row next = dateSet.next();
                    // The text id is read back as Long, so the map keys match the numeric entry
                    // ids the caller passed in.
                    Long orderEntryId = next.getLong("orderentryid");
                    Date bookdate = next.getDate("bookdate");
                    entryId_MaxInvBookDateMap.put(orderEntryId, bookdate);
                }
            }
        }

        return entryId_MaxInvBookDateMap;

    }


    /**
     * Finds the entry whose pk string equals the row's entry id by a linear scan. It returns null
     * for a blank id or when there is no match, and every caller treats null as a skip.
     */
    public static DynamicObject getOrderEntryData(ModTimeRowInfo modTimeRowInfo, DynamicObjectCollection mftOrderEntrys) {

        DynamicObject orderEntry = null;
        String entryId = modTimeRowInfo.getEntryId();
        if (StringUtils.isNotBlank(entryId)) {
            for (DynamicObject entry : mftOrderEntrys
            ) {

                String entryIdStr = entry.getPkValue().toString();

                // The row's id must use the same string form as the entry pk's toString, otherwise
                // no entry is ever found.
                if (entryId.equals(entryIdStr)) {
                    orderEntry = entry;
                    break;
                }
            }
        }
        return orderEntry;
    }
}
