/*
 * Keeps one offset log row per source bill, keyed by entity name and bill id, and starts the
 * offset work from that row. The forward and backward recorders share one flow. They read the
 * table, entity, route and operation key from the first message and insert any missing log rows.
 * Next they advance the operation timestamps with compare-and-swap updates in a new transaction.
 * Finally they run each message inline or publish it to the batch task queue. Status updates must
 * match the exact timestamp written here, so the status of an older operation cannot overwrite the
 * row once a newer one has moved the time. The query methods read the log back, optionally with
 * its offset entries and the settings parsed from exeinfo_tag.
 */
package kd.bd.mpdm.business.pmroffset;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 消耗方案日志帮助类
 *
 * <p>提供消耗方案日志的记录与查询：</p>
 * <ul>
 *   <li>记录正向消耗日志 {@link #recordForwardOffSetLog(List)}</li>
 *   <li>记录反向回滚日志 {@link #recordBackwardOffSetLog(List)}</li>
 *   <li>查询消耗日志 {@link #queryLog(String, Long)}</li>
 *   <li>查询消耗日志含明细 {@link #queryLogWithEntries(String, Long)}</li>
 * </ul>
 */
public class PMROffSetLogHelper {

    private static final Log logger = LogFactory.getLog(PMROffSetLogHelper.class);

    /** 插入消耗日志 SQL 模板（参数化，%s 为日志物理表名） */
    private static final String SQL_TPL_INSERT_LOG =
            "INSERT INTO %s (fid, fbizbillno, fbizform, fbizbillid, fupdatetime, ftimes) VALUES (?, ?, ?, ?, ?, 0)";
    /** 正向消耗日志时间戳更新 SQL 模板（CAS 模式，%s 为日志物理表名） */
    private static final String SQL_TPL_UPDATE_FORWARD =
            "UPDATE %s SET fbizoptime = ?, fbizstatus = ?,fbizoperation = ?, fupdatetime = ?  WHERE fbizform = ? AND fbizbillid = ? AND (fbizoptime IS NULL OR fbizoptime < ?)";
    /** 正向操作时间戳更新并重置反向状态 CAS SQL 模板（%s 为日志物理表名） */
    private static final String SQL_TPL_UPDATE_FORWARD_AND_RE =
            "UPDATE %s SET fbizreoptime = NULL, fbizrestatus = ' ',fbizreoperation = ' '  WHERE fbizform = ? AND fbizbillid = ? AND (fbizreoptime IS NOT NULL AND fbizreoptime < ?)";
    /** 反向回滚日志时间戳更新 SQL 模板（CAS 模式，%s 为日志物理表名） */
    private static final String SQL_TPL_UPDATE_BACKWARD =
            "UPDATE %s SET fbizreoptime = ?, fbizrestatus = ?,fbizreoperation = ?, fupdatetime = ?  WHERE fbizform = ? AND fbizbillid = ? AND (fbizreoptime IS NULL OR fbizreoptime < ?)";
    /** 正向消耗日志状态更新 SQL 模板（%s 为日志物理表名） */
    private static final String SQL_TPL_UPDATE_FORWARD_STATUS =
            "UPDATE %s SET fbizstatus = ?, fupdatetime = ? WHERE fbizform = ? AND fbizbillid = ? AND fbizoptime = ?";
    /** 反向回滚日志状态更新 SQL 模板（%s 为日志物理表名） */
    private static final String SQL_TPL_UPDATE_BACKWARD_STATUS =
            "UPDATE %s SET fbizrestatus = ?, fupdatetime = ? WHERE fbizform = ? AND fbizbillid = ? AND fbizreoptime = ?";

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private PMROffSetLogHelper() {
    }

    /**
     * 记录正向消耗日志
     *
     * <p>使用 CAS (Compare-And-Swap) 策略确保时间戳只向前推进。</p>
     *
     * <p>先确保日志记录存在，再在 requiresNew 事务中批量更新正向时间戳并清除较早的反向状态，
     * 最后分发消耗任务。</p>
     *
     * @param msgInfoList 消耗消息列表，为空时直接返回
     */
    public static void recordForwardOffSetLog(List<PMROffSetMsgInfo> msgInfoList) {
        // A null or empty list does nothing: no log row, no SQL and no dispatch.
        if (msgInfoList == null || msgInfoList.isEmpty()) {
            return;
        }

        // The first message alone supplies the log table, log entity, entity name, operation key
        // and route for the whole batch, so every message is written with these values even if its
        // own differ.
        PMROffSetMsgInfo first = msgInfoList.get(0);
        String logTable = resolveLogTable(first);
        String logEntity = resolveLogEntity(first);
        String entityName = first.getEntityName();
        String operationKey = first.getOperationKey();

        // Both lists are filled in the same order, so position i in each refers to the same
        // message; tryInsertLogs relies on that pairing.
        List<Long> billIds = new ArrayList<>(msgInfoList.size());
        List<String> billnos = new ArrayList<>(msgInfoList.size());
        for (PMROffSetMsgInfo info : msgInfoList) {
            billIds.add(info.getBillId());
            billnos.add(info.getBillNo());
        }

        // 确保日志存在，已存在则跳过
        batchEnsureLogExists(billIds, billnos, entityName, logTable, logEntity);

        // 批量 UPDATE 更新正向消耗日志时间戳 + 清除反向状态
        List<Object[]> paramsList = new ArrayList<>(msgInfoList.size());
        List<Object[]> andReParamsList = new ArrayList<>(msgInfoList.size());
        // One timestamp is taken for the whole batch, so every updated row gets the same
        // fupdatetime.
        Date now = TimeServiceHelper.now();
        for (PMROffSetMsgInfo info : msgInfoList) {
            // The Date(long) constructor reads the operate time as epoch milliseconds; it appears
            // twice in each parameter array, once as the new value and once as the CAS bound.
            Date operateTime = new Date(info.getOperateTime());
            // The parameter order follows SQL_TPL_UPDATE_FORWARD: new time, status "A", operation
            // key and update time, then form, bill id and bound for the WHERE. Take a row with
            // stored time 10:00: a message at 10:01 updates it, while a message at 09:59 or 10:00
            // leaves it as it is, so a late or repeated message cannot move the time back.
            paramsList.add(new Object[]{operateTime, "A", operationKey, now,
                    entityName, info.getBillId(), operateTime});
            // This clears the backward state only when a backward time exists and is older than
            // this forward time. A backward time of 09:00 with a forward time of 10:00 is cleared;
            // a backward time of 11:00 is kept.
            andReParamsList.add(new Object[]{entityName, info.getBillId(), operateTime});
        }
        String updateSql = String.format(SQL_TPL_UPDATE_FORWARD, logTable);
        String andReUpdateSql = String.format(SQL_TPL_UPDATE_FORWARD_AND_RE, logTable);
        DBRoute dbRoute = resolveDBRoute(first);
        // Both batches run in their own requiresNew transaction, apart from any caller
        // transaction, and it finishes before dispatch starts. Rows that the CAS condition skipped
        // are not detected here, and their messages are still dispatched below.
        try (TXHandle tx = TX.requiresNew()) {
            DB.executeBatch(dbRoute, updateSql, paramsList);
            DB.executeBatch(dbRoute, andReUpdateSql, andReParamsList);
        }
        logger.info("批量记录正向消耗日志, billIds={}, logTable={}", billIds, logTable);

        // 分发消耗任务（非事务内）
        MessagePublisher pub = MQFactory.get().createSimplePublisher(
                "mmc", "kd.bd.mpdm.mservice.mq.BatchTaskConsumer_queue");
        // One publisher to the BatchTaskConsumer queue serves the whole batch, and the finally
        // block closes it even when a dispatch throws.
        try {
            for (PMROffSetMsgInfo info : msgInfoList) {
                // The direction is stored on the message itself, so the executor or the queue
                // consumer receives it along with the bill data.
                info.setDirection("forward");
                dispatchOffSet(info, pub);
            }
        } finally {
            pub.close();
        }
    }


    /**
     * 批量记录反向回滚日志
     *
     * <p>使用 CAS (Compare-And-Swap) 策略确保时间戳只向前推进。</p>
     *
     * <p>先确保日志记录存在，再在 requiresNew 事务中批量更新反向时间戳，最后分发消耗任务。</p>
     *
     * @param msgInfoList 消耗消息列表，为空时直接返回
     */
    public static void recordBackwardOffSetLog(List<PMROffSetMsgInfo> msgInfoList) {
        // The same empty-list rule as the forward path applies.
        if (msgInfoList == null || msgInfoList.isEmpty()) {
            return;
        }

        // As on the forward path, the first message's configuration governs every message in the
        // batch.
        PMROffSetMsgInfo first = msgInfoList.get(0);
        String logTable = resolveLogTable(first);
        String logEntity = resolveLogEntity(first);
        String entityName = first.getEntityName();
        String operationKey = first.getOperationKey();

        List<Long> billIds = new ArrayList<>(msgInfoList.size());
        List<String> billnos = new ArrayList<>(msgInfoList.size());
        for (PMROffSetMsgInfo info : msgInfoList) {
            billIds.add(info.getBillId());
            billnos.add(info.getBillNo());
        }

        // 确保日志存在，已存在则跳过
        batchEnsureLogExists(billIds, billnos, entityName, logTable, logEntity);

        // 批量 UPDATE 更新反向回滚日志时间戳
        List<Object[]> paramsList = new ArrayList<>(msgInfoList.size());
        Date now = TimeServiceHelper.now();
        for (PMROffSetMsgInfo info : msgInfoList) {
            // This is the same CAS rule as the forward path, applied to the backward columns:
            // fbizreoptime advances only when it is null or older than this operate time. Unlike
            // the forward path, the forward columns are left untouched.
            Date operateTime = new Date(info.getOperateTime());
            paramsList.add(new Object[]{operateTime, "A", operationKey, now,
                    entityName, info.getBillId(), operateTime});
        }
        String updateSql = String.format(SQL_TPL_UPDATE_BACKWARD, logTable);
        DBRoute dbRoute = resolveDBRoute(first);
        // This runs in a requiresNew transaction that finishes before any message is dispatched.
        try (TXHandle tx = TX.requiresNew()) {
            DB.executeBatch(dbRoute, updateSql, paramsList);
        }
        logger.info("批量记录反向回滚日志, billIds={}, logTable={}", billIds, logTable);

        // 分发消耗任务（非事务内）
        MessagePublisher pub = MQFactory.get().createSimplePublisher(
                "mmc", "kd.bd.mpdm.mservice.mq.BatchTaskConsumer_queue");
        try {
            for (PMROffSetMsgInfo info : msgInfoList) {
                // Marks each message as backward before it is run or published.
                info.setDirection("backward");
                dispatchOffSet(info, pub);
            }
        } finally {
            pub.close();
        }
    }

    /**
     * 根据同步标记分发消耗任务：
     * 同步标记为 true 则同步执行消耗，否则发送 MQ
     */
    private static void dispatchOffSet(PMROffSetMsgInfo msgInfo, MessagePublisher pub) {
        boolean isSync = msgInfo.isSync();
        String direction = msgInfo.getDirection();
        Long billId = msgInfo.getBillId();

        // Synchronous messages run PMROffSetExecutor on the calling thread, and the publisher goes
        // unused in this branch. If the executor throws, the exception leaves this method, and the
        // callers' loops have no catch, so later messages in the batch are not dispatched.
        if (isSync) {
            logger.info("同步执行消耗, entityName={}, direction={}, billId={}",
                    msgInfo.getEntityName(), direction, billId);
            PMROffSetExecutor executor = new PMROffSetExecutor(msgInfo);
            executor.executeOffSet();
        } else {
            // Asynchronous messages are published as the message object itself, with the direction
            // already set.
            pub.publish(msgInfo);
            logger.info("发送消耗MQ消息, billId={}, direction={}", billId, direction);
        }
    }

    /**
     * 查询消耗日志
     *
     * <p>根据单据 entityName+billId 查询对应的消耗日志。</p>
     *
     * @param entityName 实体标识
     * @param billId     单据ID
     * @return 消耗日志，不存在返回 null
     */
    public static PMROffSetLog queryLog(String entityName, Long billId) {
        // Delegates with the default log entity pmts_pmroffsetlog.
        return queryLog(entityName, billId, "pmts_pmroffsetlog");
    }

    /**
     * 查询消耗日志（指定日志实体）
     *
     * @param entityName   实体标识
     * @param billId       单据ID
     * @param logEntityName 日志实体名称
     * @return 消耗日志，不存在返回 null
     */
    public static PMROffSetLog queryLog(String entityName, Long billId, String logEntityName) {
        // Filters on form and bill id together, the pair that identifies a log row.
        QFilter formFilter = new QFilter("bizform", "=", entityName);
        QFilter billIdFilter = new QFilter("bizbillid", "=", billId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("PMROffSetLogHelper_query",
                logEntityName,
                "bizoptime,bizstatus,bizreoptime,bizrestatus",
                new QFilter[]{formFilter, billIdFilter}, null)) {
            // Only the first matching row is read, and the result holds the header times and
            // statuses without id, entries or exeinfo settings.
            if (ds.hasNext()) {
                Row row = ds.next();
                PMROffSetLog offSetLog = new PMROffSetLog();
                offSetLog.setForwardOperateTime(row.getDate("bizoptime"));
                offSetLog.setForwardStatus(row.getString("bizstatus"));
                offSetLog.setBackwardOperateTime(row.getDate("bizreoptime"));
                offSetLog.setBackwardStatus(row.getString("bizrestatus"));
                return offSetLog;
            }
        }
        return null;
    }

    /**
     * 查询消耗日志含明细分录
     *
     * @param entityName 实体标识
     * @param billId     单据ID
     * @return 含明细的消耗日志，不存在返回 null
     */
    public static PMROffSetLog queryLogWithEntries(String entityName, Long billId) {
        // Delegates with the default log entity pmts_pmroffsetlog.
        return queryLogWithEntries(entityName, billId, "pmts_pmroffsetlog");
    }

    /**
     * 查询消耗日志含明细分录（指定日志实体）
     *
     * @param entityName   实体标识
     * @param billId       单据ID
     * @param logEntityName 日志实体名称
     * @return 含明细的消耗日志，不存在返回 null
     */
    public static PMROffSetLog queryLogWithEntries(String entityName, Long billId, String logEntityName) {
        QFilter formFilter = new QFilter("bizform", "=", entityName);
        QFilter billIdFilter = new QFilter("bizbillid", "=", billId);
        // The select mixes header fields and offsetentry fields, so the query yields one row per
        // entry, each repeating the header values.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PMROffSetLogHelper_queryWithEntries",
                logEntityName,
                "id,bizoptime,bizstatus,bizreoptime,bizrestatus,exeinfo_tag,offsetentry.offsetbillid,offsetentry.offsetbilleid,offsetentry.qty,offsetentry.lockkey",
                new QFilter[]{formFilter, billIdFilter}, null)) {

            PMROffSetLog offSetLog = null;
            List<PMROffSetLogEntry> entries = new ArrayList<>(16);

            while (ds.hasNext()) {
                Row row = ds.next();
                // The header, including the parsed exeinfo_tag, is built from the first row only;
                // later rows add entries only.
                if (offSetLog == null) {
                    offSetLog = new PMROffSetLog();
                    offSetLog.setId(row.getLong("id"));
                    offSetLog.setForwardOperateTime(row.getDate("bizoptime"));
                    offSetLog.setForwardStatus(row.getString("bizstatus"));
                    offSetLog.setBackwardOperateTime(row.getDate("bizreoptime"));
                    offSetLog.setBackwardStatus(row.getString("bizrestatus"));
                    // 反序列化 JSON 字段 exeinfo_tag
                    parseExeInfoTag(offSetLog, row.getString("exeinfo_tag"));
                }
                Long offsetBillId = row.getLong("offsetentry.offsetbillid");
                // Rows whose offsetbillid is null or 0 add no entry, so a log without entries
                // comes back with an empty list rather than null.
                if (offsetBillId != null && offsetBillId != 0L) {
                    PMROffSetLogEntry entry = new PMROffSetLogEntry();
                    entry.setOffsetBillId(offsetBillId);
                    entry.setOffsetBillEid(row.getLong("offsetentry.offsetbilleid"));
                    entry.setQty(row.getBigDecimal("offsetentry.qty"));
                    entry.setLockKey(row.getString("offsetentry.lockkey"));
                    entries.add(entry);
                }
            }

            // The result is null only when no row matched the form and bill id.
            if (offSetLog != null) {
                offSetLog.setEntries(entries);
            }
            return offSetLog;
        }
    }

    /**
     * 解析 exeinfo_tag JSON 字段，提取回滚 SQL、来源实体、来源数量字段和来源主键字段
     */
    private static void parseExeInfoTag(PMROffSetLog offSetLog, String exeInfoJson) {
        // Null or empty JSON leaves the rollback SQLs and the source entity and field settings
        // unset.
        if (exeInfoJson == null || exeInfoJson.isEmpty()) {
            return;
        }
        try {
            // The JSON is parsed into a Map, and each key is taken only when its value has the
            // expected type: a List for the rollback SQLs and a String for the other three. A
            // value of any other type leaves that field unset instead of failing.
            Map<String, Object> exeInfo = SerializationUtils.fromJsonString(exeInfoJson, Map.class);
            if (exeInfo != null) {
                Object obj = exeInfo.get(PMROffSetSchemeResolver.KEY_ROLLBACK_SQLS);
                if (obj instanceof List) {
                    offSetLog.setRollbackSqls((List<Map<String, String>>) obj);
                }
                Object osEntity = exeInfo.get(PMROffSetSchemeResolver.KEY_OS_ENTITY);
                if (osEntity instanceof String) {
                    offSetLog.setOsEntity((String) osEntity);
                }
                Object osQuareqField = exeInfo.get(PMROffSetSchemeResolver.KEY_OS_QUAREQ_FIELD);
                if (osQuareqField instanceof String) {
                    offSetLog.setOsQuareqField((String) osQuareqField);
                }
                Object osPkField = exeInfo.get(PMROffSetSchemeResolver.KEY_OS_PK_FIELD);
                if (osPkField instanceof String) {
                    offSetLog.setOsPkField((String) osPkField);
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged at warn with the log id, and the log is still
            // returned with whatever fields were set before the failure.
            logger.warn("解析exeinfo_tag异常, logId={}", offSetLog.getId());
        }
    }

    /**
     * 更新正向消耗日志状态
     *
     * @param billId       单据ID
     * @param entityName   实体标识
     * @param operateTime  操作时间戳（CAS 条件）
     * @param status       新状态
     * @param logTable     日志物理表名
     * @param dbRouteKey   数据库路由键
     */
    public static void updateForwardStatus(Long billId, String entityName, Date operateTime,
                                            String status, String logTable, String dbRouteKey) {
        // The WHERE requires fbizoptime to equal operateTime exactly, so the status is written
        // only while no later forward operation has replaced that timestamp. Otherwise zero rows
        // change and nothing reports it. The statement runs on the given route key and does not
        // open a transaction of its own.
        Date now = TimeServiceHelper.now();
        final String sql = String.format(SQL_TPL_UPDATE_FORWARD_STATUS, logTable);
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        DB.execute(dbRoute, sql, new Object[]{status, now, entityName, billId, operateTime});
    }

    /**
     * 更新反向回滚日志状态
     *
     * @param billId       单据ID
     * @param entityName   实体标识
     * @param operateTime  操作时间戳（CAS 条件）
     * @param status       新状态
     * @param logTable     日志物理表名
     * @param dbRouteKey   数据库路由键
     */
    public static void updateBackwardStatus(Long billId, String entityName, Date operateTime,
                                             String status, String logTable, String dbRouteKey) {
        // This is the same exact-timestamp rule, applied to fbizreoptime and fbizrestatus.
        Date now = TimeServiceHelper.now();
        final String sql = String.format(SQL_TPL_UPDATE_BACKWARD_STATUS, logTable);
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        DB.execute(dbRoute, sql, new Object[]{status, now, entityName, billId, operateTime});
    }

    // ========== 内部辅助方法 ==========

    private static String resolveLogTable(PMROffSetMsgInfo msgInfo) {
        // A null message, or a null or empty name, raises a localized KDBizException. Both
        // recorders call this first, so a misconfigured scheme stops the batch before any query or
        // SQL runs.
        if (msgInfo != null && msgInfo.getLogTableName() != null && !msgInfo.getLogTableName().isEmpty()) {
            return msgInfo.getLogTableName();
        }
        throw new KDBizException(ResManager.loadKDString(
                "消耗方案日志配置中日志物理表名(logTableName)为空，请检查消耗方案配置",
                "PMROffSetLogHelper_0", "bd-mpdm-business"));
    }

    private static String resolveLogEntity(PMROffSetMsgInfo msgInfo) {
        // The same rule applies to the log entity name, which the existence check and the metadata
        // routing both need.
        if (msgInfo != null && msgInfo.getLogEntityName() != null && !msgInfo.getLogEntityName().isEmpty()) {
            return msgInfo.getLogEntityName();
        }
        throw new KDBizException(ResManager.loadKDString(
                "消耗方案日志配置中日志实体标识(logEntityName)为空，请检查消耗方案配置",
                "PMROffSetLogHelper_1", "bd-mpdm-business"));
    }

    private static String resolveLogEntryTable(PMROffSetMsgInfo msgInfo) {
        if (msgInfo != null && msgInfo.getLogEntryTable() != null && !msgInfo.getLogEntryTable().isEmpty()) {
            return msgInfo.getLogEntryTable();
        }
        throw new KDBizException(ResManager.loadKDString(
                "消耗方案日志配置中日志分录物理表名(logEntryTable)为空，请检查消耗方案配置",
                "PMROffSetLogHelper_2", "bd-mpdm-business"));
    }

    private static DBRoute resolveDBRoute(PMROffSetMsgInfo msgInfo) {
        // An explicit route key takes precedence; otherwise the route comes from the log entity's
        // metadata, which also requires a non-empty log entity name.
        if (msgInfo != null && msgInfo.getDbRouteKey() != null && !msgInfo.getDbRouteKey().isEmpty()) {
            return DBRoute.of(msgInfo.getDbRouteKey());
        }
        String logEntity = resolveLogEntity(msgInfo);
        return getDBRouteByEntity(logEntity);
    }

    private static DBRoute getDBRouteByEntity(String logEntity) {
        // Looks the entity up in EntityMetadataCache and routes by the DB route key declared in
        // its metadata.
        MainEntityType logEntityType = EntityMetadataCache.getDataEntityType(logEntity);
        return DBRoute.of(logEntityType.getDBRouteKey());
    }

    /** 根据实体标识获取数据库路由键 */
    private static String getDBRouteKeyByEntity(String logEntity) {
        MainEntityType logEntityType = EntityMetadataCache.getDataEntityType(logEntity);
        return logEntityType.getDBRouteKey();
    }

    // ========== 日志自动创建（批量 INSERT，依赖数据库 UNIQUE(fbizform, fbizbillid) 防并发） ==========

    /**
     * 批量确保所有单据的日志记录存在。
     *
     * <p>批量模式：先通过 QFilter IN 查询已存在的 billId，
     * 再批量插入缺失记录。依赖数据库 UNIQUE(fbizform, fbizbillid) 约束防并发。</p>
     *
     * @param billIds    所有待操作的单据ID列表
     * @param billnos    所有待操作的单据编号列表
     * @param entityName 单据实体标识
     * @param logTable   日志物理表名
     * @param logEntity   日志实体名称
     */
    private static void batchEnsureLogExists(List<Long> billIds, List<String> billnos,
                                              String entityName, String logTable, String logEntity) {
        // An empty list returns at once. On a unique-key conflict the first attempt returns false.
        // The second attempt queries again, so rows that another writer inserted meanwhile are
        // skipped, and a conflict on this second try throws.
        if (billIds.isEmpty()) {
            return;
        }
        // 第一次尝试：requiresNew 事务批量 INSERT，插入缺失的日志记录
        if (!tryInsertLogs(billIds, billnos, entityName, true, logTable, logEntity)) {
            // 并发插入冲突，重新查询后再插入一次
            tryInsertLogs(billIds, billnos, entityName, false, logTable, logEntity);
        }
    }

    /**
     * 通用方法：批量查询已存在的 billId → 批量 INSERT 缺失的记录。
     * 第一次尝试发生唯一约束冲突时返回 false，由调用方重试。
     *
     * @param billIds      所有待操作的单据ID
     * @param billnos      所有待操作的单据编号
     * @param entityName   单据实体标识
     * @param isFirst      是否为第一次尝试（第一次冲突返回 false，第二次冲突抛异常）
     * @param logTable     日志物理表名
     * @param logEntity    日志实体名称
     * @return true=操作成功，false=第一次冲突应重试
     */
    private static boolean tryInsertLogs(List<Long> billIds, List<String> billnos,
                                          String entityName, boolean isFirst,
                                          String logTable, String logEntity) {
        // Step 1: 批量查询已存在的 billId
        QFilter formFilter = new QFilter("bizform", "=", entityName);
        // An IN filter over the whole id list finds, in one query, which bills already have a log
        // row for this form.
        QFilter billIdFilter = new QFilter("bizbillid", "in", billIds);
        Set<Long> existingIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("PMROffSetLogHelper_batchCheck",
                logEntity, "bizbillid",
                new QFilter[]{formFilter, billIdFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                existingIds.add(row.getLong("bizbillid"));
            }
        }

        // Step 2: 批量生成缺失日志的 ID
        List<Object[]> insertParams = new ArrayList<>(16);
        // Ids are generated for every bill, not only the missing ones, so ids[index] and
        // billnos.get(index) stay at the bill's own position. For example, with billIds [7, 8, 9]
        // and 8 already logged, 7 gets ids[0] and 9 gets ids[2].
        long[] ids = DB.genLongIds(logTable, billIds.size());
        int index = 0;
        Date now = TimeServiceHelper.now();
        for (Long billId : billIds) {
            if (!existingIds.contains(billId)) {
                // A new row sets only the id, bill number, form, bill id and update time, and the
                // SQL fixes ftimes at 0.
                insertParams.add(new Object[]{ids[index], billnos.get(index), entityName, billId, now});
            }
            index++;
        }

        // 所有日志都已存在
        if (insertParams.isEmpty()) {
            // When every bill already has a log row, nothing is inserted and the result counts as
            // success.
            return true;
        }

        // Step 3: 批量插入缺失记录
        final String insertSql = String.format(SQL_TPL_INSERT_LOG, logTable);
        // The insert routes by the log entity's metadata only, unlike the updates, which prefer
        // the message's route key.
        DBRoute dbRoute = getDBRouteByEntity(logEntity);
        // The insert runs in its own named requiresNew transaction, so a failure rolls back only
        // this insert batch and leaves the caller's transaction alone.
        try (TXHandle tx = TX.requiresNew("PMROffSetLogHelper_insertLog")) {
            try {
                DB.executeBatch(dbRoute, insertSql, insertParams);
            } catch (Exception e) {
                // The rollback discards the whole batch, including rows that did not conflict; the
                // retry inserts again whichever of them are still missing.
                tx.markRollback();
                String stackTrace = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("插入消耗日志异常: {}", stackTrace);
                // A unique conflict is recognized by text in the stack trace, either the JDBC
                // exception class name or "duplicate key". The first attempt then returns false
                // for a retry, and the second throws a localized KDBizException.
                if (stackTrace.contains("SQLIntegrityConstraintViolationException")
                        || stackTrace.contains("duplicate key")) {
                    if (isFirst) {
                        return false;
                    }
                    throw new KDBizException(ResManager.loadKDString(
                            "插入消耗日志失败（唯一约束冲突），请重试",
                            "PMROffSetLogHelper_3", "bd-mpdm-business"));
                }
                // Any other failure is rethrown unchanged after the rollback mark.
                throw e;
            }
        }
        // Reached only after the batch insert completes without an exception.
        return true;
    }

}
