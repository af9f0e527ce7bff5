/*
 * Builds batched process-route lookup requests from manufacturing order detail rows and sends them
 * to a remote process-route query service. getOrderDataSet reads the order header and tree-entry
 * fields, and callProcessRouteService turns up to batchNum rows of that data set into one JSON
 * request array. While building the request it records three maps keyed by detail entry ID: the
 * header ID, the process route already on the entry, and a dash-joined key of the eight lookup
 * fields. These maps are created lazily and never cleared, so they build up across successive
 * calls on the same instance.
 */
package kd.bd.mpdm.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProcessRouteHelper {

    // 操作明细关键字段
    public static final String MATERIAL_KEY = "treeentryentity.material";// key:材料,物料
    public static final String ORG_KEY = "org";// key:组织
    public static final String MANUVERSION_KEY = "treeentryentity.manuversion";// key:生产版本
    public static final String AUXPROPERTY_KEY = "treeentryentity.auxproperty";// key:特征
    public static final String REQUIRETYPE_KEY = "treeentryentity.requiretype";// key:需求类型
    public static final String WBS_KEY = "treeentryentity.wbs";// key:WBS
    public static final String PROJECT_KEY = "treeentryentity.bdproject";// key:项目
    public static final String TRACKNUMBER_KEY = "treeentryentity.tracknumber";// key:跟踪号
    /**
     * Entry ID column; every map filled by buildRequestArray is keyed by this value.
     */
    public static final String ORDER_ENTRY_ID = "treeentryentity.id";
    public static final String PROCESS_ROUTE_KEY = "treeentryentity.processroute";

    /**
     * Entity number that getOrderDataSet queries.
     */
    private String orderEntityId;
    /**
     * Upper bound on rows per request; buildRequestArray counts down its own copy, so this field
     * keeps its value between calls.
     */
    private int batchNum;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map<Long, Long> getEntryToMainId() {
        // Created on first use so callers always get a non-null map; the same instance is returned
        // afterwards and accumulates entries from every batch.
        if (null == entryToMainId) {
            entryToMainId = new HashMap(16);
        }
        return entryToMainId;
    }

    @SuppressWarnings("rawtypes")
    public Map<Long, Long> getEntryOriginProcessRoute() {
        if (null == entryOriginProcessRoute) {
            entryOriginProcessRoute = new HashMap(16);
        }
        return entryOriginProcessRoute;
    }

    @SuppressWarnings("rawtypes")
    public Map<Long, String> getEntryToRespKey() {
        if (null == entryToRespKey) {
            entryToRespKey = new HashMap(16);
        }
        return entryToRespKey;
    }

    /**
     * Detail entry ID to the order header "id" of the same row.
     */
    private Map<Long, Long> entryToMainId;
    /**
     * Detail entry ID to the processroute value the entry held when it was read.
     */
    private Map<Long, Long> entryOriginProcessRoute;
    /**
     * Detail entry ID to the key produced by buildRespKey for that row.
     */
    private Map<Long, String> entryToRespKey;

    public ProcessRouteHelper(String orderEntityId, int batchNum) {
        this.orderEntityId = orderEntityId;
        this.batchNum = batchNum;
    }

    /**
     * 调用工艺路线服务
     * @param selectProperties    需要查询的工艺路线属性
     * @param orderDataSet    需要查询工艺路线的工单明细集合
     * @return    工艺路线服务的批量查询结果
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Map<Object, DynamicObject>> callProcessRouteService(String selectProperties,
        DataSet orderDataSet) {
        // Advances the data set cursor by at most batchNum rows, so calling this again with the
        // same DataSet continues with the next batch, and it fills the three entry maps as a side
        // effect.
        JSONArray requestArray = buildRequestArray(orderDataSet, batchNum);
        Object[] requestParams = {requestArray, selectProperties};
        // The array goes first and the property list second inside a single Object[] argument; the
        // returned map is cast without a check.
        return (Map<String, Map<Object, DynamicObject>>)DispatchServiceHelper
            .invokeBizService("mmc", "fmm", "MsProcessRouteQueryService", "queryProcessRouteMapBatch", requestParams);
    }

    /**
     * 根据过滤条件，获得操作明细的数据集
     */
    public DataSet getOrderDataSet(QFilter[] filters) {
        // Rows come back one per tree entry, sorted by entry ID, so batches take entries in
        // ascending entry ID order.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), orderEntityId,
            "id, org, treeentryentity.id," + "treeentryentity.material, treeentryentity.manuversion, "
                + "treeentryentity.auxproperty, treeentryentity.requiretype, "
                + "treeentryentity.wbs, treeentryentity.bdproject, treeentryentity.tracknumber, "
                + "treeentryentity.processroute",
            filters, "treeentryentity.id");
    }

    /**
     * 构造请求工艺路线参数
     * @param dataSet    工单明细数据集
     * @return 工艺路线批量请求参数
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private JSONArray buildRequestArray(DataSet dataSet, int batchNum) {
        JSONArray jsonArray = new JSONArray();
        // Stops at whichever comes first, the end of the data set or the batch limit; a batchNum
        // of zero or less returns an empty array and consumes no rows.
        while (dataSet.hasNext() && batchNum > 0) {
            // 生成批量请求工艺路线参数
            Row row = dataSet.next();
            JSONObject paramObject = new JSONObject();
            paramObject.put("mftmaterialid", row.get(MATERIAL_KEY));
            paramObject.put("orgid", row.get(ORG_KEY));
            paramObject.put("manuversion", row.get(MANUVERSION_KEY));
            paramObject.put("auxproperty", row.get(AUXPROPERTY_KEY));
            paramObject.put("requiretype", row.get(REQUIRETYPE_KEY));
            paramObject.put("wbs", row.get(WBS_KEY));
            paramObject.put("project", row.get(PROJECT_KEY));
            paramObject.put("track", row.get(TRACKNUMBER_KEY));
            jsonArray.add(paramObject);

            String respKey = buildRespKey(row);
            // If the same entry ID appears twice, the later row overwrites the earlier values in
            // all three maps.
            Long entryId = row.getLong(ORDER_ENTRY_ID);
            // 放入工单ResponseCode和明细ID的关联关系，方便查找对应的工单明细
            getEntryToRespKey().put(entryId, respKey);
            getEntryToMainId().put(entryId, row.getLong("id"));
            getEntryOriginProcessRoute().put(entryId, row.getLong(PROCESS_ROUTE_KEY));
            // 控制批量数
            batchNum--;
        }
        return jsonArray;
    }

    /**
     * 工艺路线，Key在条件完全相同的情况下，构建规则相同。
     * @param row    工单明细记录
     * @return    返回工艺路线的唯一标识
     */
    private String buildRespKey(Row row) {
        // Null fields are appended as the text "null", so material 101 in org 1 with every other
        // field empty gives "101-1-null-null-null-null-null-null"; rows with identical lookup
        // fields always produce the same key.
        StringBuilder reskey = new StringBuilder();
        reskey.append(row.get(MATERIAL_KEY));
        reskey.append('-');
        reskey.append(row.get(ORG_KEY));
        reskey.append('-');
        reskey.append(row.get(MANUVERSION_KEY));
        reskey.append('-');
        reskey.append(row.get(AUXPROPERTY_KEY));
        reskey.append('-');
        reskey.append(row.get(REQUIRETYPE_KEY));
        reskey.append('-');
        reskey.append(row.get(WBS_KEY));
        reskey.append('-');
        reskey.append(row.get(PROJECT_KEY));
        reskey.append('-');
        reskey.append(row.get(TRACKNUMBER_KEY));

        return reskey.toString();
    }
}
