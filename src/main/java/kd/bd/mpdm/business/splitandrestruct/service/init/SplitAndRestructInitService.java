/*
 * Groups restructure bills by the production order entry they point to, sums their quantities per
 * entry and computes each entry's separable base quantity. It then drops entries that fail checks.
 * forward runs validRequest, which fills bizData and the orderEntrys field, and then setBizData,
 * which loads the orders recorded in orderEntrys, so the two must run in that order. A failing
 * entry gets FALSE and a message in the response, leaves orderEntryIds and joins the backward set.
 */
package kd.bd.mpdm.business.splitandrestruct.service.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Subclasses override validRequest or setBizData; InvRestructInitService replaces both.
 */
public abstract class SplitAndRestructInitService extends AbstractSplitAndRestructService {
	
	/* 订单id -> 订单分录id集合 */
	private Map<Long, List<Long>> orderEntrys = new HashMap<>(16);
	
	@Override
	public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request,SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
		// The order matters because validRequest fills orderEntrys, which setBizData reads.
		SplitAndRestructServiceResponse response = validRequest(request, bizData);
		setBizData(request, bizData);
		return response;
	}
	
	/**
	 * 简单校验入参，设置bizdata
	 * @param request
	 * @param bizData
	 * @return
	 */
	public SplitAndRestructServiceResponse validRequest(SplitAndRestructRequest request,SplitAndRestructBizData bizData) {
		SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
		SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
		
		/* 改制单集合 */
		List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
		// The transfer runs even when validation is skipped, since it is what fills bizData.
		transferRequestToBizData(bizData, splitAndRestructList, response);
		
		// The Boolean is unboxed, so getIgnoreValid must not return null here.
		Boolean ignoreValid = getSplitAndRestructContext().getSplitAndRestructArgs().getIgnoreValid();
		// Each check removes failing entries from orderEntryIds, so each later query only sees
		// entries that passed the earlier checks.
		if (!ignoreValid){
			/* 简单检查下拆分改制数量是否超过可拆分数量 */
			validSplitAndRestructQty(bizData, config, response);
			/* 存在未审核的生产工单变更单的分录不允许拆分 */
			Set<Long> haveUnauditXmftOrderEntrySet  = OrderSplitValidateService.queryUnAuditXmftorderBill(new ArrayList<>(bizData.getOrderEntryIds()),config.getxOrderEntityKey());
			setEntryErrMsg(bizData, haveUnauditXmftOrderEntrySet, response, ResManager.loadKDString("存在未审核的生产工单变更单。", "SplitAndRestructInitService_2", "bd-mpdm-business", new Object[0]));
			
			/* 判断是否存在未审核的组件清单变更单 */
			Set<Long> haveUnauditXStockEntrySet = OrderSplitValidateService.queryUnAuditXmftstockBill(new ArrayList<>(bizData.getOrderEntryIds()),config.getxStockEntityKey());
			setEntryErrMsg(bizData, haveUnauditXStockEntrySet, response, ResManager.loadKDString("存在未审核的组件清单变更单。", "SplitAndRestructInitService_3", "bd-mpdm-business", new Object[0]));
		
			/* 源单分录业务状态校验 */
			QFilter qFilter = new QFilter("treeentryentity.id","in",bizData.getOrderEntryIds());
			qFilter.and("treeentryentity.bizstatus","!=","A");
			Set<Long> haveClosedXOrderEntrySet = QueryServiceHelper.query(config.getSrcOrderEntityKey(), "treeentryentity.id", qFilter.toArray()).stream().map(x->x.getLong("treeentryentity.id")).collect(Collectors.toSet());
			setEntryErrMsg(bizData, haveClosedXOrderEntrySet, response, ResManager.loadKDString("业务状态不为正常。", "SplitAndRestructInitService_5", "bd-mpdm-business", new Object[0]));
		}
		return response;
	}
	
	/**
	 * 其他业务信息填充
	 * @param request
	 * @param bizData
	 */
	public void setBizData(SplitAndRestructRequest request, SplitAndRestructBizData bizData){
		
		/* 按订单加载完整单据并回填到各分录 */
		if(!orderEntrys.isEmpty()){
			// All collected orders are loaded in one call. Each loaded order is then written under
			// every entry id recorded for it, replacing the entry object stored earlier in
			// orderEntryMap.
			DynamicObject[] orderArr = BusinessDataServiceHelper.load(orderEntrys.keySet().toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(request.getSrcOrderEntityKey()));
			for (DynamicObject order : orderArr) {
				long orderId = order.getLong("id");
				// An entry id is listed once per bill, so the same order can be written to it
				// several times.
				for (Long orderEntryId : orderEntrys.get(orderId)) {
					bizData.getOrderEntryMap().put(orderEntryId, order);
				}
			}
		}
	}
	
	/**
	 * 请求体转换到业务对象
	 * @param bizData
	 * @param splitAndRestructList
	 * @param response
	 */
	private void transferRequestToBizData(SplitAndRestructBizData bizData, List<DynamicObject> splitAndRestructList, SplitAndRestructServiceResponse response){
		SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
		/* 根据生产订单分录分组 */
		Map<Long, List<DynamicObject>> orderEntryIdGroup = splitAndRestructList.stream().filter(x -> null != x.getDynamicObject("pborderentryid")).collect(Collectors.groupingBy(x -> x.getDynamicObject("pborderentryid").getLong("id")));
		
		Set<Long> orderEntryIds = bizData.getOrderEntryIds();
		orderEntryIdGroup.forEach((orderEntryId, entrySplitAndRestructList) -> {
			// Each entry starts as successful; the conflict branch below or the later checks can
			// turn it to FALSE.
			response.getEntryResultMap().put(orderEntryId, Boolean.TRUE);
			
			for (DynamicObject splitAndRestruct : entrySplitAndRestructList) {
				DynamicObject orderEntryObj = splitAndRestruct.getDynamicObject("pborderentryid");
				/* pborderid 为订单id, pborderentryid 为订单分录 */
				String orderIdStr = splitAndRestruct.getString("pborderid");
				// A non-numeric pborderid skips the bill entirely, including its quantities.
				if (null != orderEntryObj && StringUtils.isNumberString(orderIdStr)) {
					Long orderId = Long.valueOf(orderIdStr);
					
					// An entry already sent backward by a conflicting bill stays out.
					if (!bizData.getBackwardOrderEntryIds().contains(orderEntryId)) {
						orderEntryIds.add(orderEntryId); /* 保存订单分录id */
					}
					bizData.getOrderEntryMap().put(orderEntryId, orderEntryObj); /* 保存订单分录对象 */
					bizData.getEntryToOrder().put(orderEntryId, orderId); /* 保存订单分录-订单对应关系 */
					bizData.getSegSplitToSourceEntry().put(splitAndRestruct.getLong("id"), orderEntryId); /* 保存改制单-订单分录id的 对应关系 */
					orderEntrys.computeIfAbsent(orderId, k -> new LinkedList<Long>()).add(orderEntryId); /* 组合 [订单, 订单分录id] */
					
					/* 同一分录的源单执行配置需一致 */
					boolean sourceOrderExcute = splitAndRestruct.getBoolean("sourceorderexecute");
					// Example: entry 100 has bill A with sourceorderexecute true, then bill B with
					// false. A stores true; B differs, so 100 goes backward and gets FALSE. A
					// third bill C then leaves 100 out of orderEntryIds, and its stored value
					// stays true.
					if (bizData.getEntrySourceExcute().containsKey(orderEntryId) && bizData.getEntrySourceExcute().get(orderEntryId) != sourceOrderExcute) {
						bizData.getBackwardOrderEntryIds().add(orderEntryId); /* 回退订单 */
						orderEntryIds.remove(orderEntryId);
						response.getEntryResultMap().put(orderEntryId, Boolean.FALSE);
						response.getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new LinkedList<>()).add(String.format(ResManager.loadKDString("生产工单分录%s配置不统一，是否继续执行？", "SplitAndRestructInitService_0", "bd-mpdm-business", new Object[0]), orderEntryId));
					}
					else {
						bizData.getEntrySourceExcute().put(orderEntryId, sourceOrderExcute); /* 是否来源有执行过值存入entrySourceExcute */
					}
					
					/* 改制数量 */
					BigDecimal pbrestructqty = bizData.getEntrySegResQtyMap().getOrDefault(orderEntryId, BigDecimal.ZERO).add(splitAndRestruct.getBigDecimal("pbrestructurqty"));
					bizData.getEntrySegResQtyMap().put(orderEntryId, pbrestructqty);
					
					/* 基本计量单位数量 */
					BigDecimal pbrestructbaseqty = bizData.getEntrySegResBaseqtyMap().getOrDefault(orderEntryId, BigDecimal.ZERO).add(splitAndRestruct.getBigDecimal("pbrestructurbaseqty"));
					bizData.getEntrySegResBaseqtyMap().put(orderEntryId, pbrestructbaseqty);
					
					/* 辅计量数量 */
					BigDecimal paauxptyqty = bizData.getEntrySegresAuxQty().getOrDefault(orderEntryId, BigDecimal.ZERO).add(splitAndRestruct.getBigDecimal("paauxptyqty"));
					bizData.getEntrySegresAuxQty().put(orderEntryId, paauxptyqty);
				}
			}
		});
		
		OrderCommonService orderCommonService = new OrderCommonService();
		// The separable quantity is computed for the ids still in orderEntryIds after grouping,
		// before validation removes any more.
		Map<Long, BigDecimal> separableBaseQty = orderCommonService.calSeparableBaseQty(config.getSrcOrderEntityKey(), orderEntryIds);
		bizData.setEntrySeparableBaseqtyMap(separableBaseQty); /* 计算可拆分基本数量 */
	}
	
	/**
	 * 校验拆分改制基本数量是否超过可拆分基本数量
	 * @param bizData
	 * @param config
	 * @param response
	 */
	private void validSplitAndRestructQty(SplitAndRestructBizData bizData,SplitAndRestructConfig config,SplitAndRestructServiceResponse response) {
		Set<Long> ilegalEntryIdSet = new HashSet<>(16);
		Set<Long> orderEntryIds = bizData.getOrderEntryIds();
		/* 改制基本数量 */
		Map<Long, BigDecimal> entrySegResBaseqtyMap = bizData.getEntrySegResBaseqtyMap();
		/* 可拆分基本数量 */
		Map<Long, BigDecimal> entrySeparableBaseqtyMap = bizData.getEntrySeparableBaseqtyMap();
		// Example: a summed base quantity of 50 against a separable 40 compares greater than 0 and
		// fails; equal values pass.
		for (Long orderEntryId : orderEntryIds) {
			if(entrySegResBaseqtyMap.get(orderEntryId).compareTo(entrySeparableBaseqtyMap.get(orderEntryId)) > 0) {
				response.getEntryResultMap().put(orderEntryId, Boolean.FALSE);
				List<String> errMsgList = response.getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new LinkedList<>());
				errMsgList.add(ResManager.loadKDString("可分割改制数量不足。", "SplitAndRestructInitService_1", "bd-mpdm-business", new Object[0]));
				ilegalEntryIdSet.add(orderEntryId);
			}
		}
		// Removal waits until after the loop because orderEntryIds is being iterated.
		orderEntryIds.removeAll(ilegalEntryIdSet);
		bizData.getBackwardOrderEntryIds().addAll(ilegalEntryIdSet);
	}
	
	/**
	 * 收集错误信息
	 * @param bizData
	 * @param errEntryIds
	 * @param response
	 * @param errMsg
	 */
	private static void setEntryErrMsg(SplitAndRestructBizData bizData, Set<Long> errEntryIds, SplitAndRestructServiceResponse response, String errMsg) {
		// Messages accumulate per entry, so an entry failing several checks carries one message
		// per check.
		for (Long orderEntryId : errEntryIds) {
			response.getEntryResultMap().put(orderEntryId, Boolean.FALSE);
			List<String> errMsgList = response.getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new LinkedList<>());
			errMsgList.add(errMsg);
		}
		bizData.getOrderEntryIds().removeAll(errEntryIds);
		bizData.getBackwardOrderEntryIds().addAll(errEntryIds);
	}
	
	/**
	 * Formats errMsg with each bill number, one message per number. An entry with a null list is
	 * not marked FALSE, yet it is still removed and sent backward, because every key is removed.
	 */
	private static void setEntryErrMsg(SplitAndRestructBizData bizData, Map<Long, List<String>> resultMap,
			SplitAndRestructServiceResponse response, String errMsg) {
		resultMap.forEach((orderEntryId, billnoList) -> {
			if (billnoList != null) {
				response.getEntryResultMap().put(orderEntryId, Boolean.FALSE);
				List<String> errMsgList = response.getEntryMessageMap().computeIfAbsent(orderEntryId,
						x -> new LinkedList<>());
				for (String billno : billnoList) {
					errMsgList.add(String.format(errMsg, billno));
				}
			}
		});
		Set<Long> orderEntryIdSet = resultMap.keySet();
		bizData.getOrderEntryIds().removeAll(orderEntryIdSet);
		bizData.getBackwardOrderEntryIds().addAll(orderEntryIdSet);
	}
	
}
