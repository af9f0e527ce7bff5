/*
 * Scheduled job that re-publishes offset messages for log records still pending after a timeout.
 * It reads three optional integer parameters and takes every log entity from the resolver plus the
 * default one. For each entity it runs a forward pass over the bizoptime, bizstatus and
 * bizoperation fields and a backward pass over bizreoptime, bizrestatus and bizreoperation. Each
 * pass copies table names and the route key from entity metadata, then queries rows that have
 * status A, a set time inside the look-back window and a retry count within the limit. It
 * publishes one message to the mmc batch-task queue for each row older than the timeout.
 */
package kd.bd.mpdm.business.pmroffset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * PMR关联抵扣 Log单重新发消息 定时器
 *
 */
public class PMROffSetLogReExecuteTask extends AbstractTask {

	private final static Log logger = LogFactory.getLog(PMROffSetLogReExecuteTask.class);
	// 参数
	private static final String PARAM_OVERTIME = "overtime";
	private static final String PARAM_DAY = "day";
	private static final String PARAM_RETRYTIMES = "retrytimes";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
		// Defaults are 50 minutes before a record counts as stuck, a 7-day look-back window and at
		// most 5 retries; a non-numeric parameter makes Integer.parseInt throw and stops the whole
		// run.
		int overTime = parseIntParam(arg, PARAM_OVERTIME, 50);
		int day = parseIntParam(arg, PARAM_DAY, 7);
		int maxRetryTimes = parseIntParam(arg, PARAM_RETRYTIMES, 5);

		Date now = TimeServiceHelper.now();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		// Subtracting through Calendar rolls across month and year boundaries, so day=7 taken on
		// the 3rd of a month gives a start date in the previous month.
		c.add(Calendar.DAY_OF_MONTH, -day);
		Date startDate = c.getTime();

		// 查询所有消耗日志实体
		Set<String> logEntities = PMROffSetSchemeResolver.queryAllLogEntities();
		// 默认日志实体始终参与
		logEntities.add("pmts_pmroffsetlog");
		// 根据消耗日志重新发送MQ
		for (String logEntity : logEntities) {
			// 前推
			reExecuteByDirection(now, startDate, overTime, maxRetryTimes, "bizoptime", "bizstatus", "bizoperation", "A",
					"forward", logEntity);
			// 后推
			reExecuteByDirection(now, startDate, overTime, maxRetryTimes, "bizreoptime", "bizrestatus",
					"bizreoperation", "A", "backward", logEntity);
		}
	}

	private void reExecuteByDirection(Date now, Date startDate, int overTime, int maxRetryTimes, String timeField,
			String statusField, String operationField, String pendingStatus, String direction, String logEntity) {
		// Template for values shared by every message of this pass; it is never published itself,
		// only read when each row's message is built.
		PMROffSetMsgInfo msgInfo = new PMROffSetMsgInfo();
		msgInfo.setDirection(direction);
		msgInfo.setSync(false);
		msgInfo.setLogEntityName(logEntity);

		// 获取表名
		try {
			// A metadata failure is only logged, so the pass still runs and any table name or
			// route key not reached stays null in every message it sends.
			MainEntityType logEntityType = EntityMetadataCache.getDataEntityType(logEntity);
			msgInfo.setDbRouteKey(logEntityType.getDBRouteKey());
			Map<String, EntityType> allEntities = logEntityType.getAllEntities();
			msgInfo.setLogTableName(allEntities.get(logEntity).getAlias());
			// The entry table name is set only when the log entity has an entry named offsetentry.
			EntityType entryEntityType = allEntities.get("offsetentry");
			if (entryEntityType != null) {
				msgInfo.setLogEntryTable(entryEntityType.getAlias());
			}
		} catch (Exception e) {
			logger.warn("获取日志实体元数据失败, logEntity={}", logEntity);
		}

		// 查询条件
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter(statusField, "=", pendingStatus));
		filters.add(new QFilter(timeField, "!=", null));
		filters.add(new QFilter(timeField, ">=", startDate));
		// Rows whose times counter is above the limit are no longer selected, which caps how often
		// one record is resent.
		filters.add(new QFilter("times", "<=", maxRetryTimes));

		int count = 0;
		// 使用BatchTask同名队列
		MessagePublisher pub = MQFactory.get().createSimplePublisher("mmc",
				"kd.bd.mpdm.mservice.mq.BatchTaskConsumer_queue");
		try (
				DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), logEntity,
						"bizbillid,bizform," + operationField + "," + timeField, filters.toArray(new QFilter[] {}),
						null);) {
			// The query narrows only by window start; the per-row age check below decides which
			// rows are old enough to resend.
			for (Row row : ds) {
				// 判断是否超时未处理
				Date opTime = row.getDate(timeField);
				// Rows younger than overTime minutes are skipped.
				if (!isExpire(now.getTime(), opTime.getTime(), overTime)) {
					continue;
				}
				Long billId = row.getLong("bizbillid");
				String entityName = row.getString("bizform");
				String operationKey = row.getString(operationField);

				// 发送MQ消息
				try {
					PMROffSetMsgInfo sendMsg = new PMROffSetMsgInfo();
					sendMsg.setBillId(billId); // BillId
					sendMsg.setEntityName(entityName); // EntityName
					sendMsg.setOperateTime(opTime.getTime()); // OperateTime
					sendMsg.setOperationKey(operationKey); // OperationKey
					sendMsg.setDirection(direction); // Direction
					sendMsg.setLogEntityName(msgInfo.getLogEntityName()); // logEntityName
					sendMsg.setLogTableName(msgInfo.getLogTableName()); // logTableName
					sendMsg.setLogEntryTable(msgInfo.getLogEntryTable()); // entryTable
					sendMsg.setDbRouteKey(msgInfo.getDbRouteKey());
					// count rises only after publish returns; a failure goes to the catch below
					// and the loop moves on, so the final count covers sent messages only.
					pub.publish(sendMsg);
					logger.info("发送消耗MQ消息, billId={}, direction={}", billId, direction);
					count++;
				} catch (Exception e) {
					logger.error("重新发送MQ消息异常, billId={}, entityName={}", billId, entityName, e);
				}
			}
		} finally {
			// Closing in finally releases the publisher even when the query or the row loop
			// throws.
			pub.close();
		}

		logger.info("消耗日志重新执行完成, direction={}, logEntity={}, 共重发{}条MQ消息", direction, logEntity, count);
	}

	/**
	 * Age is cut down to whole minutes: a gap of 2,999,999 ms is 49 minutes and is not expired
	 * under a 50-minute limit, while 3,000,000 ms is exactly 50 and is. A null execution time
	 * counts as expired.
	 */
	private boolean isExpire(long curTime, Long exeTime, int expireMinutes) {
		if (exeTime == null) {
			return true;
		}

		// 毫秒 转 分钟
		return (curTime - exeTime) / 1000 / 60 >= expireMinutes;
	}

	/**
	 * Values must be strings, or the cast throws ClassCastException; an empty value returns the
	 * default.
	 */
	private int parseIntParam(Map<String, Object> arg, String key, int defaultValue) {
		String value = (String) arg.get(key);
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		return Integer.parseInt(value);
	}

}
