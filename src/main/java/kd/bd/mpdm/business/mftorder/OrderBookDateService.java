/*
 * Works out the accounting dates on manufacturing order entries: the begin book date when work
 * starts and the close book date when an entry closes, and copies begin dates to the related logs
 * and material records. Production close dates are found through each manufacturing org's
 * accounting org, and inventory close dates come from close-account records; queryMaxBookDate
 * takes the later of the two, and queryBookDate moves a requested date to at least the day after
 * it. modBookDate calls doModBookDate, which loads the bills, builds both date maps through
 * makeupOrgDates, writes beginbookdate or closebookdate on the selected entries and their child
 * entries, and hands the bills back for saving. handleUnBeginBookDate and updateBeginDateToNull
 * clear begin dates and push the cleared values downstream. Date maps travel between methods under
 * the string keys "productOrgAndBookDateMap" and "maxInvOrgAndBookDateMap", so producers and
 * readers must use the same spelling.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.CostRelateHelper;
import kd.bd.mpdm.business.helper.InvBillHelper;
import kd.bd.mpdm.common.service.GetAcctCloseDate;
import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @desc 修改记账日期
 */
public class OrderBookDateService {
    /**
     * LOG
     */
    private static final Log logger = LogFactory.getLog(OrderBookDateService.class);
    private static final String KEY_BOOKDATE_EQUALS_BIZDATE = "INV0004";//业务和记账日期一致

    /**
     * 根据制造组织查询核算组织
     *
     * @return
     * @param produceOrgId 制造组织ID
     */
    public static long queryAccountingOrgByProduceOrg(long produceOrgId) {
        // Each call resolves a single manufacturing org, so callers that hold a set of orgs, such
        // as queryProductorgAndAccountingorgMap, make one lookup per org.
        return AcctOrgUtil.getAcctOrgByMftOrg(produceOrgId);
    }

    /**
     * 根据制造组织列表，查询<制造组织id,核算组织>
     *
     * @param productOrgs 主产品的制造组织集合
     * @return Map<Long, Long> <制造组织id,核算组织>
     */
    private static Map<Long, Long> queryProductorgAndAccountingorgMap(Set<Long> productOrgs) {
        // <制造组织id,核算组织>
        Map<Long, Long> productAndAccountingorgMap = new HashMap<>(16);
        // 根据制造组织id,查询核算组织
        if (null != productOrgs && productOrgs.size() > 0) {
            // The set must hold no null ids, because the unboxing on the next line needs a value;
            // each org is looked up on its own.
            for (Long productOrg : productOrgs) {
                long productOrgId = productOrg;
                // 查询出该主产品对应的核算组织
                long accountingOrgId = queryAccountingOrgByProduceOrg(productOrgId);
                // 放入Map
                productAndAccountingorgMap.put(productOrgId, accountingOrgId);
            }
        }
        // Returns an empty map for a null or empty set. Several manufacturing orgs may map to the
        // same accounting org, so values can repeat.
        return productAndAccountingorgMap;
    }

