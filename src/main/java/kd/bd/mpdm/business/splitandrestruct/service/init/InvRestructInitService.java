/*
 * Initializes split-and-restructure data when each restructure bill is its own entry, so bill ids
 * are used wherever the base class uses production order entry ids. Through the inherited forward,
 * validRequest runs first and marks every bill as successful without any checks. setBizData then
 * stores each bill and its three quantities under the bill's id. The base class's grouping by
 * order entry and its order loading are not used, so orderEntrys stays empty.
 */
package kd.bd.mpdm.business.splitandrestruct.service.init;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;

/**
 *  以改制单自身作为分录进行初始化
 */
public class InvRestructInitService extends SplitAndRestructInitService{

	@Override
	public SplitAndRestructServiceResponse validRequest( SplitAndRestructRequest request,SplitAndRestructBizData bizData) {
		SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
		List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
		// Collectors.toMap throws IllegalStateException if two bills share an id.
		Map<Long/*改制单id*/, DynamicObject /*改制单*/> splitAndRestructMap = splitAndRestructList.stream().collect(Collectors.toMap(x-> x.getLong("id"), x->x));
		Map<Long/*改制单id*/, Boolean> entryResultMap = response.getEntryResultMap();
		Set<Long/*改制单id*/> orderEntryIds = bizData.getOrderEntryIds();
		Map<Long/*改制单id*/, Boolean/*来源单执行未执行*/> entrySourceExcute = bizData.getEntrySourceExcute();
		Map<Long/*分段改制id*/, Long/*分段改制id*/> segSplitToSourceEntry = bizData.getSegSplitToSourceEntry();
		splitAndRestructMap.forEach((splitAndRestructId, splitAndRestructObj) ->{
			// No validation happens here: every bill is marked successful and kept in
			// orderEntryIds.
			entryResultMap.put(splitAndRestructId, Boolean.TRUE); /* 是否成功 */
			orderEntryIds.add(splitAndRestructId);
			boolean sourceOrderExcute = splitAndRestructObj.getBoolean("sourceorderexecute"); /* 源单执行过 */
			entrySourceExcute.put(splitAndRestructId, sourceOrderExcute);
			// Each bill maps to itself, so a lookup from bill to source entry returns the bill's
			// own id.
			segSplitToSourceEntry.put(splitAndRestructId, splitAndRestructId);
		});
		return response;
	}
	
	@Override
	public void setBizData(SplitAndRestructRequest request, SplitAndRestructBizData bizData) {
		List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
		Set<Long> orderEntryIds = bizData.getOrderEntryIds();
		for (DynamicObject splitAndRestruct : splitAndRestructList) {
			// Quantities are stored with put rather than summed, since each id has its own bill; a
			// repeated id keeps the last bill's values.
			long splitAndResId = splitAndRestruct.getLong("id");
			orderEntryIds.add(splitAndResId);
			bizData.getOrderEntryMap().put(splitAndResId, splitAndRestruct); /* 改制单 */
			bizData.getEntrySegResQtyMap().put(splitAndResId, splitAndRestruct.getBigDecimal("pbrestructurqty")); /* 改制数量 */
			bizData.getEntrySegResBaseqtyMap().put(splitAndResId, splitAndRestruct.getBigDecimal("pbrestructurbaseqty")); /* 改制基本数量 */
			bizData.getEntrySegresAuxQty().put(splitAndResId, splitAndRestruct.getBigDecimal("paauxptyqty"));  /* 改制数量辅计量 */
		}
	}
	
}
