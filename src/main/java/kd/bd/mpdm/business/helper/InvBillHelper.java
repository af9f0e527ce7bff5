/*
 * Classifies inventory bills by form id and entry name as outbound or inbound, and reads their
 * virtual-trade and first-entry flags. It also builds standard filters for configure codes and
 * track numbers, and works out an order close date. isCalCloseTime resolves the accounting org of
 * a production org and fetches its period start and close dates from the fi/cal CalCloseService.
 * It passes the close dates to getOrderClosedate, which picks the latest of the candidate dates.
 * Every method is static, and the only shared state is the logger.
 */
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据基础信息类
 *
 * @desc 单据基础信息类，告诉你单据是否出库。
 */
public class InvBillHelper {
    /**
     * 日志输出类
     */
    private static final Log logger = LogFactory.getLog(InvBillHelper.class);


    /**
     * 判断单据是否出库
     *
     * @param billName 业务单据标识
     * @param entryName 业务单据体标识
     * @return true OR false。
     */
    public static boolean isOutEntry(String billName, String entryName) {
        // Both identifiers are required; an empty or null value raises a business exception
        // instead of returning false.
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_0", "scmc-im-business", new Object[0]));
        }
        boolean isOut = false;
        // Unknown form ids fall to default and count as not outbound. For assembly bills only
        // afterentity is outbound, while disassembly and adjustment bills issue from billentry.
        switch (billName) {
            case "im_otheroutbill":
            case "im_saloutbill":
            case "im_transoutbill":
            case "im_transdirbill":
            case "im_materialreqoutbill":
            case "im_locationtransfer":
                isOut = true;
                break;
            case "im_assembbill":
                if ("afterentity".equals(entryName)) {
                    isOut = true;
                }
                break;
            case "im_disassemblebill":
            case "im_adjustbill":
                if ("billentry".equals(entryName)) {
                    isOut = true;
                }
                break;
            default:
                break;
        }
        return isOut;
    }

    /**
     * 判断单据是否入库
     *
     * @param billName  单据标识
     * @param entryName 单据体标识
     * @return true or false
     */
    public static boolean isInEntry(String billName, String entryName) {
        // Same precondition as isOutEntry, under its own resource key.
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_1", "scmc-im-business", new Object[0]));
        }
        boolean isIn = false;
        // im_transdirbill and im_locationtransfer are listed here and in isOutEntry, so such bills
        // are both outbound and inbound for any non-empty entry name. The entry rules for
        // assembly, disassembly and adjustment are the mirror of isOutEntry.
        switch (billName) {
            case "im_purinbill":
            case "im_otherinbill":
            case "im_transinbill":
            case "im_transdirbill":
            case "im_initbill":
            case "im_purreceivebill":
            case "im_productinbill":
            case "im_locationtransfer":
                isIn = true;
                break;
            case "im_assembbill":
                if ("billentry".equals(entryName)) {
                    isIn = true;
                }
                break;
            case "im_disassemblebill":
            case "im_adjustbill":
                if ("afterentity".equals(entryName)) {
                    isIn = true;
                }
                break;
            default:
                break;
        }
        return isIn;
    }

    /**
     * 判断单据是否勾选虚拟交易
     *
     * @param bill 单据
     * @return true or false
     */
    public static boolean isVirtualBill(DynamicObject bill) {
        // The form id is the entity type name of the bill. Only the four listed forms have
        // isvirtualbill read; every other form gives false without reading it.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_saloutbill":
            case "im_transoutbill":
            case "im_transinbill":
            case "im_purinbill":
                return bill.getBoolean("isvirtualbill");
            default:
                return false;
        }
    }

    /**
     * 判断单据是否勾选初次录入
     *
     * @param bill 单据
     * @return true or false
     */
    public static boolean isInitBill(DynamicObject bill) {
        // Only purchase-in and sales-out bills have isinitbill read; any other form id gives
        // false.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_purinbill":
            case "im_saloutbill":
                return bill.getBoolean("isinitbill");
            default:
                return false;
        }
    }

    /**
     * @param masterId 物料Id
     * @return 根据指定的物料Id获取Code单据（生产配置码bd_configurecode）过滤器
     */
    public static QFilter getConfigureCodeFilter(Object masterId) {
        // Keeps rows with status C and enable 1, applies the same two conditions to the linked
        // material, and then narrows to the given material id.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("material.status", "=", "C");
        qFilter.and("material.enable", "=", "1");
        qFilter.and("material.id", "=", masterId);
        return qFilter;
    }

    /**
     * @return 跟踪号过滤器
     */
    public static QFilter getTrackNumberFilter() {
        // Same status and enable conditions as the configure code filter, without any material
        // condition.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        /* 跟踪状态：打开*/
        qFilter.and("trackstatus", "=", "0");
        return qFilter;
    }

    /**
     * @param mftOrgId 生产组织Id集合
     * @return orgId-生产组织Id，AcctOrg-核算组织Id
     */
    public static Map<Long, Long> getSettleOrgMapByMftOrg(Set<Long> mftOrgId) {

        Map<Long, Long> map = new HashMap<>(16);
        // A null or an empty set returns an empty map without calling the utility.
        if (mftOrgId == null) {
            return map;
        }
        if (mftOrgId.isEmpty()) {
            return map;
        }
        Map<Long, Long> batchCompanyByOrgAndCorporation =
                AcctOrgUtil.getBatchCompanyByOrgAndCorporation(mftOrgId);
        map.putAll(batchCompanyByOrgAndCorporation);

        return map;
    }

    /**
     * @param mftOrgId        生产组织Id
     * @param closeMap        关账+关财日期
     * @param beforeCloseBookDate 关账前日期
     * @return map isUpdateCloseDate 是否可以修改关单日期
     * orderClosedate 关单日期
     */
    public static Map<String, Object> isCalCloseTime(Long mftOrgId,
                                                     Map<String, Object> closeMap,
                                                     Date beforeCloseBookDate) {
        // isUpdateCloseDate is always put into the result; orderClosedate is present only when a
        // close date was computed.
        Map<String, Object> resultMap = new HashMap<>(16);
        //默认可更新
        Boolean isUpdateCloseDate = Boolean.TRUE;
        Set<Long> ownerIds = new HashSet<>(8);
        ownerIds.add(mftOrgId);
        // ownerIds starts with the production org but is replaced by the accounting org, so only
        // the accounting org id reaches the close-date service. With no positive accounting org
        // the service is not called, and the result holds only isUpdateCloseDate true.
        Long calorgId = AcctOrgUtil.getAcctOrgByMftOrg(mftOrgId);
        if (calorgId != null && calorgId > 0) {
            ownerIds.clear();
            ownerIds.add(calorgId);
            // The result is read as two maps, startDate and closeDate, keyed by accounting org id.
            // Each value is an array whose first element is a Date.
            Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>)
                    DispatchServiceHelper.invokeBizService(
                            "fi", "cal",
                            "CalCloseService",
                            "getOwnerCloseDate", new Object[]{ownerIds});
            if (ownerCloseDate != null) {
                Map<Long, Object[]> startDateMap = ownerCloseDate.get("startDate");
                Map<Long, Object[]> closeDateMap = ownerCloseDate.get("closeDate");
                logger.info("期间-----calorgId：" + calorgId + "-----startDateMap：" + ownerCloseDate);

                Object[] objects = startDateMap.get(calorgId);
                if (objects != null && objects.length > 0) {

                    Date startDate = (Date) objects[0];

                    //关账前日期比期间开始日期小，不能修改关账日期
                    if (startDate != null && beforeCloseBookDate != null && beforeCloseBookDate.before(startDate)) {
                        // Example: with a period start on the 10th and beforeCloseBookDate on the
                        // 5th, the flag turns false and no orderClosedate is added.
                        isUpdateCloseDate = Boolean.FALSE;
                    }
                    //正常打标
                    if (isUpdateCloseDate) {
                        // Reached when the prior date is not before the period start, or when
                        // either date is null.
                        Date orderClosedate = getOrderClosedate(closeDateMap, closeMap, calorgId);
                        resultMap.put("orderClosedate", orderClosedate);
                    }
                } else {
                    logger.info("期间开始时间为空-----");
                    // Without a period start there is nothing to compare, so the close date is
                    // computed directly.
                    Date orderClosedate = getOrderClosedate(closeDateMap, closeMap, calorgId);
                    resultMap.put("orderClosedate", orderClosedate);
                }
            }
        }
        resultMap.put("isUpdateCloseDate", isUpdateCloseDate);
        logger.info("期间-----resultMap：" + resultMap);
        return resultMap;
    }

    /**
     * 推算订单关账日期
     *
     * @param closeDate 结账日期
     * @param closeMap  关账+关财日期
     * @param calorgId  关账组织
     * @return 关账日期
     */
    public static Date getOrderClosedate(Map<Long, Object[]> closeDate, Map<String, Object> closeMap, Long calorgId) {
        Date orderClosedata;
        // closeMap must carry closetime; maxBookDate may be absent.
        Date closetime = (Date) closeMap.get("closetime");
        Date maxBookDate = (Date) closeMap.get("maxBookDate");
        // The finance close date is used only when the map holds a non-empty array for this org.
        if (closeDate != null && !closeDate.isEmpty() && closeDate.get(calorgId) != null && closeDate.get(calorgId).length > 0) {
            // 根据当前组织取关账时间
            Object[] closeDateValues = closeDate.get(calorgId);
            Date closeFiDate = (Date) closeDateValues[0];
            logger.info("期间-----closeFiDate：" + closeFiDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(closeFiDate);
            // Adds one day to the finance close date. Calendar is lenient by default, so a close
            // date on the 31st rolls over to the 1st of the next month.
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
            Date closeFiDateAdd = cal.getTime();
            logger.info("关账时间不为空-----closeFiDateAdd：" + closeFiDateAdd + "-----maxBookDate：" + maxBookDate + "-----closetime：" + closetime);
            // The result is the latest of maxBookDate, closetime and the day after finance close.
            // maxBookDate wins only when it is strictly after that day; otherwise closetime is
            // used if it is later, else the day after close.
            if (maxBookDate != null && maxBookDate.after(closeFiDateAdd)) {
                orderClosedata = maxBookDate;
            } else {
                orderClosedata = closetime.after(closeFiDateAdd) ? closetime : closeFiDateAdd;
            }
        } else {
            // With no finance close date, maxBookDate replaces closetime only when it is present
            // and strictly later.
            orderClosedata = maxBookDate != null && maxBookDate.after(closetime) ? maxBookDate : closetime;
            logger.info("关账时间为空-----maxBookDate：" + maxBookDate + "-----closetime：" + closetime);
        }
        logger.info("期间-----orderClosedata：" + orderClosedata);
        return orderClosedata;
    }

}