    /**
     * <生产组织，最新记账日期>
     *
     * @param productOrgs 主产品的制造组织集合
     * @return Map<Long, Date> <制造组织,最新记账日期>
     */
    public static Map<Long, Date> queryProductOrgAndBookDateMap(Set<Long> productOrgs) {
        // <制造组织，最新记账日期>
        Map<Long, Date> productOrgAndBookDateMap = new HashMap<>(16);
        // <制造组织,核算组织>
        if (null != productOrgs && productOrgs.size() > 0) {
            // Resolves the accounting org of each manufacturing org first, so that the close-date
            // query below runs once over the distinct accounting orgs.
            Map<Long, Long> productorgAndAccountingorgMap = OrderBookDateService
                    .queryProductorgAndAccountingorgMap(productOrgs);
            // 查询核算组织日期
            // 得到核算组织id
            // 准备数据
            Set<Long> acctOrgIds = new HashSet<>(16);
            if (null != productorgAndAccountingorgMap) {
                // 收集核算组织id
                for (Map.Entry<Long, Long> entry : productorgAndAccountingorgMap.entrySet()) {
                    // The set collapses repeated accounting orgs: if orgs 1 and 2 both map to
                    // accounting org 10, only 10 is sent to the date query.
                    acctOrgIds.add(entry.getValue());
                }
            }
            // 传入核算组织id,根据算法，返回<核算组织，最新记账日期>
            // 得到日期
            Map<Long, Date> accountingorgAndBookDateMap = GetAcctCloseDate.getAcctOrgCloseDate(acctOrgIds);
            // 对productorgAndAccountingorgMap数据迭代，得到productOrgAndBookDateMap
            if (null != productorgAndAccountingorgMap) {
                // For each manufacturing org, the date map is scanned for its accounting org. A
                // manufacturing org whose accounting org has no date gets no key at all, not a
                // null value, and queryMaxBookDate treats that the same as a missing date.
                for (Map.Entry<Long, Long> entry : productorgAndAccountingorgMap.entrySet()) {
                    // productOrg
                    long productOrgId = entry.getKey();
                    // accountingOrg
                    long accountingOrgId = entry.getValue();
                    if (null != accountingorgAndBookDateMap) {
                        // 从accountingorgAndBookDateMap中取出对应的日期
                        for (Map.Entry<Long, Date> dateEntry : accountingorgAndBookDateMap.entrySet()) {
                            // accountingOrg
                            long accountingOrgIdTemp = dateEntry.getKey();
                            // bookDate
                            Date bookDate = dateEntry.getValue();
                            // 放入列表
                            if (accountingOrgId == accountingOrgIdTemp) {
                                // The date is stored after DateUtils.getShortDate, the same step
                                // used for inventory close dates, so dates from both sources
                                // compare alike in queryMaxBookDate.
                                productOrgAndBookDateMap.put(productOrgId, DateUtils.getShortDate(bookDate));
                                // Map keys are unique, so the first match is the only one and the
                                // scan can stop.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return productOrgAndBookDateMap;
    }

    /**
     * <库存组织，库存关账日期>
     *
     * @param invOrgs 子件的库存组织集合
     * @return Map<Long, Date> <库存组织，库存关账日期>
     */
    public static Map<Long, Date> queryMaxInvOrgAndBookDateMap(Set<Long> invOrgs) {
        // <库存组织，最大记账日期（即库存关账日期）>
        Map<Long, Date> invOrgAndBookDateMap = new HashMap<>(16);
        // 判断invOrgs
        if (null != invOrgs && invOrgs.size() > 0) {
            // 使用批量查方法
            QFilter closeFilter = new QFilter("org.id", "in", invOrgs);
            // 添加过滤条件
            closeFilter.and(new QFilter("isdelete", "<>", true));
            // 执行查询
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("im_closeaccountrecord", "im_closeaccountrecord",
                        "closedate,org.id", closeFilter.toArray(), "closedate")) {
                // 遍历结果集，提取记录
                for (Row row : dataSet) {
                    // 获取库存组织id
                    long invOrgId = row.getLong("org.id");
                    // 获取库存关账日期
                    Date bookDate = row.getDate("closedate");
                    // 放入map
                    if (null != bookDate) {
                        // Rows come back ordered by closedate, so each put overwrites the org's
                        // earlier value and the map ends with the org's latest close date. For
                        // example, rows of 03-31 and then 04-30 for org 5 leave 04-30. Rows with a
                        // null closedate are skipped, so they never erase a date already found.
                        invOrgAndBookDateMap.put(invOrgId, DateUtils.getShortDate(bookDate));
                    }
                }
            }
        }
        // Returns an empty map for a null or empty set. Inventory orgs with no close record have
        // no key.
        return invOrgAndBookDateMap;
    }

    /**
     * 查询主产品的制造组织最新记账日期 与 子件的库存组织 最大记账日期
     * 取<库存关账日期>和<生产关账日期>最大值
     */
    public static Date queryMaxBookDate(long productOrgId, long invOrgId, Map<Long, Date> productOrgAndBookDateMap,
                                        Map<Long, Date> invOrgAndBookDateMap) {
        // 最大日期的对象
        Date maxBookDate = null;
        // 迭代productOrgAndBookDateMap
        for (Map.Entry<Long, Date> productBookDateEntry : productOrgAndBookDateMap.entrySet()) {
            // 取出productOrg
            long productOrgIdInEntry = productBookDateEntry.getKey();
            // 匹配productOrg
            if (productOrgId == productOrgIdInEntry) {
                // Keys are unique, so at most one entry matches. The result is the same as a
                // direct get on productOrgId, except that a null value is ignored.
                Date tempDate = productBookDateEntry.getValue();
                if (null != tempDate) {
                    if (null == maxBookDate) {
                        maxBookDate = tempDate;
                    } else {
                        // Keeps the later of the two dates. If the dates are equal, the current
                        // one stays.
                        maxBookDate = maxBookDate.after(tempDate) ? maxBookDate : tempDate;
                    }
                }
            }
        }
        // 迭代invOrgAndBookDateMap
        for (Map.Entry<Long, Date> invBookDateEntry : invOrgAndBookDateMap.entrySet()) {
            // 取出invOrg
            long invOrgIdInEntry = invBookDateEntry.getKey();
            // 匹配invOrg
            if (invOrgId == invOrgIdInEntry) {
                // Same matching as for the production map. Since maxBookDate may already hold the
                // production date, this step makes the result the later of the two sources.
                Date tempDate = invBookDateEntry.getValue();
                if (null != tempDate) {
                    if (null == maxBookDate) {
                        maxBookDate = tempDate;
                    } else {
                        maxBookDate = maxBookDate.after(tempDate) ? maxBookDate : tempDate;
                    }
                }
            }
        }
        // Returns null when neither map has a date for the given ids. An id of 0, which callers
        // use for a missing org, matches only if a map holds key 0. Example: production 03-31 and
        // inventory 04-30 give 04-30.
        return maxBookDate;
    }

    /**
     * 查询记账日期---取<库存关账日期>和<生产关账日期>最大值
     */
    public static Date queryBookDate(long productOrgId, long invOrgId, Map<Long, Date> productOrgAndBookDateMap,
                                     Map<Long, Date> invOrgAndBookDateMap, Date time) {
        // Stays null when time is null, even if close dates exist.
        Date beginBookDate = null;
        if (null != time) {
            // 得到<库存关账日期>和<生产关账日期>中的最大值
            Date maxBookDate = queryMaxBookDate(productOrgId, invOrgId, productOrgAndBookDateMap, invOrgAndBookDateMap);
            if (null != maxBookDate) {
                // 取<库存关账日期+1>和time最大的那个值
                Date theDayAfterMaxBookDate = theDayAfterMaxBookDate(maxBookDate);
                // Example: with a latest close date of 04-30, the day after is 05-01. A time of
                // 04-20 becomes 05-01, and a time of 05-10 stays 05-10. A time exactly equal to
                // the day after is not before it, so time itself is returned.
                if (time.before(theDayAfterMaxBookDate)) {
                    beginBookDate = theDayAfterMaxBookDate;
                } else {
                    beginBookDate = time;
                }
            } else {
                // With no close date known for either org, the requested time is used as it is.
                beginBookDate = time;
            }
        }
        return beginBookDate;
    }

    public static boolean bookDateEqualsBizDate() {
        return false;
    }

    /**
     * 根据所选的单据记录的entryid，查询单据以及能得到所有所需的参数
     * 进行数据的封装，返回封装数据对象（放入{map}进行 返回）
     * 查询<开始记账日期>---{productOrgAndBookDateMap,maxInvOrgAndBookDateMap}
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entityentryidList, DynamicObject[] data) {
        // The result always carries exactly two keys, even when both maps are empty.
        Map<String, Map<Long, Date>> result = new HashMap<>(2);
        // <库存组织，库存关账日期>
        Set<Long> invOrgs = new HashSet<>(16);
        // <生产组织，生产关账日期>
        Set<Long> productOrgs = new HashSet<>(16);
        for (int i = 0; i < ArrayUtils.getLength(data); i++) {
            // Tracks whether this bill has any selected entry. The bill's production org is
            // collected only in that case, so unselected bills trigger no close-date lookup.
            boolean billSelectFlag = false;
            DynamicObject mftorderBill = data[i];
            // 获取分录id
            DynamicObjectCollection entryCols = mftorderBill.getDynamicObjectCollection("treeentryentity");
            // Entries are matched by their own id only. Unlike doModBookDate, a child entry is not
            // picked up through its parent's pid here, so its inventory org is collected only if
            // its own id is in the set.
            for (DynamicObject entry : entryCols) {
                long entryId = entry.getLong("id");
                // 判断该分录是否选中
                if (entityentryidList.contains(entryId)) {
                    // 如果选中--将选中标记为true
                    billSelectFlag = true;
                    // 选中后，取出生产入库组织invOrgId，存起来
                    DynamicObject invOrgDyn = entry.getDynamicObject("inwardept");
                    // Selected entries without an inwardept add no inventory org. Their inventory
                    // close date then counts as missing in queryMaxBookDate.
                    if (null != invOrgDyn) {
                        invOrgs.add(invOrgDyn.getLong("id"));
                    }
                }
            }
            // The bill's header org is treated as the production org of all its selected entries.
            if (billSelectFlag) {
                DynamicObject orgDyn = mftorderBill.getDynamicObject("org");
                if (null != orgDyn) {
                    // 将产品组织orgId取出来，存起来
                    productOrgs.add(orgDyn.getLong("id"));
                }
            }
        }
        // 查询出<生产组织，生产关账日期>
        Map<Long, Date> productOrgAndBookDateMap = queryProductOrgAndBookDateMap(productOrgs);
        // 查询出<库存组织，库存关账日期>(取最大值)
        Map<Long, Date> maxInvOrgAndBookDateMap = queryMaxInvOrgAndBookDateMap(invOrgs);
        // 放入map---key:productOrgAndBookDateMap,maxInvOrgAndBookDateMap  返回给调用者
        result.put("productOrgAndBookDateMap", productOrgAndBookDateMap);
        // Callers read these maps back by the same string keys, for example doModBookDate right
        // after this call.
        result.put("maxInvOrgAndBookDateMap", maxInvOrgAndBookDateMap);
        return result;
    }

    /**
     * @param compareBookDate 比对的单据日期，早于 记账日期+1 即为跨期
     * @param bookDate        关账日期
     */
    public static boolean isIntertemporal(Date compareBookDate, Date bookDate) {
        // False unless both dates are present. Otherwise true when compareBookDate falls before
        // bookDate plus one day. Example: with bookDate 04-30 00:00 the limit is 05-01 00:00, so
        // 04-30 10:00 is intertemporal and 05-01 00:00 is not.
        boolean result = false;
        if (null != compareBookDate && null != bookDate && compareBookDate.before(theDayAfterMaxBookDate(bookDate))) {
            result = true;
        }
        return result;
    }

    /**
     * Returns null for a null date. Otherwise it adds one calendar day in the default time zone
     * and keeps the time of day. GregorianCalendar rolls over month and year ends, so 12-31
     * becomes 01-01 of the next year.
     */
    public static Date theDayAfterMaxBookDate(Date date) {
        // 取<库存关账日期+1>
        Date theDayAfterMaxBookDate = null;
        if (null != date) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, 1);
            theDayAfterMaxBookDate = calendar.getTime();
        }
        return theDayAfterMaxBookDate;
    }

    /**
     * 查询记账日期
     *
     * @param manubill     单据
     * @param entry        分录
     * @param time         工单[报工开始日期]/生产订单[计划开工日期]/报工单[实际开工时间]
     * @param field        需要批量修改的记账日期字段，可传：beginbookdate,closebookdate
     * @param iscompareFlag 是否选中
     * @param compareDate   比对的日期：计划开工日期/开工时间
     * @param fillDate      填充日期：当新关闭记账日期早于开始记账日期时，是否填充日期--true 填充，false 不填充
     */
    public static Date queryBookDateWithCompare(DynamicObject manubill, DynamicObject entry,
                                                Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap,
                                                Date time, String field, boolean iscompareFlag, Date compareDate, boolean fillDate) {
        // 库存组织id invOrgId
        long invOrgId = 0;
        // 得到分录中的<生产入库组织>
        DynamicObject invOrgDyn = entry.getDynamicObject("inwardept");
        // A missing inwardept leaves the id at 0, so usually only the production close date can
        // apply to this entry.
        if (null != invOrgDyn) {
            invOrgId = invOrgDyn.getLong("id");
        }
        // 生产组织id productOrgId
        long orgId = 0;
        // The production org is read from the bill header, not the entry. A missing org leaves 0.
        DynamicObject orgDyn = manubill.getDynamicObject("org");
        if (null != orgDyn) {
            orgId = orgDyn.getLong("id");
        }
        // 分录里面的开始记账日期
        Date bookDateInEntry = null;
        // 得到<库存关账日期>和<生产关账日期>中的最大值
        Date maxBookDate = queryMaxBookDate(orgId, invOrgId, productOrgAndBookDateMap,
                maxInvOrgAndBookDateMap);
        // maxBookDate is computed here because it feeds the intertemporal check below.
        // queryBookDate works it out again on its own.
        logger.info("queryBookDateWithCompare---maxBookDate--" + maxBookDate);
        // 如果最小计划开工日期/开工时间 比 记账日期小--取空
        if (!iscompareFlag || !isIntertemporal(compareDate, maxBookDate)) {
            // 查询记账日期---取<库存关账日期>和<生产关账日期>最大值
            bookDateInEntry = queryBookDate(orgId, invOrgId, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, time);
        }
        // At this point the value is null if a comparison was requested and compareDate fell
        // before maxBookDate plus one day. It is also null if time was null.
        logger.info("queryBookDateWithCompare---bookDateInEntry--" + bookDateInEntry);
        // 与分录中对应的记账日期比对，先后顺序不符时置空（或按fillDate填充开始记账日期）
        if (null != bookDateInEntry) {
            // A begin date must not fall after the entry's existing closebookdate. Both sides pass
            // through getShortDate, so only the day part matters. Example: computed 05-03 against
            // a closebookdate of 05-01 gives null.
            if ("beginbookdate".equals(field)) {
                Date closeBookDate = entry.getDate("closebookdate");// 关账记账日期
                if (null != closeBookDate &&
                        DateUtils.getShortDate(bookDateInEntry).after(DateUtils.getShortDate(closeBookDate))) {
                    bookDateInEntry = null;
                }
            } else if ("closebookdate".equals(field)) {
                // A close date must not fall before the entry's existing beginbookdate. Example:
                // with a begin date of 05-03 and a computed close date of 05-01, fillDate true
                // yields 05-03 and fillDate false yields null.
                Date beginBookDate = entry.getDate("beginbookdate");// 开始记账日期
                if (null != beginBookDate &&
                        DateUtils.getShortDate(bookDateInEntry).before(DateUtils.getShortDate(beginBookDate))) {
                    if (fillDate) {
                        // 开始日期大于关账日期，则填充成一样的值
                        bookDateInEntry = beginBookDate;
                    } else {
                        bookDateInEntry = null;
                    }
                }
            }
        }
        // The value is not written to the entry here. Callers decide where to set it.
        return bookDateInEntry;
    }

    /**
     * 是否需反填 开始记录账日期
     *
     * @param mtfOrderChangeEntry 变更日志分录
     * @param manuBills           工单、生产订单、报工单
     * @return
     */
    public static boolean isXbillFillBeginBookDate(DynamicObject mtfOrderChangeEntry, DynamicObject[] manuBills,
                                                   String orderEntity) {
        // Both arguments must be present for the checks below to run.
        boolean flag = false;
        if (null != mtfOrderChangeEntry && null != manuBills) {
            String productType = mtfOrderChangeEntry.getString("producttype"); // 产品类型
            String changetype = mtfOrderChangeEntry.getString("changetype"); // 变更类型
            // The source entry id is used to find the order entry that this change-log entry
            // points at.
            long mftorderEntryId = mtfOrderChangeEntry.getLong("srcbillentryid");

            DynamicObject mftorderEntry = null;
            DynamicObject mftorderBill = null;
            // Bills are scanned in order and the first entry whose id equals the source entry id
            // wins. Null bills are skipped.
            for (DynamicObject bill : manuBills) {
                if (null != bill) {
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : entrys) {
                        long entryId = entry.getLong("id");
                        if (mftorderEntryId == entryId) {
                            mftorderEntry = entry;
                            mftorderBill = bill;
                            // This break leaves only the entry loop. The check below then stops
                            // the scan over the bills.
                            break;
                        }
                    }
                }

                if (mftorderEntry != null) {
                    break;
                }
            }

            String taskstatus = null == mftorderEntry ? "A" : mftorderEntry.getString("taskstatus");
            // Stays null when no source entry was found, which makes the method return false at
            // the begin-date check below.
            Date beginbookdate = null == mftorderEntry ? null : mftorderEntry.getDate("beginbookdate");
            logger.info("isXbillFillBeginBookDate---工单开工记账日期--" + beginbookdate);
            // Only product type "C", the main product, qualifies. Any other type, including null,
            // returns false.
            if (!StringUtils.equals("C", productType)) {
                logger.info("isXbillFillBeginBookDate---不是主产品，变更日志记账日期不赋值--productType:" + productType);
                return false;
            }
            if (beginbookdate == null) {
                logger.info("isXbillFillBeginBookDate---工单开工记账日期为空，变更日志记账日期不赋值----");
                return false;
            }
            // True only for a main-product change entry whose source entry already has a begin
            // book date.
            return true;
        }
        // When either argument is null, the method returns true without any check.
        return true;
    }

    /**
     * 是否需反填 开始记录账日期
     *
     * @param mtfOrderChangeEntry 变更日志分录
     * @param manuBills           工单、生产订单、报工单
     * @return
     */
    public static boolean isXbillFillBeginBookDate(DynamicObject mtfOrderChangeEntry, DynamicObject[] manuBills) {
        // The same check, with orderEntity fixed to "pom_mftorder".
        return isXbillFillBeginBookDate(mtfOrderChangeEntry, manuBills, "pom_mftorder");
    }

    /**
     * 根据勾选更新修改记账日期
     *
     * @param manuEntryidSet  修改记账日期的分录
     * @param modetype        修改开始记账日期：beginbookdate,修改关闭记账日期：closebookdate
     * @param pageEntity      页面实体
     * @param opType          开工（beginwork），关闭（shut）
     */
    public static void modBookDate(Set<Long> manuEntryidSet, String modetype, String pageEntity, String opType) {
        // Nothing is loaded or saved when the entry set is empty or any string is blank. The set
        // itself must not be null. Saving happens here, after doModBookDate has changed the bills
        // in memory.
        if (!manuEntryidSet.isEmpty() && !StringUtils.isBlank(pageEntity) && !StringUtils.isBlank(modetype)
                && !StringUtils.isBlank(opType)) {
            // 执行更新逻辑
            DynamicObject[] manuBills = doModBookDate(manuEntryidSet, modetype, pageEntity, opType);
            // 保存
            SaveServiceHelper.update(manuBills);
        }
    }

    /**
     * 执行更新逻辑
     *
     * @param manuEntryidSet
     * @param modetype
     * @return
     */
    public static DynamicObject[] doModBookDate(Set<Long> manuEntryidSet, String modetype, String pageEntity,
                                                String opType) {
        // The same guard as modBookDate. The else path returns an empty array, so the caller's
        // save has nothing to write.
        if (!manuEntryidSet.isEmpty() && !StringUtils.isBlank(pageEntity) && !StringUtils.isBlank(modetype)
                && !StringUtils.isBlank(opType)) {
            // 根据分录id，查询出来单据信息
            DynamicObject[] manuBills = OrderCommonService.queryManuBills(manuEntryidSet, pageEntity);
            // For any other opType the bills are loaded but returned unchanged.
            if ("beginwork".equals(opType) || "shut".equals(opType)) {
                // <生产组织，生产关账日期>
                Map<Long, Date> productOrgAndBookDateMap = null;// 适用于：beginbookdate，closebookdate
                // 适用于：beginbookdate
                // <库存组织，库存关账日期>
                Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
                // 分录id，开始记账日期  工单/生产订单/报工单
                Map<Long, Date> orderEntryIdAndBookDateMap = new HashMap<>(16);
                // Maps each bill id to its bill so that updateXBillAndSBills can find child
                // entries when it passes begin dates on.
                Map<Long, DynamicObject> orderMap = new HashMap<>(16);
                // 当前选中的单据与分录 <-->（生产组织，生产关账日期）（库存组织，库存总账关账日期）
                Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(manuEntryidSet, manuBills);
                // Both maps come from the same makeupOrgDates call and are keyed by org id.
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
                // The begin-date branch. Only the modetype values "beginbookdate" and
                // "closebookdate" change anything.
                if ("beginbookdate".equals(modetype)) {// 开始记账日期
                    // 取成本关账组主表一级核算组织关账期间
                    Set<Long> orgIds = new HashSet<>(16);
                    // The first pass only collects orgs of initial bills, so that cost close dates
                    // are fetched in one call instead of once per bill.
                    for (DynamicObject manuBill : manuBills) {
                        if (null != manuBill) {
                            // containsProperty is checked first, so bill types without the
                            // isinitbill field count as not initial.
                            boolean isinitbill = manuBill.containsProperty("isinitbill")
                                    && manuBill.getBoolean("isinitbill");
                            if (isinitbill) {
                                Long orgID = MpdmDyObjUtils.getDyObjId(manuBill.get("org"));
                                if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
                                    orgIds.add(orgID);
                                }
                            }
                        }
                    }
                    // key:orgID, value: 一级核算组织关账日期
                    Map<Long, Date> orgId_costSubOneDateMap = CostRelateHelper.getCostSubOneDateMap(orgIds);
                    // The second pass sets dates. Each non-null bill is also registered in
                    // orderMap, whether or not any of its entries is selected.
                    for (DynamicObject manuBill : manuBills) {
                        if (null != manuBill) {
                            boolean isinitbill = manuBill.containsProperty("isinitbill")
                                    && manuBill.getBoolean("isinitbill");
                            Long orgID = MpdmDyObjUtils.getDyObjId(manuBill.get("org"));
                            DynamicObjectCollection orderEntryCols = manuBill
                                    .getDynamicObjectCollection("treeentryentity");
                            // 取出每一个单据,以便为下游单据填写开始记账日期
                            orderMap.put(manuBill.getLong("id"), manuBill);
                            // An entry is handled if its own id or its parent's pid is selected,
                            // so selecting a main entry also updates its child entries.
                            for (DynamicObject orderEntry : orderEntryCols) {
                                long orderEntryId = orderEntry.getLong("id");
                                long orderEntryPid = orderEntry.getLong("pid");
                                // 未勾选，不做处理
                                if (!manuEntryidSet.contains(orderEntryId) && !manuEntryidSet.contains(orderEntryPid)) {
                                    continue;
                                }
                                Date beginBookDate = null;
                                // The start work time is the time passed to
                                // queryBookDateWithCompare, so it drives the computed begin date.
                                Date startworktime = orderEntry.getDate("startworktime");// 开工时间
                                String startworktimeStr = null == startworktime ? "" : DateUtils.transDate(
                                        startworktime);// 开工时间
                                logger.info(String.format("modBookDateService startworktime:%s", startworktimeStr));
                                DynamicObject entryTemp = OrderCommonService.matchEntryInfo(orderEntry,
                                        orderEntryCols);// 当前分录信息
                                // iscompareFlag is false here, so the intertemporal check is
                                // skipped. The result is the later of startworktime and the
                                // later production or inventory close date plus one day. It is null when
                                // startworktime is null, or when it falls after the entry's
                                // closebookdate.
                                beginBookDate = queryBookDateWithCompare(manuBill, entryTemp, productOrgAndBookDateMap,
                                        maxInvOrgAndBookDateMap, startworktime, "beginbookdate", false, null, false);
                                // 如果是初始化单据，则以关账组主表记账日期赋值
                                if (isinitbill) {
                                    // For initial bills, the computed date is replaced by the cost
                                    // close date of the bill's org. This value is null when the
                                    // cost map has no date for that org.
                                    beginBookDate = orgId_costSubOneDateMap.get(orgID);
                                }
                                // The date is stored after getShortDate, or the field is cleared
                                // when no date came out.
                                orderEntry.set("beginbookdate",
                                        beginBookDate != null ? DateUtils.getShortDate(beginBookDate) : null);
                                String productType = orderEntry.getString("producttype");// 产品类型:主产
                                // Only main-product entries of initial bills are recorded for
                                // downstream updates. A null date is recorded too, which later
                                // clears the downstream begin dates.
                                if ("C".equals(productType) && isinitbill) {
                                    // 初始化单据的主产品记录开工记账日期，用于反填下游
                                    orderEntryIdAndBookDateMap.put(orderEntryId,
                                            beginBookDate != null ? DateUtils.getShortDate(beginBookDate) : beginBookDate);// 为空也传
                                }
                            }
                        }
                    }

                    // Non-initial bills never enter this map, so downstream records are touched
                    // only when an initial bill had a main-product entry.
                    if (!orderEntryIdAndBookDateMap.isEmpty()) {
                        // 为下游解锁日志、工序自关账日志、生换料记录反填 开工记账日期
                        updateXBillAndSBills(orderEntryIdAndBookDateMap, orderMap, pageEntity);
                    }
                }
                // The close-date branch. It reads the begin date that an earlier begin-date run
                // stored on the entry.
                if ("closebookdate".equals(modetype)) {// 关账记账日期
                    // Collects the ids of every entry of every bill, selected or not, so that one
                    // batch query covers parents and children alike.
                    Set<Long> entryIds = new HashSet<>(2);
                    Map<Long, List<Long>> mainEntryAndSecondEntry = new HashMap<>();
                    for (DynamicObject manuBill : manuBills) {
                        DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntryCols) {
                            entryIds.add(orderEntry.getLong("id"));
                            long orderEntryPid = orderEntry.getLong("pid");
                            if (orderEntryPid != 0) {
                                // Maps each parent entry id to its child entry ids. Entries with
                                // pid 0 are treated as top-level and added as keys only through
                                // their children.
                                List<Long> secondEntry = mainEntryAndSecondEntry.computeIfAbsent(orderEntryPid,
                                        k -> new ArrayList<Long>());
                                secondEntry.add(orderEntry.getLong("id"));
                            }
                        }
                    }

                    // One batch query gets the inventory book dates of all collected entries,
                    // keyed by entry id. The entity name is taken from the first bill.
                    Map<Long, Date> mftEntryId_maxInvBookDateMap = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(
                            true, manuBills[0].getDataEntityType().getName(), entryIds);
                    for (DynamicObject manuBill : manuBills) {
                        if (null != manuBill) {
                            DynamicObjectCollection orderEntryCols = manuBill
                                    .getDynamicObjectCollection("treeentryentity");
                            for (DynamicObject orderEntry : orderEntryCols) {
                                long orderEntryId = orderEntry.getLong("id");
                                long orderEntryPid = orderEntry.getLong("pid");
                                // 未勾选，不做处理
                                if (!manuEntryidSet.contains(orderEntryId) && !manuEntryidSet.contains(orderEntryPid)) {
                                    continue;
                                }
                                // The close time is passed to InvBillHelper together with
                                // maxBookDate. That helper decides the final close date.
                                Date closetime = orderEntry.getDate("closetime");// 关闭时间/自关账日期
                                // 查询出【最大】【最新】的库存记账日期
                                Date maxBookDate = getMaxBookDate(mainEntryAndSecondEntry, orderEntryId, orderEntryPid,
                                        mftEntryId_maxInvBookDateMap);
                                logger.info("自动关闭-----maxBookDate：" + maxBookDate);
                                Date beginBookDate = orderEntry.getDate("beginbookdate");// 开始记账日期
                                // Entries without a begin book date are left without a close date,
                                // since a close date needs a begin date to follow.
                                if (beginBookDate == null) {
                                    logger.info("自动关闭-----开工记账日期为空，跳过关闭记账日期赋值，orderEntryId：" + orderEntryId);
                                    continue;
                                }
                                Long orgID = MpdmDyObjUtils.getDyObjId(manuBill.get("org"));
                                Date beforCloseBookDate = orderEntry.getDate("closebookdate");// 之前赋值的关闭记账日期
                                Map<String, Object> closeMap = new HashMap<>(16);
                                closeMap.put("maxBookDate", maxBookDate);
                                closeMap.put("closetime", closetime);
                                // The helper gets the org, the latest inventory book date, the
                                // close time and the previously stored close book date. It returns
                                // whether to update and the date to use.
                                Map<String, Object> calCloseTime = InvBillHelper.isCalCloseTime(orgID, closeMap,
                                        beforCloseBookDate);
                                logger.info("自动关闭-----calCloseTime：" + calCloseTime);
                                Object isUpdateCloseDate = calCloseTime.get("isUpdateCloseDate");
                                Object orderClosedate = calCloseTime.get("orderClosedate");
                                // The field changes only when the helper returns Boolean true and
                                // a date. Otherwise the earlier closebookdate stays as it is.
                                if (isUpdateCloseDate != null && (Boolean) isUpdateCloseDate && orderClosedate != null) {
                                    Date closeBookDate = DateUtils.getShortDate((Date) orderClosedate);
                                    orderEntry.set("closebookdate", closeBookDate);
                                }
                            }
                        }
                    }
                }
            }
            // Changes exist only in memory on the returned bills. modBookDate saves them.
            return manuBills;
        }
        return new DynamicObject[0];
    }

