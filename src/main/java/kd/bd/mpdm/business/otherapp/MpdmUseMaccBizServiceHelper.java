/*
 * Wraps two remote calls to the "macc" app's "cad" business services through
 * DispatchServiceHelper. Each public method splits its id list with MPDMListUtils.getSubList(500,
 * ...), invokes the service once per chunk and merges the chunk results into one collection. When
 * info logging is on, it also logs a begin marker, the result serialized to JSON and cut to its
 * first 500 characters, and an end marker. The two getCostObjectBySrcBill overloads differ only in
 * whether a close flag is passed on to the service.
 */
package kd.bd.mpdm.business.otherapp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.MPDMListUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class MpdmUseMaccBizServiceHelper {
	private static Log logger = LogFactory.getLog(MpdmUseMaccBizServiceHelper.class);

	/**
	 * Queries start cost account info for the given orgs. Each chunk's list is appended in chunk
	 * order, and orgViewType is passed unchanged to every call.
	 */
	public static List<Map<String, Object>> cadQueryStartCostAccountInfo(List<Long> orgIds, String orgViewType) {
		List<Map<String, Object>> mapList;
		if (logger.isInfoEnabled()) {
			logger.info(
					new StringBuilder().append("begin-")
							.append("StartCostAccountService")
							.append("_")
							.append("queryStartCostAccountInfo").toString());
		}

		// A null list fails with a localized KDBizException before any remote call is made. An
		// empty list is not rejected here.
		if (orgIds == null) {
			ErrorCode errorCode = new ErrorCode("paramError",
					ResManager.loadKDString("参数异常",
							"MpdmUseMaccBizServiceHelper_0", "bd-mpdm-business",
							new Object[0]));
			logger.info("paramError : orgIds is null");
			throw new KDBizException(errorCode, new Object[]{"orgIds is null"});
		}

		// Each chunk of organisation ids is sent to the service in its own remote call.
		List<List<Long>> subList = MPDMListUtils.getSubList(500, orgIds);
		List<Map<String, Object>> returnMapList = new ArrayList<>(16);
		for (List<Long> orgLs : subList) {
			mapList = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("macc", "cad",
							"StartCostAccountService",
							"queryStartCostAccountInfoList", new Object[]{orgLs,
									orgViewType});

			returnMapList.addAll(mapList);
		}
		if (logger.isInfoEnabled()) {
			// Serialization runs only when info logging is enabled and is truncated, so a large
			// result costs nothing when logging is off and does not flood the log.
			String returnMapListStr = JSONObject.toJSONString(returnMapList);
			if (returnMapListStr.length() > 500) {
				returnMapListStr = returnMapListStr.substring(0, 500);
			}
			logger.info(new StringBuilder().append("returnMapListStr:")
					.append(returnMapListStr).toString());
			logger.info(
					new StringBuilder().append("end-")
							.append("StartCostAccountService")
							.append("_").append("queryStartCostAccountInfo")
							.toString());
		}
		return returnMapList;
	}

	/**
	 * Returns an empty map without any remote call when entryId is null or empty or billType is
	 * null or empty. Otherwise it passes entLs, billType and close to the service for each chunk.
	 */
	public static Map<Long, List<Long>> getCostObjectBySrcBill(List<Long> entryId, String billType, Boolean close) {
		if ((!CollectionUtils.isEmpty(entryId)) && (!StringUtils.isEmpty(billType))) {
			Map<Long, List<Long>> batchMap;
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder()
						.append("begin-CostObjectService_getCostObjectBySrcBill")
						.toString());

				logger.info(new StringBuilder().append("orderEntryId:")
						.append(entryId).toString());
			}

			List<List<Long>> subList = MPDMListUtils.getSubList(500, entryId);
			Map<Long, List<Long>> returnMap = new HashMap<>(16);

			for (List<Long> entLs : subList) {
				batchMap = (Map<Long, List<Long>>) DispatchServiceHelper
						.invokeBizService("macc", "cad",
								"costObjectService",
								"getCostObjectBySrcBill", new Object[]{entLs,
										billType, close});

				// Merged with putAll, so a key returned by a later chunk replaces the same key
				// from an earlier one.
				returnMap.putAll(batchMap);
			}
			if (logger.isInfoEnabled()) {
				String returnMapStr = JSONObject.toJSONString(returnMap);
				if (returnMapStr.length() > 500) {
					returnMapStr = returnMapStr.substring(0, 500);
				}
				logger.info(new StringBuilder().append("returnMapStr:")
						.append(returnMapStr).toString());
				logger.info(new StringBuilder()
						.append("end-CostObjectService_getCostObjectBySrcBill")
						.toString());
			}
			return returnMap;
		}

		// A fresh mutable map is returned, so callers may add to it.
		return new HashMap<>();
	}

	/**
	 * Same flow as the overload above, but the service receives only the chunk and billType, with
	 * no close argument.
	 */
	public static Map<Long, List<Long>> getCostObjectBySrcBill(List<Long> entryId, String billType) {
		if ((!CollectionUtils.isEmpty(entryId)) && (!StringUtils.isEmpty(billType))) {
			Map<Long, List<Long>> batchMap;
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder()
						.append("begin-CostObjectService_getCostObjectBySrcBill")
						.toString());

				logger.info(new StringBuilder().append("orderEntryId:")
						.append(entryId).toString());
			}

			List<List<Long>> subList = MPDMListUtils.getSubList(500, entryId);
			Map<Long, List<Long>> returnMap = new HashMap<>(16);

			for (List<Long> entLs : subList) {
				batchMap = (Map<Long, List<Long>>) DispatchServiceHelper
						.invokeBizService("macc", "cad",
								"costObjectService",
								"getCostObjectBySrcBill", new Object[]{entLs,
										billType});

				returnMap.putAll(batchMap);
			}
			if (logger.isInfoEnabled()) {
				String returnMapStr = JSONObject.toJSONString(returnMap);
				if (returnMapStr.length() > 500) {
					returnMapStr = returnMapStr.substring(0, 500);
				}
				logger.info(new StringBuilder().append("returnMapStr:")
						.append(returnMapStr).toString());
				logger.info(new StringBuilder()
						.append("end-CostObjectService_getCostObjectBySrcBill")
						.toString());
			}
			return returnMap;
		}

		return new HashMap<>();
	}
}
