/*
 * Serializable message body for one offset request, built and published by the re-execute task. It
 * names the source bill and its operation, the time of that operation, the push direction, and the
 * log entity with its header and entry table names and database route key. It also carries a text
 * buffer of processing log lines, which starts with the current trace id once cleared.
 */
package kd.bd.mpdm.business.pmroffset;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * MQ消息体模型
 */
public class PMROffSetMsgInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(PMROffSetMsgInfo.class);

    // 源单ID
    private Long billId;
    // 源单编码
    private String billNo;
    // 源单实体标识
    private String entityName;
    // 操作时间
    private Long operateTime;
    // 操作标识
    private String operationKey;
    // 推送方向
    private String direction;
    // 日志实体标识
    private String logEntityName;
    // 日志实体表名
    private String logTableName;
    // 日志分录表名
    private String logEntryTable;
    // 是否同步执行
    private boolean isSync;
    // 数据库路由标识
    private String dbRouteKey;

    /**
     * Returns everything appended since the last clear, one entry per line.
     */
    public String getLoginfo() {
        return loginfo.toString();
    }

    /**
     * Replaces the buffer so that the current request's trace id is its first line.
     */
    public void clearLoginfo() {
        this.loginfo = new StringBuilder();
        this.loginfo.append(RequestContext.get().getTraceId()).append('\n');
    }

    public void appendLoginfo(String loginfo) {
        this.loginfo.append(loginfo).append("\n");
    }

    /**
     * Not transient, so under Java serialization the accumulated log text travels with the
     * message; a new instance starts with an empty buffer and no trace id.
     */
    private StringBuilder loginfo = new StringBuilder();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Epoch milliseconds; the re-execute task fills it from the log row's operation time.
     */
    public Long getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Long operateTime) {
        this.operateTime = operateTime;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * The re-execute task sends either forward or backward.
     */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getLogEntityName() {
        return logEntityName;
    }

    public void setLogEntityName(String logEntityName) {
        this.logEntityName = logEntityName;
    }

    public String getLogTableName() {
        return logTableName;
    }

    public void setLogTableName(String logTableName) {
        this.logTableName = logTableName;
    }

    public String getLogEntryTable() {
        return logEntryTable;
    }

    public void setLogEntryTable(String logEntryTable) {
        this.logEntryTable = logEntryTable;
    }

    /**
     * Messages built by the re-execute task never set this and keep the default false.
     */
    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

}
