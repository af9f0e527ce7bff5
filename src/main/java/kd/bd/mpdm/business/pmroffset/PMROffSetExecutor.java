/*
 * Applies and undoes quantity deductions that one business bill makes against the remaining
 * quantities of other bills. Each run is driven by one message carrying a bill id, an operation
 * time and a direction. A forward run matches the bill's entries to target entries by a dimension
 * key built from scheme-defined fields, groups both sides in an in-memory dataset, and writes the
 * deductions through scheme-configured SQL. It also records each deduction as a snapshot entry in
 * a log entry table. A backward run replays those snapshots in reverse and deletes them. Both
 * directions take a reentrant distributed lock per bill plus sorted dimension locks inside one
 * required transaction, free every lock only when that transaction ends, and store the collected
 * log text from a finally block.
 */
package kd.bd.mpdm.business.pmroffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * One instance serves one message: all fields are fixed in the constructor, and the log text
 * accumulates in the message object it shares with the caller.
 */
public class PMROffSetExecutor {

    private static final Log logger = LogFactory.getLog(PMROffSetExecutor.class);
    /**
     * Bill locks use this prefix followed by the bill id. Dimension locks add an underscore and
     * then the dimension lock key, so the two kinds of key differ at the character right after the
     * prefix.
     */
    private static final String LOCK_PREFIX = "pmts_mroffset_lock_";

    /**
     * When a scheme's target entity is this one, deductions and rollbacks also run the fixed
     * detail-table statements below in addition to the configured SQL.
     */
    private static final String MATERIAL_REQ_LIST_ENTITY = "pmts_materialreqlist";
    /**
     * Parameters are {deduct, deduct, target entry id}, the same three-slot rows built for the
     * configured write-back, so both batches share one list; the target entry id is matched
     * against fsinglebillid.
     */
    private static final String SQL_UPDATE_REMAIN_QTY_BATCH = "UPDATE t_pmts_matreqlist_detail " +
            "SET factualqty = factualqty + ?," +
            "fremainqty = fremainqty - ? " +
            "WHERE fsinglebillid = ?";
    /**
     * Mirror of the update above with the signs swapped, run with the same {qty, qty, entry id}
     * rows during rollback.
     */
    private static final String SQL_ROLLBACK_REMAIN_QTY_BATCH = "UPDATE t_pmts_matreqlist_detail " +
            "SET factualqty = factualqty - ?," +
            "fremainqty = fremainqty + ? " +
            "WHERE fsinglebillid = ?";

    /**
     * The table name is filled in with the log entry table. Parameter order matches the nine-slot
     * rows built in collectDeductionResults, where the second slot starts as 0 and is replaced by
     * a generated id just before the insert.
     */
    private static final String SQL_TPL_INSERT_LOG_ENTRY =
            "INSERT INTO %s (fid,fentryid, foffsetbillid, foffsetbilleid, foffsetbillno, fbizbilleid, fbizseq, fqty, flockkey) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Column names of the union dataset; their order in the RowMeta must match the positions in
     * the Object[] rows built by queryBizUnionRows and queryOsUnionRows.
     */
    private static final String COL_TYPE = "type";
    private static final String COL_DIM_KEY = "dimKey";
    private static final String COL_ENTRY_ID = "entryId";
    private static final String COL_SEQ = "seq";
    private static final String COL_QTY = "qty";
    private static final String COL_BILLNO = "billno";
    private static final String COL_ORDERINDEX = "orderindex";
    private static final String COL_LOCK_KEY = "lockKey";
    private static final String COL_OS_ENTRY_ID = "osEntryId";
    /**
     * Shared with the caller: log messages are appended to it, and every other field is taken from
     * it.
     */
    private final PMROffSetMsgInfo msgInfo;
    private final Long billId;
    private final String entityName;
    /**
     * Operation time of the message in milliseconds; a run proceeds only if it equals the time
     * stored in the log for that direction.
     */
    private final Date operateTime;
    /**
     * Either "forward" or "backward"; any other value is only logged, and the log text is still
     * saved.
     */
    private final String direction;
    private final String logEntityName;
    private final String logTableName;
    private final String logEntryTable;
    /**
     * Route of the log entity's database; every raw SQL in this class, including the business
     * write-backs and rollbacks, runs on it.
     */
    private final DBRoute dbRoute;
    private final String dbRouteKey;