    /**
     * 获取最大记账日期
     *
     * @param mainEntryAndSecondEntry
     * @param orderEntryId
     * @param orderPid
     * @param mftEntryId_maxInvBookDateMap
     * @return
     */
    private static Date getMaxBookDate(Map<Long, List<Long>> mainEntryAndSecondEntry, long orderEntryId, long orderPid,
                                       Map<Long, Date> mftEntryId_maxInvBookDateMap) {
        // Starts from the entry's own date. The branch below then widens it, either to its
        // children (for a main entry) or to its parent (for a child entry).
        Date maxBookDate = mftEntryId_maxInvBookDateMap.get(orderEntryId);
        List<Long> secondEntrys = mainEntryAndSecondEntry.get(orderEntryId);
        // For a main entry with children, takes the latest date among itself and its children.
        // Example: main 10 at 04-01 with children 11 at 04-05 and 12 with no date gives 04-05.
        if (secondEntrys != null && secondEntrys.size() > 0) {
            for (Long second : secondEntrys) {
                Date secondBookDate = mftEntryId_maxInvBookDateMap.get(second);
                if (secondBookDate != null) {
                    if (maxBookDate == null) {
                        maxBookDate = secondBookDate;
                    } else {
                        // On equal dates the existing value stays.
                        maxBookDate = secondBookDate.after(maxBookDate) ? secondBookDate : maxBookDate;
                    }
                }
            }
        } else {
            // For an entry with no children, the parent's date is also considered. Example: child
            // 11 at 04-05 with parent 10 at 04-01 gives 04-05. A top-level entry without children
            // looks up key 0 here, which normally has no date.
            Date mainBookDate = mftEntryId_maxInvBookDateMap.get(orderPid);
            if (mainBookDate != null) {
                if (maxBookDate == null) {
                    maxBookDate = mainBookDate;
                } else {
                    maxBookDate = mainBookDate.after(maxBookDate) ? mainBookDate : maxBookDate;
                }
            }
        }
        // Null when neither the entry nor its relatives have a date in the map.
        return maxBookDate;
    }

