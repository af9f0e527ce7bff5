/*
 * Decides, for one org, which materials count as lot-enabled, and walks org relations to find
 * target orgs or a default org. The three material queries read inventory info rows with status C
 * and enable 1. Each query weighs a row's enablelot flag against its creating org. The org helpers
 * load the bos_org record from cache and read one boolean field, and getInWareOrgFilter uses that
 * field to choose its branch. The methods share no state, and each call runs its own query.
 */
package kd.bd.mpdm.business.splitandrestruct.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.service.OrgRelationService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/* 拆分改制相关的物料与组织查询 */
public class SplitResIdQuery {
	/**
	 * Field names of boolean flags on the bos_org record; they are passed to checkOrgFunction, and
	 * checkOrgIsAccount reads ACCOUNT_FUNCTION.
	 */
	public static final String ACCOUNT_FUNCTION = "fisaccounting";// 财务业务单元
	public static final String PURCHASE_FUNCTION = "fispurchase";// 采购业务单元
	public static final String INVENT_FUNCTION = "fisinventory";// 库存业务单元

	/**
	 * Description: 根据组织获取物料库存信息中的物料
	 * @param orgid 物料创建组织
	 * @return 启用批号时返回物料id，否则返回0
	 */
	public static long getCostMaterialInfo(long orgid) {
		
		// A zero org id returns 0 without querying.
		if (orgid == 0L) {
			return 0L;
		}
		// This query has no org filter, so rows created by every org come back.
		QFilter qFilter = new QFilter("status", "=", "C")
				.and(new QFilter("enable", "=", "1"));
		/* 获取物料库存信息 */
		DynamicObjectCollection inventoryInfos = QueryServiceHelper.query(
				"bd_materialinventoryinfo",
				"masterid.id, enablelot, createorg", new QFilter[] { qFilter });
		long id = 0L;
		// Example: with rows (org 5, lot off, material 9) and (org 8, lot on, material 3), orgid 8
		// picks the second row and returns 3. With orgid 2 no row matches, so the first row is
		// used and its lot-off flag gives 0.
		if (inventoryInfos.size() > 0) {
			/* 根据组织筛选出物料对象，如果无物料满足关联组织要求，则默认获取第一个物料 */
			DynamicObject inventoryInfo = inventoryInfos
					.stream()
					.filter(d -> d.getLong("createorg") == orgid)
					.findFirst()
					.orElseGet(
							() -> inventoryInfos.get(0));
			/* 启用批号时取物料id */
			id = inventoryInfo.getBoolean("enablelot") ? inventoryInfo.getLong("masterid.id") : 0L;
		}
		// An empty result also gives 0, so 0 means either no rows or lot not enabled.
		return id;
	}