    /**
     * Fails fast when the message or any of the three log names is missing, then resolves the
     * database route from the log entity's metadata so all later SQL goes to that entity's
     * database.
     */
    public PMROffSetExecutor(PMROffSetMsgInfo msgInfo) {
        if (msgInfo == null) {
            throw new KDBizException(ResManager.loadKDString("创建消耗执行器失败：消息体(msgInfo)不能为空", "PMROffSetExecutor_0", "bd-mpdm-business"));
        }
        String logEntity = msgInfo.getLogEntityName();
        String logTable = msgInfo.getLogTableName();
        String logEntry = msgInfo.getLogEntryTable();
        if (logEntity == null || logEntity.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("创建消耗执行器失败：日志实体标识(logEntityName)不能为空", "PMROffSetExecutor_1", "bd-mpdm-business"));
        }
        if (logTable == null || logTable.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("创建消耗执行器失败：日志物理表名(logTableName)不能为空", "PMROffSetExecutor_2", "bd-mpdm-business"));
        }
        if (logEntry == null || logEntry.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("创建消耗执行器失败：日志分录物理表名(logEntryTable)不能为空", "PMROffSetExecutor_3", "bd-mpdm-business"));
        }
        this.billId = msgInfo.getBillId();
        this.entityName = msgInfo.getEntityName();
        // getOperateTime is unboxed here, so the message must carry a time.
        this.operateTime = new Date(msgInfo.getOperateTime().longValue());
        this.direction = msgInfo.getDirection();
        this.logEntityName = logEntity;
        this.logTableName = logTable;
        this.logEntryTable = logEntry;
        MainEntityType logEntityType = EntityMetadataCache.getDataEntityType(logEntityName);
        this.dbRouteKey = logEntityType.getDBRouteKey();
        this.dbRoute = DBRoute.of(dbRouteKey);
        this.msgInfo = msgInfo;
    }

    /**
     * Dispatches on the direction and, from the finally block, stores whatever log text the run
     * produced, even when the run threw.
     */
    public void executeOffSet() {
        try {
            // Clears text left from any earlier run so the stored text describes only this one.
            msgInfo.clearLoginfo();
            if ("forward".equals(direction)) {
                executeForwardOffSet();
            } else if ("backward".equals(direction)) {
                executeBackwardOffSet();
            } else {
                logger.warn(buildLogMsg(ResManager.loadKDString(
                        "未知的操作方向, direction=%1$s, billId=%2$s", "PMROffSetExecutor_8", "bd-mpdm-business"),
                        direction, billId));
            }
        } finally {
            saveLogInfo();
        }
    }

    /**
     * Forward run: a lock-free precheck, then under the bill lock and a required transaction a
     * recheck, the cross-scenario step (which may undo an earlier deduction), the deduction itself
     * and the status update.
     */
    private void executeForwardOffSet() {
        if (!preCheckForward()) {
            return;
        }
        // Serialises runs for the same bill; the lock is reentrant, so taking it again from the
        // same owner does not block.
        String lockKey = LOCK_PREFIX + billId;
        DLock dLock = DLock.createReentrant(lockKey);
        try (TXHandle txHandle = TX.required()) {
            // Every lock taken during the run goes into this list so releaseLock can free them all
            // together when the transaction ends.
            List<DLock> locks = new ArrayList<>(16);
            locks.add(dLock);
            try {
                dLock.lock();
                // Reloaded with its entries under the lock, because another run may have changed
                // the status or the entries since the precheck.
                PMROffSetLog offSetLog = PMROffSetLogHelper.queryLogWithEntries(entityName, billId, logEntityName);
                // Returning here still runs the finally block, so the lock release is registered
                // on every exit path.
                if (!validateForward(offSetLog)) {
                    return;
                }
                if (handleCrossScenario(offSetLog, locks)) {
                    return;
                }
                logger.info(buildLogMsg(ResManager.loadKDString("正向消耗开始, billId=%s", "PMROffSetExecutor_9", "bd-mpdm-business"), billId));
                boolean deducted = doForwardOffSet(offSetLog, locks);
                // Status "B" when a scheme wrote deductions; "C" when no scheme matched or the
                // matched scheme had nothing to deduct.
                String forwardStatus = deducted ? "B" : "C";
                PMROffSetLogHelper.updateForwardStatus(
                        billId, entityName, operateTime, forwardStatus, logTableName, dbRouteKey);
                logger.info(buildLogMsg(ResManager.loadKDString("正向消耗完成, billId=%1$s, status=%2$s", "PMROffSetExecutor_10", "bd-mpdm-business"), billId, forwardStatus));
            } finally {
                // Only registers the release: the locks stay held until the transaction commits or
                // rolls back, so another run on the same keys cannot start before this run's
                // writes are final.
                releaseLock(locks);
            }
        }
    }

    /**
     * Backward run: the same precheck and lock sequence as the forward run, then all quantities
     * recorded in the log entries are restored and the backward status is set to "B".
     */
    private void executeBackwardOffSet() {
        if (!preCheckBackward()) {
            return;
        }
        String lockKey = LOCK_PREFIX + billId;
        DLock dLock = DLock.createReentrant(lockKey);
        try (TXHandle txHandle = TX.required()) {
            List<DLock> locks = new ArrayList<>(16);
            locks.add(dLock);
            try {
                dLock.lock();
                PMROffSetLog offSetLog = PMROffSetLogHelper.queryLogWithEntries(entityName, billId, logEntityName);
                if (!validateBackward(offSetLog)) {
                    return;
                }
                doRollbackOffSet(offSetLog, locks);
                PMROffSetLogHelper.updateBackwardStatus(billId, entityName, operateTime, "B", logTableName, dbRouteKey);
                logger.info(buildLogMsg(ResManager.loadKDString("反向回滚完成, billId=%s", "PMROffSetExecutor_11", "bd-mpdm-business"), billId));
            } finally {
                releaseLock(locks);
            }
        }
    }

    /**
     * Cheap check outside the lock. The log must exist, its forward time must equal this message's
     * time to the millisecond, and its forward status must be "A". A message whose time differs,
     * for example 900 against a logged 1000, is skipped without taking the lock.
     */
    private boolean preCheckForward() {
        PMROffSetLog offSetLog = PMROffSetLogHelper.queryLog(entityName, billId, logEntityName);
        if (offSetLog == null) {
            logger.warn(buildLogMsg(ResManager.loadKDString("正向消耗日志不存在(锁前校验), billId=%s", "PMROffSetExecutor_12", "bd-mpdm-business"), billId));
            return false;
        }
        if (offSetLog.getForwardOperateTime() != null
                && operateTime.getTime() == offSetLog.getForwardOperateTime().getTime()
                && "A".equals(offSetLog.getForwardStatus())) {
            return true;
        }
        logger.info(buildLogMsg(ResManager.loadKDString("正向消耗锁前校验不通过，跳过, billId=%1$s, logTime=%2$s, msgTime=%3$s, status=%4$s", "PMROffSetExecutor_13", "bd-mpdm-business"),
                billId, offSetLog.getForwardOperateTime(), operateTime, offSetLog.getForwardStatus()));
        return false;
    }

    /**
     * Same test as preCheckForward, applied to the backward time and the backward status.
     */
    private boolean preCheckBackward() {
        PMROffSetLog offSetLog = PMROffSetLogHelper.queryLog(entityName, billId, logEntityName);
        if (offSetLog == null) {
            logger.warn(buildLogMsg(ResManager.loadKDString("反向回滚日志不存在(锁前校验), billId=%s", "PMROffSetExecutor_14", "bd-mpdm-business"), billId));
            return false;
        }
        if (offSetLog.getBackwardOperateTime() != null
                && operateTime.getTime() == offSetLog.getBackwardOperateTime().getTime()
                && "A".equals(offSetLog.getBackwardStatus())) {
            return true;
        }
        logger.info(buildLogMsg(ResManager.loadKDString("反向回滚锁前校验不通过，反向时间不等于传入时间，或者反向状态不等于待回滚，跳过, billId=%1$s, logTime=%2$s, msgTime=%3$s, status=%4$s", "PMROffSetExecutor_15", "bd-mpdm-business"),
                billId, offSetLog.getBackwardOperateTime(), operateTime, offSetLog.getBackwardStatus()));
        return false;
    }

    /**
     * Repeats the precheck on the log read under the lock; only this result decides whether the
     * forward run proceeds.
     */
    private boolean validateForward(PMROffSetLog offSetLog) {
        if (offSetLog == null) {
            logger.warn(buildLogMsg(ResManager.loadKDString("正向消耗日志不存在, billId=%s", "PMROffSetExecutor_16", "bd-mpdm-business"), billId));
            return false;
        }
        if (offSetLog.getForwardOperateTime() != null
                && operateTime.getTime() == offSetLog.getForwardOperateTime().getTime()
                && "A".equals(offSetLog.getForwardStatus())) {
            return true;
        }
        logger.info(buildLogMsg(ResManager.loadKDString("正向消耗条件不满足，正向时间不等于传入时间，或者正向状态不等于待消耗，跳过, billId=%1$s, logTime=%2$s, msgTime=%3$s, status=%4$s",
                "PMROffSetExecutor_17", "bd-mpdm-business"),
                billId, offSetLog.getForwardOperateTime(), operateTime, offSetLog.getForwardStatus()));
        return false;
    }

    /**
     * Under-lock counterpart of preCheckBackward; only this result decides whether the rollback
     * runs.
     */
    private boolean validateBackward(PMROffSetLog offSetLog) {
        if (offSetLog == null) {
            logger.warn(buildLogMsg(ResManager.loadKDString("反向回滚日志不存在, billId=%s", "PMROffSetExecutor_18", "bd-mpdm-business"), billId));
            return false;
        }
        if (offSetLog.getBackwardOperateTime() != null
                && operateTime.getTime() == offSetLog.getBackwardOperateTime().getTime()
                && "A".equals(offSetLog.getBackwardStatus())) {
            return true;
        }
        logger.info(buildLogMsg(ResManager.loadKDString("反向回滚条件不满足，反向时间不等于传入时间，或者反向状态不等于待回滚，跳过, billId=%1$s, logTime=%2$s, msgTime=%3$s, status=%4$s",
                "PMROffSetExecutor_19", "bd-mpdm-business"),
                billId, offSetLog.getBackwardOperateTime(), operateTime, offSetLog.getBackwardStatus()));
        return false;
    }

    /**
     * Returns true when the forward run must stop. If a backward operation is logged with a later
     * time (backward 1000, message 900), the forward status is closed as "B" without deducting. An
     * equal or earlier backward time does not count as later. Otherwise any deduction already
     * recorded in the log entries is rolled back first, so a repeated forward run starts from
     * restored quantities instead of deducting on top of them.
     */
    private boolean handleCrossScenario(
            PMROffSetLog offSetLog, List<DLock> locks) {
        if (offSetLog.getBackwardOperateTime() != null
                && offSetLog.getBackwardOperateTime().getTime() > operateTime.getTime()) {
            logger.info(buildLogMsg(ResManager.loadKDString(
                    "存在更晚的反向操作，跳过正向消耗, billId=%s",
                    "PMROffSetExecutor_20", "bd-mpdm-business"), billId));
            PMROffSetLogHelper.updateForwardStatus(
                    billId, entityName, operateTime, "B", logTableName, dbRouteKey);
            return true;
        } else {
            doRollbackOffSet(offSetLog, locks);
            return false;
        }
    }


    /**
     * Tries the schemes for the entity in the order the resolver returns them. The first scheme
     * that finds any usable entry on this bill decides the outcome, and later schemes are not
     * tried. Returns false when there are no schemes or none of them matched.
     */
    private boolean doForwardOffSet(PMROffSetLog offSetLog, List<DLock> locks) {
        logger.info(buildLogMsg(ResManager.loadKDString("执行正向消耗业务逻辑, billId=%1$s, entityName=%2$s", "PMROffSetExecutor_21", "bd-mpdm-business"), billId, entityName));
        List<PMROffSetScheme> schemes = PMROffSetSchemeResolver.queryMatchedSchemes(entityName);
        if (schemes.isEmpty()) {
            logger.info(buildLogMsg(ResManager.loadKDString("未找到匹配的消耗方案, entityName=%s", "PMROffSetExecutor_22", "bd-mpdm-business"), entityName));
            return false;
        }
        // Both require-type sets are loaded once and shared by all schemes.
        Set<Long> projectRequireTypeIds = getProjectRequireTypeIds();
        Set<Long> wbsRequireTypeIds = getWbsRequireTypeIds();
        boolean actuallyDeducted = false;
        for (PMROffSetScheme scheme : schemes) {
            logger.info(buildLogMsg(ResManager.loadKDString("执行消耗方案【%s】开始", "PMROffSetExecutor_23", "bd-mpdm-business"), scheme.getNumber()));
            SchemeResult result = processScheme(scheme, offSetLog, locks, projectRequireTypeIds, wbsRequireTypeIds);
            if (result.isMatched()) {
                // A matched scheme ends the loop even when it deducted nothing.
                actuallyDeducted = result.isDeducted();
                break;
            }
        }
        return actuallyDeducted;
    }

    /**
     * Collects the ids of bd_requiretype rows whose invisolation values include the fixed id in
     * the filter. Entries whose require type is in this set keep their WBS value in dimension and
     * lock keys; others get 0 there.
     */
    private Set<Long> getWbsRequireTypeIds() {
        Set<Long> wbsRequireTypeIds = new HashSet<>(16);
        QFilter filter = new QFilter("invisolation.fbasedataid", "in", new Long[]{1986213535264372736L});
        Map<Object, DynamicObject> requiretypes = BusinessDataServiceHelper.loadFromCache("bd_requiretype", "id", filter.toArray());
        for (DynamicObject value : requiretypes.values()) {
            wbsRequireTypeIds.add(value.getLong("id"));
        }
        return wbsRequireTypeIds;
    }

    /**
     * Same lookup with a different fixed id; members of this set keep their project value in
     * dimension and lock keys.
     */
    private Set<Long> getProjectRequireTypeIds() {
        Set<Long> projectRequireTypeIds = new HashSet<>(16);
        QFilter filter = new QFilter("invisolation.fbasedataid", "in", new Long[]{1297144125837025280L});
        Map<Object, DynamicObject> requiretypes = BusinessDataServiceHelper.loadFromCache("bd_requiretype", "id", filter.toArray());
        for (DynamicObject value : requiretypes.values()) {
            projectRequireTypeIds.add(value.getLong("id"));
        }
        return projectRequireTypeIds;
    }

    /**
     * Runs one scheme in four steps: read the bill's entries, lock their dimension keys, read
     * target entries under those locks, then group both sides by dimension key and write the
     * results. NOT_MATCHED lets the caller try the next scheme; the other two results stop it.
     */
    private SchemeResult processScheme(
            PMROffSetScheme scheme,
            PMROffSetLog offSetLog,
            List<DLock> locks,
            Set<Long> projectRequireTypeIds,
            Set<Long> wbsRequireTypeIds) {
        // Filled by collectDeductionResults and consumed by batchExecuteDeductions; the lock key
        // set and the filter value map are output parameters filled while the bill's rows are
        // read.
        List<Object[]> updateQtyParams = new ArrayList<>(16);
        List<Object[]> logEntryParams = new ArrayList<>(16);
        Set<String> lockKeySet = new HashSet<>(16);
        Map<String, Set<Object>> osFilterValueMap = new HashMap<>(16);
        List<Object[]> bizUnionRows = queryBizUnionRows(scheme, lockKeySet, osFilterValueMap, projectRequireTypeIds, wbsRequireTypeIds);
        if (bizUnionRows.isEmpty()) {
            logger.info(buildLogMsg(ResManager.loadKDString("业务单据无匹配分录, billId=%1$s, schemeId=%2$s", "PMROffSetExecutor_24", "bd-mpdm-business"),
                    billId, scheme.getId()));
            return SchemeResult.NOT_MATCHED;
        }
        // Taken before the target query, so remaining quantities are read while this run holds the
        // dimension locks; the locks stay held even if nothing ends up deducted.
        acquireLocks(lockKeySet, locks);

        List<Object[]> osUnionRows = queryOsUnionRows(scheme, osFilterValueMap, projectRequireTypeIds, wbsRequireTypeIds);
        // With no target rows the scheme still counts as matched, so the caller stops trying
        // schemes and the forward status becomes "C".
        if (osUnionRows.isEmpty()) {
            logger.info(buildLogMsg(ResManager.loadKDString("被消耗单据无匹配分录, billId=%1$s, schemeId=%2$s", "PMROffSetExecutor_25", "bd-mpdm-business"),
                    billId, scheme.getId()));
            return SchemeResult.MATCHED_NOT_DEDUCTED;
        }

        collectDeductionResults(bizUnionRows, osUnionRows, updateQtyParams, logEntryParams, offSetLog.getId());

        // The reduce step may yield no row with a target id and a nonzero quantity; the message
        // then shows the first dimension key of each side for comparison.
        if (updateQtyParams.isEmpty() && logEntryParams.isEmpty()) {
            logger.info(buildLogMsg(ResManager.loadKDString("union分组后无实际扣减结果, billId=%1$s, schemeId=%2$s, bizUnionRows=%3$s, osUnionRows=%4$s", "PMROffSetExecutor_37", "bd-mpdm-business"),
                    billId, scheme.getId(), bizUnionRows.get(0)[1], osUnionRows.get(0)[1]));
            return SchemeResult.MATCHED_NOT_DEDUCTED;
        }
        batchExecuteDeductions(updateQtyParams, logEntryParams, scheme, offSetLog.getId());

        return SchemeResult.MATCHED_DEDUCTED;
    }

    /**
     * Reads the bill's entries that pass the scheme filter, in the scheme's order, and turns each
     * into a nine-slot union row {"biz", dimKey, entry id, billseq, executed qty, "", order index,
     * lock key, 0}. Along the way it fills lockKeySet and the target filter values.
     */
    private List<Object[]> queryBizUnionRows(
            PMROffSetScheme scheme,
            Set<String> lockKeySet,
            Map<String, Set<Object>> osFilterValueMap,
            Set<Long> projectRequireTypeIds, Set<Long> wbsRequireTypeIds) {
        String bizExeQtyField = scheme.getBizExeQtyField();
        List<String> allMatchBizFields = scheme.getAllMatchBizFields();
        List<String> lockBizFields = scheme.getLockBizFields();
        Map<String, String> queryFilterFields = scheme.getQueryFilterFields();
        String bizSelectFields = scheme.getBizQuerySelectField();
        List<QFilter> bizFilters = new ArrayList<>(4);
        bizFilters.add(new QFilter("id", "=", billId));
        if (null != scheme.getBizFilter()) {
            bizFilters.add(scheme.getBizFilter());
        }
        List<Object[]> bizUnionRows = new ArrayList<>(16);
        // Counts only kept rows, so it records each row's position among the rows actually added.
        int bizOrderIndex = 0;
        try (DataSet bizDs = QueryServiceHelper.queryDataSet(
                "PMROffSetExecutor_queryBiz",
                scheme.getBizEntity(),
                bizSelectFields,
                bizFilters.toArray(new QFilter[0]),
                scheme.getBizOrderFields())) {
            for (Row row : bizDs) {
                BigDecimal exeQty = row.getBigDecimal(bizExeQtyField);
                // Entries with no executed quantity or a zero one contribute nothing: no union
                // row, no lock key and no target filter value. Negative quantities pass.
                if (exeQty == null || exeQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Without a require type field both flags stay true, and WBS and project values
                // are used as read. With one, each flag depends on whether the entry's require
                // type is in the matching set.
                boolean isProjectIsolation = true,isWbsIsolation = true;
                if(StringUtils.isNotEmpty(scheme.getBizRequireTypeField())) {
                    Long requiretypeId = row.getLong(scheme.getBizRequireTypeField());
                    isProjectIsolation = projectRequireTypeIds.contains(requiretypeId);
                    isWbsIsolation = wbsRequireTypeIds.contains(requiretypeId);
                }
                String entryLockKey = collectLockKey(row, lockBizFields, scheme,
                        isWbsIsolation, isProjectIsolation, lockKeySet);
                // Maps each bill field to its target field and gathers distinct non-null values.
                // For a mapping material to entry.material and entries with materials 101, 101 and
                // 102, the target filter gets entry.material in {101, 102}.
                for (Map.Entry<String, String> entry : queryFilterFields.entrySet()) {
                    Object bizVal = row.get(entry.getKey());
                    if (bizVal != null) {
                        osFilterValueMap.computeIfAbsent(entry.getValue(), k -> new HashSet<>(16)).add(bizVal);
                    }
                }
                String dimKey = buildDimKey(row, allMatchBizFields, scheme.getBizWbsField(), scheme.getBizBdProjectField(),
                        isWbsIsolation, isProjectIsolation);
                Long entryId = row.getLong("entryid");
                bizUnionRows.add(new Object[]{"biz", dimKey, entryId, row.getInteger("billseq"), exeQty, "", bizOrderIndex++, entryLockKey, 0L});
            }
        }
        return bizUnionRows;
    }

    /**
     * Joins the lock field values with trailing underscores, writing 0 for nulls and for WBS or
     * project fields whose isolation flag is off. Values 101, 55 (WBS, isolation off) and null
     * give "101_0_0_". An empty field list gives an empty key, which is returned but not added to
     * the set.
     */
    private String collectLockKey(Row row, List<String> lockBizFields, PMROffSetScheme scheme,
                                  boolean isWbsIsolation, boolean isProjectIsolation,Set<String> lockKeySet)
    {
        StringBuilder lockKeyBuilder = new StringBuilder(64);
        for (String lockField : lockBizFields) {
            Object val = row.get(lockField);
            // The check accepts the WBS and project field names of both sides.
            if (isWbsField(lockField, scheme) && !isWbsIsolation) {
                val = 0L;
            }
            if (isProjectField(lockField, scheme) && !isProjectIsolation) {
                val = 0L;
            }
            lockKeyBuilder.append(val == null ? "0" : val.toString()).append("_");
        }
        String lockKey = lockKeyBuilder.toString();
        if (!lockKey.isEmpty()) {
            lockKeySet.add(lockKey);
        }
        return lockKey;
    }

    /**
     * Locks in natural string order, so any two runs needing overlapping keys take them in the
     * same order and cannot wait on each other in a cycle.
     */
    private void acquireLocks(Set<String> lockKeySet, List<DLock> locks) {
        List<String> sortedLockKeys = new ArrayList<>(lockKeySet);
        sortedLockKeys.sort(Comparator.naturalOrder());
        for (String lockKey : sortedLockKeys) {
            String fullLockKey = LOCK_PREFIX+"_"+lockKey;
            DLock dLock = DLock.createReentrant(fullLockKey);
            // Each lock is recorded right after it is taken, so if a later key fails, the earlier
            // ones are still in the list for release.
            dLock.lock();
            locks.add(dLock);
        }
    }

    /**
     * Reads target entries that pass buildOsFilters, in the scheme's target order, as union rows
     * {"os", dimKey, target header id, 0, remaining qty, bill number, order index, "", target
     * entry id}. The key uses the target side's match, WBS and project fields, so it must line up
     * slot for slot with the bill side's key for the groups to meet.
     */
    private List<Object[]> queryOsUnionRows(
            PMROffSetScheme scheme,
            Map<String, Set<Object>> osFilterValueMap,
            Set<Long> projectRequireTypeIds, Set<Long> wbsRequireTypeIds) {
        String osQuareqField = scheme.getOsQuareqField();
        List<String> allMatchOsFields = scheme.getAllMatchOsFields();
        String osSelectFields = scheme.getOsQuerySelectField();
        QFilter[] osFilters = buildOsFilters(scheme, osFilterValueMap);
        List<Object[]> osUnionRows = new ArrayList<>(16);
        int osOrderIndex = 0;

        try (DataSet osDs = QueryServiceHelper.queryDataSet(
                "PMROffSetExecutor_queryOs",
                scheme.getOsEntity(),
                osSelectFields,
                osFilters,
                scheme.getOsOrderFields())) {
            for (Row row : osDs) {
                // The remaining quantity is not checked here; the above-zero filter exists only
                // when the scheme names a quantity field.
                BigDecimal remainQty = row.getBigDecimal(osQuareqField);
                boolean isProjectIsolation = true,isWbsIsolation = true;
                if(StringUtils.isNotEmpty(scheme.getOsRequireTypeField())) {
                    Long requiretypeId = row.getLong(scheme.getOsRequireTypeField());
                    isProjectIsolation = projectRequireTypeIds.contains(requiretypeId);
                    isWbsIsolation = wbsRequireTypeIds.contains(requiretypeId);
                }
                String dimKey = buildDimKey(row, allMatchOsFields, scheme.getOsWbsField(), scheme.getOsBdProjectField()
                        , isWbsIsolation, isProjectIsolation);
                Long osId = row.getLong("id");
                String osBillNo = row.getString("billno");
                Long osEntryId = row.getLong("entryid");
                osUnionRows.add(new Object[]{"os", dimKey, osId, 0, remainQty, osBillNo, osOrderIndex++, "", osEntryId});
            }
        }
        return osUnionRows;
    }

    /**
     * Combines one IN filter per collected target field, a remaining quantity above zero when that
     * field is set, and the scheme's own target filter. Value sets that are empty add no filter.
     */
    private QFilter[] buildOsFilters(PMROffSetScheme scheme, Map<String, Set<Object>> osFilterValueMap) {
        List<QFilter> osFilters = new ArrayList<>(16);
        for (Map.Entry<String, Set<Object>> entry : osFilterValueMap.entrySet()) {
            Set<Object> values = entry.getValue();
            if (!values.isEmpty()) {
                osFilters.add(new QFilter(entry.getKey(), "in", values));
            }
        }
        String osQuareqField = scheme.getOsQuareqField();
        if (osQuareqField != null && !osQuareqField.isEmpty()) {
            osFilters.add(new QFilter(osQuareqField, ">", BigDecimal.ZERO));
        }
        if (null != scheme.getOsFilter()) {
            osFilters.add(scheme.getOsFilter());
        }
        return osFilters.toArray(new QFilter[0]);
    }

    /**
     * Puts both sides into one in-memory dataset, groups by dimension key and lets
     * PMROffSetReduceFunction produce the result rows. Each kept result becomes one write-back
     * parameter row and one log entry row.
     */
    private void collectDeductionResults(
            List<Object[]> bizUnionRows,
            List<Object[]> osUnionRows,
            List<Object[]> updateQtyParams,
            List<Object[]> logEntryParams,
            Long logId) {
        RowMeta unionRowMeta = new RowMeta(new Field[]{
                new Field(COL_TYPE, DataType.StringType),
                new Field(COL_DIM_KEY, DataType.StringType),
                new Field(COL_ENTRY_ID, DataType.LongType),
                new Field(COL_SEQ, DataType.IntegerType),
                new Field(COL_QTY, DataType.BigDecimalType),
                new Field(COL_BILLNO, DataType.StringType),
                new Field(COL_ORDERINDEX, DataType.IntegerType),
                new Field(COL_LOCK_KEY, DataType.StringType),
                new Field(COL_OS_ENTRY_ID, DataType.LongType)
        });
        // Bill rows are added before target rows; each side's order index still records its own
        // query order.
        List<Object[]> allUnionRows = new ArrayList<>(bizUnionRows.size() + osUnionRows.size());
        allUnionRows.addAll(bizUnionRows);
        allUnionRows.addAll(osUnionRows);
        try (DataSet unionDs = Algo.create("PMROffSetExecutor_union").createDataSet(allUnionRows, unionRowMeta)) {
            // Rows from both sides with the same dimension key fall into one group; a key present
            // on only one side forms a group with no counterpart.
            try (DataSet resDs = unionDs.groupBy(new String[]{COL_DIM_KEY})
                    .reduceGroup(new PMROffSetReduceFunction())) {
                for (Row resRow : resDs) {
                    Long osId = resRow.getLong("osId");
                    Long osEntryId = resRow.getLong("osEntryId");
                    BigDecimal deductQty = resRow.getBigDecimal("deductQty");
                    Long bizEntryId = resRow.getLong("bizEntryId");
                    int bizSeq = resRow.getInteger("bizSeq");
                    String osBillNo = resRow.getString("osBillNo");
                    String lockKey = resRow.getString("lockKey");

                    // Results with no target or a zero quantity write nothing.
                    if (osId == null || deductQty == null || deductQty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // The order is deduct, deduct, entry id: the placeholders of a merged
                    // write-back SQL (add to actual quantity, subtract from remaining, WHERE id).
                    // paramsOf gives single-column SQL the deduct and the id.
                    updateQtyParams.add(new Object[]{deductQty, deductQty, osEntryId});
                    // Matches SQL_TPL_INSERT_LOG_ENTRY: log id, entry id placeholder 0 filled in
                    // later, target header id, target entry id, target bill number, bill entry id,
                    // bill sequence, quantity and lock key. The stored lock key lets a later
                    // rollback lock the same dimension.
                    logEntryParams.add(new Object[]{
                            logId,0L, osId, osEntryId, osBillNo,
                            bizEntryId, bizSeq,
                            deductQty, lockKey
                    });
                }
            }
        }
    }

    /**
     * Builds the grouping key like collectLockKey, but over the match fields and checking only
     * this side's WBS and project field. Values 101, 55 and 9 for material, WBS and project, with
     * project isolation off, give "101_55_0_". A null and a literal 0 yield the same key part.
     */
    private String buildDimKey(Row row, List<String> matchFields, String wbsField, String projectField,
                               boolean isWbsIsolation, boolean isProjectIsolation){
        StringBuilder sb = new StringBuilder(64);
        for (String field : matchFields) {
            Object val = row.get(field);
            if (field.equals(wbsField) && !isWbsIsolation) {
                val = 0L;
            }
            if (field.equals(projectField) && !isProjectIsolation) {
                val = 0L;
            }
            sb.append(val == null ? "0" : val.toString()).append("_");
        }
        return sb.toString();
    }

    private boolean isWbsField(String field, PMROffSetScheme scheme) {
        return field.equals(scheme.getBizWbsField()) || field.equals(scheme.getOsWbsField());
    }

    private boolean isProjectField(String field, PMROffSetScheme scheme) {
        return field.equals(scheme.getBizBdProjectField()) || field.equals(scheme.getOsBdProjectField());
    }


    /**
     * Applies one scheme's results in order: every configured write-back SQL over all parameter
     * rows, then the fixed detail-table update when the target entity is pmts_materialreqlist,
     * then the rollback information into the log row, and finally the log entries with freshly
     * generated ids.
     */
    private void batchExecuteDeductions(List<Object[]> updateQtyParams, List<Object[]> logEntryParams,
                                        PMROffSetScheme scheme, Long logId) {
        if (!updateQtyParams.isEmpty()) {
            Map<String, Object> configMap = scheme.getConfigMap();
            List<Map<String, String>> writeBackSqls = PMROffSetSchemeResolver.getWriteBackSqls(configMap);
            // A scheme that produced deductions but has no write-back SQL aborts the run with an
            // exception.
            if (writeBackSqls == null || writeBackSqls.isEmpty()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("消耗执行失败：消耗方案(id=%1$s)未配置反写SQL，请检查configjson_tag配置",
                                "PMROffSetExecutor_4", "bd-mpdm-business"), scheme.getId()));
            }
            for (Map<String, String> sqlInfo : writeBackSqls) {
                String sql = sqlInfo.get(PMROffSetSchemeResolver.KEY_SQL);
                // Blank SQL entries are skipped; every other entry gets its parameters shaped by
                // paramsOf according to its write-back type.
                if (sql != null && !sql.isEmpty()) {
                    DB.executeBatch(dbRoute, sql, paramsOf(sqlInfo, updateQtyParams));
                }
            }
            logger.info(buildLogMsg(ResManager.loadKDString("批量更新剩余需求数量完成, 共%s条", "PMROffSetExecutor_26", "bd-mpdm-business"), updateQtyParams.size()));

            if (MATERIAL_REQ_LIST_ENTITY.equals(scheme.getOsEntity())) {
                // Uses the full three-slot rows directly, since this statement has three
                // placeholders.
                DB.executeBatch(dbRoute, SQL_UPDATE_REMAIN_QTY_BATCH, updateQtyParams);
            }
            // Called only after quantities were written.
            saveExeInfoToLog(configMap, scheme, logId);
        }
        if (!logEntryParams.isEmpty()) {
            // Generates one id per entry row and writes it into slot 1 (fentryid) in place of the
            // 0 placeholder.
            long[] eids = DB.genLongIds(logEntryTable, logEntryParams.size());
            for (int i = 0; i < logEntryParams.size(); i++) {
                logEntryParams.get(i)[1] = eids[i];
            }
            String insertSql = String.format(SQL_TPL_INSERT_LOG_ENTRY, logEntryTable);
            DB.executeBatch(dbRoute, insertSql, logEntryParams);
            logger.info(buildLogMsg(ResManager.loadKDString("批量写入日志分录快照完成, 共%s条", "PMROffSetExecutor_27", "bd-mpdm-business"), logEntryParams.size()));
        }
    }

    /**
     * Restores quantities from the log entries, then deletes them. Each nonzero entry becomes a
     * rollback row {qty, qty, target entry id}. When any entry is negative, its target entries are
     * locked and checked first, and the whole rollback throws before any rollback SQL runs if a
     * result would fall below zero. The target entity, quantity field, key field and rollback SQLs
     * are read from the log.
     */
    private void doRollbackOffSet(PMROffSetLog offSetLog, List<DLock> locks) {
        logger.info(buildLogMsg(ResManager.loadKDString("执行反向回滚业务逻辑, billId=%1$s, entityName=%2$s", "PMROffSetExecutor_28", "bd-mpdm-business"), billId, entityName));
        String osEntity = offSetLog.getOsEntity();
        String osQuareqField = offSetLog.getOsQuareqField();
        String osPkField = offSetLog.getOsPkField();
        List<PMROffSetLogEntry> entries = offSetLog.getEntries();
        List<Object[]> rollbackParams = new ArrayList<>(16);
        // Target entry ids that have a negative entry; restoring such an entry adds a negative
        // amount to the remaining quantity, and the check below covers only these ids.
        Set<Long> negOsPkIds = new HashSet<>(4);
        Set<String> negLockKeySet = new HashSet<>(4);
        for (PMROffSetLogEntry entry : entries) {
            Long offsetBillEid = entry.getOffsetBillEid();
            BigDecimal qty = entry.getQty();
            if (offsetBillEid == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            rollbackParams.add(new Object[]{qty,qty, offsetBillEid});
            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                negOsPkIds.add(offsetBillEid);
                String lockKey = entry.getLockKey();
                if (lockKey != null && !lockKey.isEmpty()) {
                    negLockKeySet.add(lockKey);
                }
            }
        }
        List<Map<String, String>> rollbackSqls = offSetLog.getRollbackSqls();

        if (rollbackParams.isEmpty()) {
            logger.info(buildLogMsg(ResManager.loadKDString("无日志分录快照需要回滚, billId=%s", "PMROffSetExecutor_29", "bd-mpdm-business"), billId));
        } else if (negOsPkIds.isEmpty()) {
            executeRollbackSqls(rollbackSqls, rollbackParams, osEntity);
            logger.info(buildLogMsg(ResManager.loadKDString("批量恢复剩余需求数量完成, 共%s条", "PMROffSetExecutor_30", "bd-mpdm-business"), rollbackParams.size()));
        } else {
            // Same sorted locking as acquireLocks, using the lock keys stored on the negative
            // entries, before their remaining quantities are read.
            List<String> sortedLockKeys = new ArrayList<>(negLockKeySet);
            sortedLockKeys.sort(Comparator.naturalOrder());
            for (String lockKey : sortedLockKeys) {
                String fullLockKey = LOCK_PREFIX+"_"+lockKey;
                DLock dLock = DLock.createReentrant(fullLockKey);
                dLock.lock();
                locks.add(dLock);
            }
            // Without these three values the remaining quantities cannot be queried, so the run
            // fails instead of rolling back unchecked.
            if (osEntity == null || osEntity.isEmpty() || osQuareqField == null || osQuareqField.isEmpty()
                    || osPkField == null || osPkField.isEmpty()) {
                logger.error(buildLogMsg(ResManager.loadKDString("日志exeinfo_tag中os侧配置不完整, billId=%1$s, osEntity=%2$s, osQuareqField=%3$s, osPkField=%4$s", "PMROffSetExecutor_31", "bd-mpdm-business"),
                        billId, osEntity, osQuareqField, osPkField));
                throw new KDBizException(ResManager.loadKDString("回滚失败：日志中os侧配置信息不完整，无法查询被消耗单据剩余需求数量",
                        "PMROffSetExecutor_5", "bd-mpdm-business"));
            }
            Map<Long, BigDecimal> remainQtyMap = queryRemainQtyMap(negOsPkIds, osEntity, osQuareqField, osPkField);

            // Sums every entry, positive or negative, of each target entry that has a negative
            // one. Entries +5 and -2 with 4 remaining give 4 + 3 = 7 and pass; entries -2 and -3
            // with 4 remaining give -1 and throw.
            Map<Long, BigDecimal> rollbackSumMap = new HashMap<>(4);
            for (PMROffSetLogEntry entry : entries) {
                Long offsetBillEid = entry.getOffsetBillEid();
                BigDecimal qty = entry.getQty();
                if (offsetBillEid == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if (negOsPkIds.contains(offsetBillEid)) {
                    rollbackSumMap.merge(offsetBillEid, qty, BigDecimal::add);
                }
            }

            for (Map.Entry<Long, BigDecimal> sumEntry : rollbackSumMap.entrySet()) {
                Long offsetBillEid = sumEntry.getKey();
                BigDecimal rollbackSum = sumEntry.getValue();
                // A target entry the query did not return counts as zero remaining.
                BigDecimal currentRemainQty = remainQtyMap.getOrDefault(offsetBillEid, BigDecimal.ZERO);
                BigDecimal afterRollback = currentRemainQty.add(rollbackSum);
                if (afterRollback.compareTo(BigDecimal.ZERO) < 0) {
                    logger.error(buildLogMsg(ResManager.loadKDString("回滚后剩余需求数量为负数, offsetBillId=%1$s, currentRemainQty=%2$s, rollbackSum=%3$s, afterRollback=%4$s", "PMROffSetExecutor_32", "bd-mpdm-business"),
                            offsetBillEid, currentRemainQty, rollbackSum, afterRollback));
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("回滚失败：被消耗单据(id=%1$s)回滚后剩余需求数量将为负数(%2$s)，请检查数据",
                                    "PMROffSetExecutor_6", "bd-mpdm-business"), offsetBillEid, afterRollback));
                }
            }

            executeRollbackSqls(rollbackSqls, rollbackParams, osEntity);
            logger.info(buildLogMsg(ResManager.loadKDString("批量恢复剩余需求数量完成(含负数扣减校验), 共%s条", "PMROffSetExecutor_33", "bd-mpdm-business"), rollbackParams.size()));
        }

        Long logId = offSetLog.getId();
        // The snapshots are deleted even when there was nothing to roll back, so the next forward
        // run starts with an empty entry table for this log.
        String deleteEntrySql = "DELETE FROM " + logEntryTable + " WHERE fid = ?";
        DB.execute(dbRoute, deleteEntrySql, new Object[]{logId});
        logger.info(buildLogMsg(ResManager.loadKDString("清理日志分录快照完成, logId=%s", "PMROffSetExecutor_34", "bd-mpdm-business"), logId));
    }

    /**
     * Reads the current remaining quantity of each listed target entry, keyed by the log's key
     * field; ids the query does not return are absent from the map.
     */
    private Map<Long, BigDecimal> queryRemainQtyMap(Set<Long> osIds, String osEntity, String osQuareqField, String osPkField) {
        Map<Long, BigDecimal> remainQtyMap = new HashMap<>(osIds.size());
        String selectFields = osPkField + "," + osQuareqField;
        QFilter idFilter = new QFilter(osPkField, "in", osIds);

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PMROffSetExecutor_queryRemainQty",
                osEntity,
                selectFields,
                new QFilter[]{idFilter},
                null)) {
            for (Row row : ds) {
                remainQtyMap.put(row.getLong(osPkField), row.getBigDecimal(osQuareqField));
            }
        }
        return remainQtyMap;
    }

    /**
     * Stores the scheme's rollback SQLs and the target entity, quantity field and key field as
     * JSON in the log row's fexeinfo_tag. Errors are logged and swallowed, so they do not stop the
     * run.
     */
    private void saveExeInfoToLog(Map<String, Object> configMap, PMROffSetScheme scheme, Long logId) {
        if (logId == null) {
            return;
        }
        try {
            Map<String, Object> exeInfo = new HashMap<>(16);
            if (configMap != null) {
                List<Map<String, String>> rollbackSqls = PMROffSetSchemeResolver.getRollbackSqls(configMap);
                if (rollbackSqls != null && !rollbackSqls.isEmpty()) {
                    exeInfo.put(PMROffSetSchemeResolver.KEY_ROLLBACK_SQLS, rollbackSqls);
                }
            }
            if (scheme != null) {
                exeInfo.put(PMROffSetSchemeResolver.KEY_OS_ENTITY, scheme.getOsEntity());
                exeInfo.put(PMROffSetSchemeResolver.KEY_OS_QUAREQ_FIELD, scheme.getOsQuareqField());
                // The key field follows the quantity field's path up to its last dot:
                // "entryentity.remainqty" gives "entryentity.id", and a plain "remainqty" gives
                // "id".
                String osQuareqField = scheme.getOsQuareqField();
                String osPkField = "id";
                if (osQuareqField != null && osQuareqField.contains(".")) {
                    String entryAlias = osQuareqField.substring(0, osQuareqField.lastIndexOf('.'));
                    osPkField = entryAlias + ".id";
                }
                exeInfo.put(PMROffSetSchemeResolver.KEY_OS_PK_FIELD, osPkField);
            }
            if (exeInfo.isEmpty()) {
                return;
            }
            String exeInfoJson = SerializationUtils.toJsonString(exeInfo);
            String sql = String.format("UPDATE %s SET fexeinfo_tag = ? WHERE fid = ?", logTableName);
            DB.execute(dbRoute, sql, new Object[]{exeInfoJson, logId});
            logger.info(buildLogMsg(ResManager.loadKDString("保存回滚信息到日志exeinfo_tag完成, logId=%s", "PMROffSetExecutor_35", "bd-mpdm-business"), logId));
        } catch (Exception e) {
            logger.error(buildLogMsg(ResManager.loadKDString("保存回滚信息到日志exeinfo_tag异常, logId=%s", "PMROffSetExecutor_36", "bd-mpdm-business"), logId), e);
        }
    }

    /**
     * Runs each recorded rollback SQL with parameters shaped by paramsOf, then the fixed
     * detail-table rollback for pmts_materialreqlist. If no rollback SQL is recorded, the run
     * aborts with an exception.
     */
    private void executeRollbackSqls(List<Map<String, String>> rollbackSqls, List<Object[]> rollbackParams, String osEntity) {
        if (rollbackSqls == null || rollbackSqls.isEmpty()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("回滚失败：日志中未记录回滚SQL信息，无法执行回滚操作，billId=%1$s",
                            "PMROffSetExecutor_7", "bd-mpdm-business"), billId));
        }
        for (Map<String, String> sqlInfo : rollbackSqls) {
            String sql = sqlInfo.get(PMROffSetSchemeResolver.KEY_SQL);
            if (sql != null && !sql.isEmpty()) {
                DB.executeBatch(dbRoute, sql, paramsOf(sqlInfo, rollbackParams));
            }
        }
        if (MATERIAL_REQ_LIST_ENTITY.equals(osEntity)) {
            DB.executeBatch(dbRoute, SQL_ROLLBACK_REMAIN_QTY_BATCH, rollbackParams);
        }
    }


    /**
     * Parameter rows are {quantity, quantity, entry id}. A merged SQL takes all three; a
     * single-column SQL (pass and remaining quantities in separate tables) takes quantity and
     * entry id.
     */
    private static List<Object[]> paramsOf(Map<String, String> sqlInfo, List<Object[]> params) {
        if ("merged".equals(sqlInfo.get(PMROffSetSchemeResolver.KEY_WRITE_BACK_TYPE))) {
            return params;
        }
        List<Object[]> singleParams = new ArrayList<>(params.size());
        for (Object[] param : params) {
            singleParams.add(new Object[]{param[0], param[2]});
        }
        return singleParams;
    }

    /**
     * Registers a listener that closes every lock in the list once the current transaction ends,
     * committed or rolled back. It must be called inside the transaction scope, as both run
     * methods do from their finally blocks.
     */
    private void releaseLock(List<DLock> locks) {
        CommitListener commitListener = new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                for (DLock lock : locks) {
                    lock.close();
                }
            }
        };
        TX.addCommitListener(commitListener);
    }

    /**
     * Formats with String.format and also appends the text to the message's log, so it becomes
     * part of the text saveLogInfo stores.
     */
    private String buildLogMsg(String pattern, Object... args) {
        String msg = String.format(pattern, args);
        msgInfo.appendLoginfo(msg);
        return msg;
    }

    /**
     * Writes the collected text, cut to its first 4000 characters, to the log row found by entity
     * name and bill id. It runs after the run's transaction handle has closed, and any error is
     * only logged.
     */
    private void saveLogInfo() {
        try {
            String loginfo = msgInfo.getLoginfo();
            if (loginfo == null || loginfo.isEmpty()) {
                return;
            }
            if (loginfo.length() > 4000) {
                loginfo = loginfo.substring(0, 4000);
            }
            String sql = String.format("UPDATE %s SET floginfo_tag = ? WHERE fbizform = ? AND fbizbillid = ?", logTableName);
            DB.execute(dbRoute, sql, new Object[]{loginfo, entityName, billId});
        } catch (Exception e) {
            logger.error("保存loginfo到floginfo_tag异常, billId={}", billId, e);
        }
    }
}