    /**
     * 是否存在审核（复核）状态的下游单据
     *
     * @param orderEntity      生产订单/工单/报工单/委外订单
     * @param orderEntryId     来源分录id
     * @return boolean
     */
    public static boolean hasAuditedDownStreamBill(String orderEntity, long orderEntryId) {
        // 出库单
        String targetEntityNumber = getProOrderEntity(orderEntity, "proorder");
        // Downstream kinds are checked in a fixed order: outbound bills, inbound bills, order
        // reports, process reports. The method returns on the first audited hit, and status "C"
        // counts as audited.
        if (StringUtils.isNotEmpty(targetEntityNumber)) {
            QFilter qf = new QFilter("billentry.manuentryid", "=", orderEntryId);
            qf.and(new QFilter("billstatus", "=", "C"));
            if (QueryServiceHelper.exists(targetEntityNumber, new QFilter[]{qf})) {
                return true;
            }
        }
        // 入库单
        String manuinEntity = getProOrderEntity(orderEntity, "inbill");
        // An unmapped orderEntity gives an empty entity key, so that downstream kind is skipped
        // instead of queried.
        if (StringUtils.isNotEmpty(manuinEntity)) {
            QFilter qf = new QFilter("billentry.manuentryid", "=", orderEntryId);
            qf.and(new QFilter("billstatus", "=", "C"));
            if (QueryServiceHelper.exists(manuinEntity, new QFilter[]{qf})) {
                return true;
            }
        }
        // 工单报工 和 生产订单报工
        String reportEntity = getProOrderEntity(orderEntity, "orderreport");
        if (StringUtils.isNotEmpty(reportEntity)) {
            // This filter compares the report's entry id field against the id as a string, while
            // the other three filters pass the long value.
            QFilter qf = new QFilter("sumentry.mftentryid", "=", String.valueOf(orderEntryId));
            qf.and(new QFilter("billstatus", "=", "C"));
            if (QueryServiceHelper.exists(reportEntity, new QFilter[]{qf})) {
                return true;
            }
        }
        // 工序报工
        String processReportEntity = getProOrderEntity(orderEntity, "processreport");
        if (StringUtils.isNotEmpty(processReportEntity)) {
            // Process reports link through manufactureentryid rather than the fields used by the
            // other bill kinds.
            QFilter qf = new QFilter("sumentry.manufactureentryid", "=", orderEntryId);
            qf.and(new QFilter("billstatus", "=", "C"));
            if (QueryServiceHelper.exists(processReportEntity, new QFilter[]{qf})) {
                return true;
            }
        }
        // False when no mapped downstream bill is audited, or when orderEntity maps to nothing.
        return false;
    }