	/**
	 * Description: 根据组织获取物料库存信息中的物料【集合查询】
	 * @param orgid 物料创建组织
	 * @return 启用批号的物料id集合
	 */
	public static Set<Long> getCostMaterialInfoSet(long orgid) {
		Set<Long> ids = new HashSet<>(16);
		if (orgid == 0L) {
			return ids;
		}
		// Unlike the single-value variant, rows are limited to what the base data filter for orgid
		// admits.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(
				"bd_materialinventoryinfo", orgid);
		QFilter qFilter = new QFilter("status", "=", "C")
				.and(new QFilter("enable", "=", "1")).and(orgFilter);
		DataSet rows = QueryServiceHelper.queryDataSet(
				SplitResIdQuery.class.getName(), 
				"bd_materialinventoryinfo",
				"masterid.id, enablelot, createorg", 
				new QFilter[] { qFilter }, 
				"id");
		// Own-org disabled ids are removed only after the loop, so row order does not matter.
		// Example: material 7 with rows (org 1, lot on) and (org 5, lot off) is dropped for orgid
		// 5 but kept for orgid 1.
		Set<Long> removeIds = new HashSet<>(16);
		// Try-with-resources closes the DataSet after iteration, even if reading a row throws.
		try (DataSet ignored = rows) {
			/* 收集启用批号的物料id，以及本组织创建但未启用批号的物料id[removeIds] */
			for (Row row : rows) {
				// Boolean.TRUE.equals keeps a null flag from throwing and treats it as not
				// enabled.
				if (Boolean.TRUE.equals(row.getBoolean("enablelot"))) {
					ids.add(row.getLong("masterid.id"));
					continue;
				}
				// A lot-disabled row counts against a material only when orgid created it;
				// disabled rows created by other orgs are ignored.
				if (row.getLong("createorg").longValue() == orgid) {
					removeIds.add(row.getLong("masterid.id"));
				}
			}
			/* 在满足组织条件的物料中,删除这些物料 */
			ids.removeAll(removeIds);
		}
		return ids;
	}
	
	/**
	 * Description: 判断物料库存信息里对应的物料是否在该组织下启用批号
	 * @param orgid 组织
	 * @param costMaterialId 物料id
	 * @return 是否满足
	 */
	public static boolean getCostMaterialInfo(long orgid,long costMaterialId) {
		// Applies the same rules as getCostMaterialInfoSet to one material. The result is true
		// only when some visible row has lot enabled and no row created by orgid has it disabled.
		Set<Long> ids = new HashSet<>(16);
		if (orgid == 0L) {
			return false;
		}
		/* 获取组织下满足基础资料权限的 物料资料 */
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(
				"bd_materialinventoryinfo", orgid);
		QFilter qFilter = new QFilter("status", "=", "C")
				.and(new QFilter("enable", "=", "1")).and(orgFilter);
		/* 在满足组织要求的物料库存信息中，筛选出相应的物料 */
		qFilter.and("masterid.id", "=", costMaterialId);
		/* 获取物料id */
		DataSet rows = QueryServiceHelper.queryDataSet(
				SplitResIdQuery.class.getName(), 
				"bd_materialinventoryinfo",
				"masterid.id, enablelot, createorg", 
				new QFilter[] { qFilter }, 
				"id");
		Set<Long> removeIds = new HashSet<>(16);
		try (DataSet ignored = rows) {
			for (Row row : rows) {
				if (Boolean.TRUE.equals(row.getBoolean("enablelot"))) {
					ids.add(row.getLong("masterid.id"));
					continue;
				}
				if (row.getLong("createorg").longValue() == orgid) {
					removeIds.add(row.getLong("masterid.id"));
				}
			}
			ids.removeAll(removeIds);
		}
		return !ids.isEmpty();
	}
	
	/**
	 * Description: 获取生产组织对应的入库组织
	 * @param mftOrg 生产组织
	 * @return 入库组织id集合
	 */
	public static List<Long> getInWareOrgFilter(Long mftOrg) {
		List<Long> filterList = new ArrayList<>();
		// An org with the accounting flag is passed to getAllToOrg itself; any other org is first
		// resolved to a source org.
		if (checkOrgIsAccount(mftOrg)) {
		    /* 组织具备财务功能时，直接取其关联的全部目标组织 */
		    List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
			if (!allToOrg.isEmpty()) {
				filterList.addAll(allToOrg);
			}
		} else {
			/* 获取该组织连通到类型【10】组织的来源组织 */
			List<Long> fromOrgs = 
					OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
			// With no source org, the company of mftOrg is used; otherwise only the first returned
			// source org is used, even when several come back.
			if (fromOrgs.isEmpty()) {
				/* 无来源组织时，取所属公司 */
				Map<String, Object> map = 
						OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
				// When no company is found the id falls back to 0L, and getAllToOrg receives that
				// as the source.
				Object fromOrg = (map == null || map.isEmpty()) ? 0L : map.get("id");
				Long longFromOrg = (Long)fromOrg;
				List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
				if (!allToOrg.isEmpty()) {
					filterList.addAll(allToOrg);
				}
			} else {
				/* 取首个来源组织 */
				Long fromOrg = fromOrgs.get(0);
				/* 取来源组织关联的全部目标组织 */
				List<Long> allToOrg =
						OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
				if (!allToOrg.isEmpty()) {
					filterList.addAll(allToOrg);
				}
			}
		}
		// The list is empty when getAllToOrg finds nothing.
		return filterList;
	}
	
	/**
	 * Description: 根据界面组织的视图身份获取组织
	 * @param orgId 被查找组织对应组织形态的 组织
	 * @param fromViewType 被查找的组织形态
	 * @param toViewType 返回时对应的组织形态
	 * @param getDirectOrgType 直属上级组织/直接从属组织
	 * @return 默认组织id
	 */
	public static Long getOrgForFormDefValue(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
		// A null org returns null without building a request.
		if (orgId==null){
			return null;
		}
		/* 构建组织关系查询参数 */
		OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
		OrgRelationService orgRelationService = new OrgRelationService();
		return orgRelationService.getDefaultOrgRelation(orgRelationParam);
	}

	/**
	 * Copies the four arguments onto the parameter object; getDirectOrgType goes into the direct
	 * view type.
	 */
	public static OrgRelationParam buildOrgRelationParam(Long orgId, String fromViewType, String toViewType,
			String getDirectOrgType) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(fromViewType);
		param.setToViewType(toViewType);
		param.setDirectViewType(getDirectOrgType);
		return param;
	}

	/**
	 * Description: 判断组织是否具备对应功能
	 */
	public static boolean checkOrgFunction(Long orgid, String functionName) {
		// Loads the org through the cache and reads functionName as a boolean field; for example,
		// PURCHASE_FUNCTION reads fispurchase.
		DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
		return dyOrg.getBoolean(functionName);
	}
	
	/**
	 * Description: 判断组织是否具备财务功能
	 */
	private static boolean checkOrgIsAccount(Long orgid) {
		// Same as checkOrgFunction with the field fixed to ACCOUNT_FUNCTION.
		DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
		return dyOrg.getBoolean(ACCOUNT_FUNCTION);
	}
	
}
