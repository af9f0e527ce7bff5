/*
 * Fills in the supply rule of production order entries whose entrusting and inward departments are
 * both above zero but whose rule is blank or null. upgradeSupplyRule streams the matching rows,
 * collecting each entry and the distinct entrusting departments. It hands them to
 * saveBatchOrderData every 1000 rows and once more at the end. saveBatchOrderData asks
 * PlanScopeHelper for each department's org list and writes "C" where the entry's inward
 * department is in that list, "B" otherwise. saveBatch then runs those updates as one batch.
 */
package kd.bd.mpdm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 更新工单明细汇总供应规则信息
 */
public class SupplyRuleUpgradeServiceHelper {
	private static Log logger = LogFactory.getLog(SupplyRuleUpgradeServiceHelper.class);
	private static DBRoute scmRoute = new DBRoute("scm");

	/**
	 * 开始更新
	 * 
	 * @param entity
	 */
	public static void upgradeSupplyRule(String entity) {
		logger.info("upgradeSupplyRule---start---" + entity);
		String table_entry = "t_pom_mftorderentry";
		String sql_order = "select t1.fid,t3.fentryid,t1.forgid,t1.fentrustdept,t3.finwardept ,t2.fsupplyrule  from t_pom_mftorder t1 inner join t_pom_mftorderentry t2 on t1.fid =t2.fid inner join t_pom_mftorderentry_e t3 on t1.fid =t3.fid and t2.fentryid =t3.fentryid \n"
				+ "where t1.fentrustdept>0 and t3.finwardept >0 and (t2.fsupplyrule =' ' or t2.fsupplyrule is null)";
		// Only "prop_mftorder" switches both the query and the update target to the t_prop tables;
		// any other value, including null, keeps the t_pom tables.
		if ("prop_mftorder".equals(entity)) {
			sql_order = "select t1.fid,t3.fentryid,t1.forgid,t1.fentrustdept,t3.finwardept ,t2.fsupplyrule  from t_prop_mftorder t1 inner join t_prop_mftorderentry t2 on t1.fid =t2.fid inner join t_prop_mftorderentry_e t3 on t1.fid =t3.fid and t2.fentryid =t3.fentryid \n"
					+ "where t1.fentrustdept>0 and t3.finwardept >0 and (t2.fsupplyrule =' ' or t2.fsupplyrule is null)";
			table_entry = "t_prop_mftorderentry";
		}
		Set<Long> entrustdeptSet = new HashSet<>(16);
		List<Map<String, Object>> orderList = new ArrayList<>(16);
		//处理1000条数据为一批
		try (DataSet dataset = DB.queryDataSet("order_query", scmRoute, sql_order)) {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				Long fentrustdept = row.getLong("fentrustdept");
				//收集委托部门集合
				entrustdeptSet.add(fentrustdept);
				Map<String, Object> orderentryMap = new HashMap<>(8);
				orderentryMap.put("fid", row.getLong("fid"));
				orderentryMap.put("fentryid", row.getLong("fentryid"));
				orderentryMap.put("fentrustdept", row.getLong("fentrustdept"));
				orderentryMap.put("finwardept", row.getLong("finwardept"));
				orderList.add(orderentryMap);
				// After a flush both collections are replaced, so each batch looks up only the
				// departments seen in its own rows.
				if (orderList.size() >= 1000) {
					saveBatchOrderData(entrustdeptSet, orderList, table_entry);
					entrustdeptSet = new HashSet<>(16);
					orderList = new ArrayList<>(16);
				}
			}
		}
		//最后一批
		saveBatchOrderData(entrustdeptSet, orderList, table_entry);
	}

	public static void saveBatchOrderData(Set<Long> entrustdeptSet, List<Map<String, Object>> orderList,String table_entry) {
		logger.info("saveBatchOrderData---start---");
		// Every collected row adds its department to the set, so an empty set means the batch has
		// no rows.
		if(!entrustdeptSet.isEmpty()) {
			//封装部门下的生产组织
			Map<Long, List<Long>> entrustdeptInwareOrgMap = new HashMap<>(16);
			for (Long entrustdeptId : entrustdeptSet) {
				List<Long> inwareOrgFilter = PlanScopeHelper.getInwareOrgFilter(entrustdeptId);
				entrustdeptInwareOrgMap.put(entrustdeptId, inwareOrgFilter);
			}
		
			//校验和更新
			String sqlStr = String.format("UPDATE %s SET fsupplyrule = ? WHERE fentryid = ? ", table_entry);
			List<Object[]> paramList = new ArrayList<>(16);
			for (Map<String, Object> orderentryMap : orderList) {
				Long entrustdeptId = (Long) orderentryMap.get("fentrustdept");
				// Every department in the set was put into the map above, so this check holds for
				// each row of the batch.
				if (entrustdeptInwareOrgMap.containsKey(entrustdeptId)) {
					List<Long> inwardeptList = entrustdeptInwareOrgMap.get(entrustdeptId);
					Long inwardeptId = (Long) orderentryMap.get("finwardept");
					Long fentryid = (Long) orderentryMap.get("fentryid");
					// Example: department 10 maps to orgs [5, 7]; an entry with inward department
					// 7 gets "C", and one with inward department 9 gets "B".
					if (inwardeptList.contains(inwardeptId)) {
						paramList.add(new Object[] { "C", fentryid });
					} else {
						paramList.add(new Object[] { "B", fentryid });
					}
				}
			}
			saveBatch(sqlStr, paramList);
		}
	}

	public static void saveBatch(String sql, List<Object[]> paramList) {
		logger.info("saveBatch---start---");
		if (CollectionUtils.isNotEmpty(paramList)) {
			DB.executeBatch(new DBRoute("scm"), sql, paramList);
			// The list is emptied after it runs, so a caller cannot reuse it expecting the
			// parameters to still be there.
			paramList.clear();
		}
	}
}