    /**
     * 获取不同来源单据对应的下游关联单据编码
     *
     * @param orderEntity  来源页面实体编码 om_mftorder pom_mftorder prop_mftorder
     * @param targetEntity 下游单据编码类型（proorder/inbill/orderreport/processreport）
     * @return java.lang.String
     */
    public static String getProOrderEntity(String orderEntity, String targetEntity) {
        // 配置关联生产出/退库单页面编码
        Map<String, String> proOrderMap = new HashMap<>(8);
        // The lookup maps are rebuilt on every call. Example: ("pom_mftorder", "inbill") resolves
        // to "im_mdc_mftmanuinbill", and "om_mftorder" always resolves to its own om_ and
        // im_mdc_om entities where one exists.
        proOrderMap.put("om_mftorder", "im_mdc_omoutbill");
        proOrderMap.put("pom_mftorder", "im_mdc_mftproorder");
        proOrderMap.put("prop_mftorder", "im_mdc_mftproorder");
        // 配置关联生产入库单页面编码
        Map<String, String> inbillMap = new HashMap<>(8);
        inbillMap.put("om_mftorder", "im_mdc_omcmplinbill");
        inbillMap.put("pom_mftorder", "im_mdc_mftmanuinbill");
        inbillMap.put("prop_mftorder", "im_mdc_mftmanuinbill");
        // 配置关联工单/生产订单报工单页面编码
        Map<String, String> orderReportMap = new HashMap<>(8);
        orderReportMap.put("om_mftorder", "pom_mftorderreport");
        // Both om_mftorder and pom_mftorder share the same order report entity. Only prop_mftorder
        // has its own.
        orderReportMap.put("pom_mftorder", "pom_mftorderreport");
        orderReportMap.put("prop_mftorder", "prop_mftorderreport");
        // 配置关联工序报工页面编码
        Map<String, String> processReportMap = new HashMap<>(8);
        processReportMap.put("om_mftorder", "om_processreport");
        processReportMap.put("pom_mftorder", "sfc_processreportbill");
        processReportMap.put("prop_mftorder", "prop_processreportbill");
        // 源单据页面
        Map<String, String> targetMap;
        switch (targetEntity) {
            case "proorder":
                targetMap = proOrderMap;
                break;
            case "inbill":
                targetMap = inbillMap;
                break;
            case "orderreport":
                targetMap = orderReportMap;
                break;
            case "processreport":
                targetMap = processReportMap;
                break;
            // An unknown targetEntity returns an empty string. hasAuditedDownStreamBill reads that
            // as nothing to check.
            default:
                return "";
        }
        // An unknown orderEntity also returns an empty string instead of null.
        return targetMap.getOrDefault(orderEntity, "");
    }

    /**
     * handleUnBeginBookDate
     *
     * @param updateEntryIds 反开工的entryid
     *                       <p>
     *                       目标:
     *                       1.更新工单分录解锁日志开始记账日期
     *                       2.更新工单工序分录自关账日志开始记账日期
     *                       3.更新工单/生产订单分录开工记账日期
     */
    public static void handleUnBeginBookDate(String entryKey, Set<Long> updateEntryIds) {
        // 查询出来单据信息
        DynamicObject[] manuBills = OrderCommonService.queryManuBills(updateEntryIds, entryKey);
        // 需要清空记账日期的分录id
        Set<Long> clearEntryIds = new HashSet<>();
        for (DynamicObject manuBill : manuBills) {
            // Null bills from the load are skipped.
            if (manuBill == null) continue;
            // 逐行获取记录
            DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryCols) {
                long entryId = orderEntry.getLong("id");
                long entryPid = orderEntry.getLong("pid");
                // Entries are handled if selected themselves or if their parent is selected, so
                // child entries of a main entry are cleared together with it.
                if (!updateEntryIds.contains(entryId) && !updateEntryIds.contains(entryPid)) {
                    continue;
                }
                // 当前的开工记账日期
                Date beginbookdate = orderEntry.getDate("beginbookdate");
                // Entries that already have no begin date are left alone.
                if (beginbookdate == null) {
                    continue;
                }
                // 判断是否存在审核（复核）状态去向单据，有则不需要赋空记账日期
                boolean hasAuditedDownStream = OrderBookDateService.hasAuditedDownStreamBill(entryKey, entryId);
                if (!hasAuditedDownStream) {
                    clearEntryIds.add(entryId);
                }
            }
        }
        if (!clearEntryIds.isEmpty()) {
            logger.info("反开工清空记账日期-entryIds:" + clearEntryIds);
            // clearEntryIds may include child ids, which updateBeginDateToNull then clears by
            // exact id.
            updateBeginDateToNull(entryKey, clearEntryIds);
        }
    }

    /**
     * updateBeginDateToNull
     * <p>
     * 目标:
     * 1.更新工单分录解锁日志开始记账日期
     * 2.更新工单工序分录自关账日志开始记账日期
     * 3.更新工单/生产订单分录开工记账日期
     *
     * @param orderEntity
     * @param updateEntryIds
     */
    public static void updateBeginDateToNull(String orderEntity, Set<Long> updateEntryIds) {
        // A null or empty set ends the call before any load or save.
        if (CollectionUtils.isEmpty(updateEntryIds)) {
            return;
        }
        // 根据分录id，查询出来单据信息
        DynamicObject[] manuBills = OrderCommonService.queryManuBills(updateEntryIds, orderEntity);
        // 下游单据统一处理 OrderEntryId
        Map<Long, Date> orderEntryIdAndBookDateMap = new HashMap<>();
        // 遍历工单分录，批量修改开工记账日期为空
        for (DynamicObject manuBill : manuBills) {
            // 逐行获取记录
            DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
            // Bills are reloaded by the ids to clear, and every entry of each bill is visited.
            for (DynamicObject treeEntry : orderEntryCols) {
                // 分录id
                long entryId = treeEntry.getLong("id");
                // 子分录对应的分录Pid
                long entryPid = treeEntry.getLong("pid");
                // Matching is by exact id only, with no pid expansion. Child entries must already
                // be in the set, as handleUnBeginBookDate provides.
                if (updateEntryIds.contains(entryId)) { // 只处理需要清空的分录
                    treeEntry.set("beginbookdate", null);// 修改为空之后保存
                    // A null value is the signal downstream: updateXbills, updateSBills and
                    // updateSegres clear their date when the mapped value is null.
                    orderEntryIdAndBookDateMap.put(entryId, null);
                }
            }
        }
        // 保存
        SaveServiceHelper.update(manuBills);

        // 更新下游解锁日志、工序自关账日志、生换料记录
        OrderBookDateService.updateXBillAndSBills(orderEntity, updateEntryIds, orderEntryIdAndBookDateMap);
    }

    /**
     * Widens the entry set to the child entries of the given entries, with each child taking its
     * parent's date, then delegates to the set-based overload. Both the set and the map passed in
     * may grow.
     */
    public static void updateXBillAndSBills(Map<Long, Date> orderEntryIdAndBookDateMap,
                                            Map<Long, DynamicObject> orderMap, String orderEntity) {
        // 下游全部单据范围
        Set<Long> orderEntryIds = new HashSet<>(16);
        // The starting set holds only the keys of the date map, that is, the main-product entries
        // recorded by doModBookDate.
        for (Map.Entry<Long, Date> entrySet : orderEntryIdAndBookDateMap.entrySet()) {
            orderEntryIds.add(entrySet.getKey());
        }
        if (!orderEntryIds.isEmpty()) {
            for (Map.Entry<Long, DynamicObject> mapEntry : orderMap.entrySet()) {
                DynamicObject orderBill = mapEntry.getValue();
                if (null != orderBill) {
                    DynamicObjectCollection entryCols = orderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : entryCols) {
                        long entryId = entry.getLong("id");
                        long entryPid = entry.getLong("pid");
                        // A child whose pid is in the set is added, and its date is overwritten
                        // with the parent's, including a null parent date.
                        if (orderEntryIds.contains(entryPid)) {
                            orderEntryIds.add(entryId);
                            // 设置子分录的时间，使用主分录的
                            orderEntryIdAndBookDateMap.put(entryId, orderEntryIdAndBookDateMap.get(entryPid));
                        }
                    }
                }
            }
            // 为下游解锁日志、工序自关账日志、生换料记录反填 开工记账日期
            updateXBillAndSBills(orderEntity, orderEntryIds, orderEntryIdAndBookDateMap);
        }
    }

    /**
     * Runs the three downstream updates in a fixed order: unlock logs, self-close logs, then
     * material replacement records. The whole step is skipped if either the ids or the map is
     * empty. A map holding only null values is not empty, so the clearing path still runs.
     */
    public static void updateXBillAndSBills(String orderEntity, Set<Long> updateEntryIds,
                                            Map<Long, Date> orderEntryIdAndBookDateMap) {
        if (!updateEntryIds.isEmpty() && !orderEntryIdAndBookDateMap.isEmpty()) {
            // 1、根据分录id，批量修改分录对应的工单解锁日志
            updateXbills(orderEntity, updateEntryIds, orderEntryIdAndBookDateMap);
            // 2、根据分录id，批量修改分录对应工序/工票自关账日志的开工记账日期
            updateSBills(orderEntity, updateEntryIds, orderEntryIdAndBookDateMap);
            // 3、根据分录id，修改生换料的记录
            updateSegres(orderEntity, updateEntryIds, orderEntryIdAndBookDateMap);
        }
    }

    /**
     * 根据orderEntryIds（分录id）,修改分录对应工单解锁日志
     *
     * @param orderEntity
     * @param orderEntryIds
     */
    public static void updateXbills(String orderEntity, Set<Long> orderEntryIds,
                                    Map<Long, Date> orderEntryIdAndBookDateMap) {
        // The log entity key is resolved from the order entity. An empty key means this order type
        // has no unlock log, and nothing is loaded or saved.
        String xorderlog = ManuSysParameterUtil.getAnotherEntryKey("xorderlog", orderEntity);
        if (StringUtils.isEmpty(xorderlog)) {
            return;
        }
        // Only the source entry id and begin date are loaded, and only those are read or set
        // below.
        QFilter xqfilter = new QFilter("srcbillentryid", "in", orderEntryIds);
        // 工单、生产订单分录id对应的工单解锁日志
        DynamicObject[] xbills = BusinessDataServiceHelper.load(xorderlog, "srcbillentryid,beginbookdate",
                xqfilter.toArray());
        for (DynamicObject xbill : xbills) {
            long orderEntryId = xbill.getLong("srcbillentryid");
            // The loaded logs were already filtered by these ids, so this check is only a second
            // guard.
            if (orderEntryIds.contains(orderEntryId)) {
                Date date = orderEntryIdAndBookDateMap.get(orderEntryId);
                // A null mapped date means clearing. The log's begin date is cleared even if it
                // had a value.
                if (date == null) {// 清空开工记账日期的情况，解锁日志的开工记账日期也更新为空
                    xbill.set("beginbookdate", null);
                } else if (xbill.getDate("beginbookdate") == null) {// 之前有值，则保持原有的值
                    // A non-null date fills only an empty field, so an existing log date stays.
                    // Example: a log holding 03-01 keeps 03-01 when the order date is 04-01.
                    xbill.set("beginbookdate", DateUtils.getShortDate(date));
                }
            }
        }
        // Every loaded log is saved, including those left unchanged.
        SaveServiceHelper.update(xbills);
    }

    /**
     * 根据orderEntryIds（分录id）,修改分录对应工序/工票自关账日志的开工记账日期
     *
     * @param orderEntity
     * @param orderEntryIds
     * @param orderEntryIdAndBookDateMap
     */
    public static void updateSBills(String orderEntity, Set<Long> orderEntryIds,
                                    Map<Long, Date> orderEntryIdAndBookDateMap) {
        // The self-close log entity key is resolved from the order entity. An empty key skips the
        // update.
        String sorderlog = ManuSysParameterUtil.getAnotherEntryKey("sorderlog", orderEntity);
        if (StringUtils.isEmpty(sorderlog)) {
            return;
        }
        QFilter sqfilter = new QFilter("orderentryid", "in", orderEntryIds);
        // 分录id对应的工序/工票自关账日志
        DynamicObject[] sbills = BusinessDataServiceHelper.load(sorderlog, "orderentryid,billentry.beginbookdate",
                sqfilter.toArray());
        for (DynamicObject sbill : sbills) {
            // orderentryid is a reference object here, so the entry id is read from its "id"
            // field. Logs without a reference are skipped.
            DynamicObject orderentryF7 = sbill.getDynamicObject("orderentryid");
            if (null != orderentryF7) {
                long orderEntryId = orderentryF7.getLong("id");
                if (orderEntryIds.contains(orderEntryId)) {
                    DynamicObjectCollection sbillEntryCols = sbill.getDynamicObjectCollection("billentry");
                    for (DynamicObject sbillEntry : sbillEntryCols) {
                        // Every detail entry of a matched log gets the same treatment from the one
                        // order entry date.
                        Date date = orderEntryIdAndBookDateMap.get(orderEntryId);
                        // A null date clears each detail entry. continue then skips the fill step
                        // for that entry.
                        if (date == null) {// 清空开工记账日期的情况，自关账日志的开工记账日期也更新为空
                            sbillEntry.set("beginbookdate", null);
                            continue;
                        }
                        // A non-null date fills only empty detail dates and keeps existing ones.
                        if (sbillEntry.getDate("beginbookdate") == null) {// 之前有值，则保持原有的值
                            sbillEntry.set("beginbookdate", DateUtils.getShortDate(date));
                        }
                    }
                }
            }
        }
        // All loaded self-close logs are saved in one call.
        SaveServiceHelper.update(sbills);
    }

    /**
     * 根据orderEntryIds（分录id）,修改生换料的记录
     *
     * @param orderEntity
     * @param orderEntryIds
     * @param orderEntryIdAndBookDateMap
     */
    public static void updateSegres(String orderEntity, Set<Long> orderEntryIds,
                                    Map<Long, Date> orderEntryIdAndBookDateMap) {
        // The material replacement entity key is resolved from the order entity. An empty key
        // skips the update.
        String segresbill = ManuSysParameterUtil.getAnotherEntryKey("segresbill", orderEntity);
        if (StringUtils.isEmpty(segresbill)) {
            return;
        }
        // Records are linked through the main order entry id in pborderentryid, and their date
        // field is bookdate instead of beginbookdate.
        QFilter gqfilter = new QFilter("pborderentryid", "in", orderEntryIds);
        // 主制造订单分录id
        DynamicObject[] gbills = BusinessDataServiceHelper.load(segresbill, "pborderentryid,bookdate",
                gqfilter.toArray());
        for (DynamicObject gbill : gbills) {
            DynamicObject orderentryF7 = gbill.getDynamicObject("pborderentryid");
            if (null != orderentryF7) {
                long orderEntryId = orderentryF7.getLong("id");
                if (orderEntryIds.contains(orderEntryId)) {
                    Date date = orderEntryIdAndBookDateMap.get(orderEntryId);
                    // The same clear-or-fill rule as the logs: null clears bookdate, and a date
                    // fills it only when it is empty.
                    if (date == null) {// 清空开工记账日期的情况，生换料的记录更新为空
                        gbill.set("bookdate", null);
                    } else if (gbill.getDate("bookdate") == null) {// 之前有值，则保持原有的值
                        gbill.set("bookdate", DateUtils.getShortDate(date));
                    }
                }
            }
        }
        // All loaded records are saved, changed or not.
        SaveServiceHelper.update(gbills);
    }

    /**
     * 取出各分录对应的filedName记账日期 <分录id，记账日期>
     *
     * @param dataEntities
     * @param filedName
     * @return
     */
    public static Map<Long, Date> orderEntryIdAndOldBookDateMap(DynamicObject[] dataEntities, String filedName) {
        // Takes a snapshot of one date field per entry id, so callers can compare it with the
        // values after a change. Missing dates are stored as null values.
        Map<Long, Date> mainProIdAndBookDateMaps = new HashMap<>();
        for (DynamicObject manubill : dataEntities) {
            // 逐行获取记录
            DynamicObjectCollection orderEntryCols = manubill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : orderEntryCols) {
                // The date is read from the entry that matchEntryInfo returns, but the key is
                // always the id of the entry being visited.
                DynamicObject entryTemp = OrderCommonService.matchEntryInfo(entry, orderEntryCols);// 当前分录信息
                Date bookdate = entryTemp.getDate(filedName);
                // Entry ids are unique within the loaded bills, so each put adds a new key.
                // Duplicate ids would keep the last value.
                mainProIdAndBookDateMaps.put(entry.getLong("id"), bookdate);
            }
        }
        return mainProIdAndBookDateMaps;
    }

    /**
     * 返回xBill的分录匹配对应的srcEntry
     *
     * @param xBillEntry
     * @param manuBills
     * @return
     */
    public static DynamicObject xBillEntrymatchSrcEntry(DynamicObject xBillEntry, DynamicObject[] manuBills) {
        // Stays null for change types other than "A" and "B", and for "B" entries whose source
        // entry is not in manuBills.
        DynamicObject srcEntry = null;
        // 源单据分录Id
        long srcEntryId = xBillEntry.getLong("srcbillentryid");
        // 变更类型
        String changeType = xBillEntry.getString("changetype");
        // An added line ("A") has no source order entry, so the log entry itself serves as the
        // match and supplies its own inwardept.
        if ("A".equals(changeType)) {
            srcEntry = xBillEntry;// 新增行，不用去工单找
        } else if ("B".equals(changeType)) {// 修改行
            // A modified line ("B") is matched against every entry of every bill by its source
            // entry id.
            for (DynamicObject manuBill : manuBills) {
                if (null != manuBill) {
                    DynamicObjectCollection manuBillEntrys = manuBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject manuBillEntry : manuBillEntrys) {
                        if (null != manuBillEntry) {
                            long manuBillId = manuBillEntry.getLong("id");
                            if (srcEntryId == manuBillId) {
                                srcEntry = manuBillEntry;
                                // break leaves only the current bill's entry loop. Later bills are
                                // still scanned, and a later match would replace this one.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return srcEntry;
    }

    /**
     * 获得当前选中行的<生产组织，生产关账日期>和<库存组织，库存关账日期>
     *
     * @param selectedRows 选中的变更日志单据
     * @return Map<String, Map<Long, Date>>
     */
    public static Map<String, Map<Long, Date>> xBillQueryBookDate(List<ExtendedDataEntity> selectedRows,
                                                                 DynamicObject[] manuBills, String xmftorderEntityId) {
        // Returns the same two keys as makeupOrgDates, so callers can read either result the same
        // way.
        Map<String, Map<Long, Date>> bookdates = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> inwardeptIds = new HashSet<>(16);
        Set<Object> xbillPkValues = new HashSet<>(16);
        for (ExtendedDataEntity xBill : selectedRows) {
            // The selected rows supply only primary keys. The logs are then reloaded with just the
            // fields needed below.
            xbillPkValues.add(xBill.getBillPkId());
        }
        // 直接加载被选中的xbill对象
        QFilter qf = new QFilter("id", "in", xbillPkValues);
        // 工单解锁日志，生产订单解锁日志，逻辑一样
        String selectProperties =
                "org,treeentryentity.srcbillentryid,treeentryentity.changetype,treeentryentity.inwardept";// treeentryentity.inwardept 分录上的生产入库组织
        // The log entity is passed in, so the same code serves both the work order and production
        // order unlock logs.
        DynamicObject[] xBills = BusinessDataServiceHelper.load(xmftorderEntityId,
                selectProperties, qf.toArray());
        // Each log's header org is collected as a production org.
        for (DynamicObject xBillNew : xBills) {
            DynamicObject org = xBillNew.getDynamicObject("org"); // 组织
            if (null != org) {
                orgIds.add(org.getLong("id"));
            }
            // 单据条目的集合
            DynamicObjectCollection xBillEntrys = xBillNew.getDynamicObjectCollection("treeentryentity");// 工单/生产订单解锁日志分录实体treeentryentity,srcbillentryid
            for (DynamicObject xBillEntry : xBillEntrys) {
                if (null != xBillEntry) {
                    // 源单据分录Id，匹配当前分录
                    DynamicObject srcEntry = xBillEntrymatchSrcEntry(xBillEntry, manuBills);
                    if (null != srcEntry) {
                        DynamicObject inwardept = srcEntry.getDynamicObject("inwardept");
                        if (null != inwardept) {
                            inwardeptIds.add(inwardept.getLong("id"));
                        }
                    }
                }
            }
        }
        // 获得<生产组织-生产关账日期>
        Map<Long, Date> productOrgAndBookDateMap = queryProductOrgAndBookDateMap(orgIds);
        // 获得<库存组织-库存关账日期>
        Map<Long, Date> maxInvOrgAndBookDateMap = queryMaxInvOrgAndBookDateMap(inwardeptIds);
        // The maps are filled only for the orgs found above. Orgs without close dates simply have
        // no key.
        bookdates.put("productOrgAndBookDateMap", productOrgAndBookDateMap);
        bookdates.put("maxInvOrgAndBookDateMap", maxInvOrgAndBookDateMap);
        return bookdates;
    }

    /**
     * 获得当前xbill分录对应的最大关账日期（<生产关账日期>和<库存关账日期>取最大的那个）
     * <分录id，记账日期>
     *
     * @param selectedRows 选中的变更日志单据
     * @return Map<Long, Date> <分录id，记账日期>
     */
    public static Map<Long, Date> queryXbillEntryAndSrcBookDate(List<ExtendedDataEntity> selectedRows,
                                                                String mftorderEntityId) {
        // Maps each log entry id to the latest production or inventory close date of its source,
        // with no day added. Entries with no known date get a null value.
        Map<Long, Date> result = new HashMap<>(16);
        // 来源分录id
        Set<Long> srcEntryIds = new HashSet<>(16);
        // Source entry ids are read from the in-memory data of the selected rows, not from a
        // reload.
        for (ExtendedDataEntity xBill : selectedRows) {
            // 当前xBill变更日志工单单据
            DynamicObject xBillNew = xBill.getDataEntity();
            if (null != xBillNew) {
                // 单据条目的集合
                DynamicObjectCollection xBillEntrys = xBillNew.getDynamicObjectCollection("treeentryentity");// 工单/生产订单解锁日志分录实体treeentryentity,srcbillentryid
                for (DynamicObject xBillEntry : xBillEntrys) {
                    if (null != xBillEntry) {
                        long srcEntryId = xBillEntry.getLong("srcbillentryid");// xBill分录中的【来源分录】
                        srcEntryIds.add(srcEntryId);
                    }
                }
            }
        }

        // 调用父级分录对应的单据信息
        Map<String, Map<Long, Date>> bookdates = new HashMap<>(16);
        // With no source ids, no bills are loaded and the result stays empty.
        if (!srcEntryIds.isEmpty()) {
            DynamicObject[] manuBills = OrderCommonService.queryManuBills(srcEntryIds, mftorderEntityId);// 得到工单/生产订单/报工完工单对象
            // 获得<生产组织，生产关账日期>和<库存组织，库存关账日期>
            String xmftorderEntityId = "pom_xmftorder";// 生产订单解锁日志页面标识
            // "om_mftorder" maps to the "om_xmftorder" log entity. Every other order entity uses
            // "pom_xmftorder".
            if ("om_mftorder".equals(mftorderEntityId)) {
                xmftorderEntityId = "om_xmftorder";// 工单解锁日志页面标识
            }
            // This call reloads the logs from storage to gather orgs, while the loop below reads
            // the in-memory entities. Both must point at the same orgs for the lookups to hit.
            bookdates = OrderBookDateService.xBillQueryBookDate(selectedRows, manuBills, xmftorderEntityId);
            if (bookdates != null) {
                // 遍历xBill分录
                for (ExtendedDataEntity xBill : selectedRows) {
                    // 当前xBill变更日志工单单据
                    DynamicObject xBillNew = xBill.getDataEntity();
                    if (null != xBillNew) {
                        // A missing header org leaves 0, so only the inventory close date can
                        // apply.
                        long orgId = 0;
                        DynamicObject org = xBillNew.getDynamicObject("org"); // 组织
                        if (null != org) {
                            orgId = org.getLong("id");
                        }
                        // 单据条目的集合
                        DynamicObjectCollection xBillEntrys = xBillNew
                                .getDynamicObjectCollection("treeentryentity");// 工单/生产订单解锁日志分录实体treeentryentity,srcbillentryid
                        for (DynamicObject xBillEntry : xBillEntrys) {
                            if (null != xBillEntry) {
                                // A log entry whose source is not found, or has no inwardept,
                                // keeps 0 here, so only the production close date can apply.
                                long inwardeptId = 0;
                                // 源单据分录Id，匹配当前分录
                                DynamicObject srcEntry = xBillEntrymatchSrcEntry(xBillEntry,
                                        manuBills);
                                if (null != srcEntry) {
                                    DynamicObject inwardept = srcEntry.getDynamicObject("inwardept");
                                    if (null != inwardept) {
                                        inwardeptId = inwardept.getLong("id");
                                    }
                                }

                                // This is the raw maximum of the two close dates, unlike
                                // queryBookDate, which moves a time to the day after it.
                                Date entryBookDate = queryMaxBookDate(orgId, inwardeptId,
                                        bookdates.get("productOrgAndBookDateMap"),
                                        bookdates.get("maxInvOrgAndBookDateMap"));
                                // Keyed by the log entry's own id, not its source entry id, so two
                                // log entries with the same source each get their own key.
                                result.put(xBillEntry.getLong("id"), entryBookDate);
                            }
                        }
                    }
                }
            }
        }
        // Empty when the selected rows had no entries.
        return result;
    }

}
