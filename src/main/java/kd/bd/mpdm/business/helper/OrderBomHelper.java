/*
 * Collects BOM query parameters for the tree entries of order documents and sends them in one
 * batch to the mmc/pdm MsBomQueryService. An instance is bound to one order entity and a batch
 * size. getOrderList loads orders with the needed fields, getValidEntryIds can narrow which
 * entries count, and getBomsFromCacheBatch builds up to batchNum request maps from entries that
 * already reference a BOM. For each entry sent, it records the order id, the original BOM id and
 * the position in the request, so the service result can be matched back to entries.
 */
package kd.bd.mpdm.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderBomHelper {
    private static final Log log = LogFactory.getLog(OrderBomHelper.class);
    /**
     * Field keys of the order and its tree entry, matching the literals used by getOrderList and
     * buildRequestArray.
     */
    public static final String MATERIAL_KEY = "materielmasterid";
    public static final String ORG_KEY = "org";
    public static final String MANUVERSION_KEY = "manuversion";
    public static final String TRANSACTIONTYPE_KEY = "transactiontype";
    public static final String CONFIGURECODE_KEY = "configuredcode";
    public static final String AUXPROPERTY_KEY = "auxproperty";
    public static final String REQUIRETYPE_KEY = "requiretype";
    public static final String WBS_KEY = "wbs";
    public static final String PROJECT_KEY = "bdproject";
    public static final String TRACKNUMBER_KEY = "tracknumber";
    public static final String EXPENDBOM_KEY = "expendbomtime";
    public static final String BOMID_KEY = "bomid";
    public static final String ENTRY_KEY = "treeentryentity";
    public static final String CUSTOMER_KEY = "customer";

    /**
     * Entity number of the order form, used both by the load and by the entry-id query.
     */
    private String orderEntityId;

    /**
     * Upper limit of request maps built per call to getBomsFromCacheBatch.
     */
    private int batchNum;

    /**
     * Tree entry id to order id, filled for each entry put into a request.
     */
    private Map<Long, Long> entryToMainId;
    /**
     * Tree entry id to the id of the BOM the entry referenced when the request was built.
     */
    private Map<Long, Long> entryOriginBomId;
    /**
     * Entry ids in the same order as the request list, so position i belongs to request map i.
     */
    private List<Long> entryIdRequestList;

    /**
     * These three collections are created on first use and keep growing across calls. Nothing in
     * this class clears them, so a reused instance still holds entries from earlier batches.
     */
    public Map<Long, Long> getEntryToMainId() {
        if (null == entryToMainId) {
            entryToMainId = new HashMap<>(16);
        }
        return entryToMainId;
    }

    public Map<Long, Long> getEntryOriginBomId() {
        if (null == entryOriginBomId) {
            entryOriginBomId = new HashMap<>(16);
        }
        return entryOriginBomId;
    }

    public List<Long> getEntryIdRequestList() {
        if (null == entryIdRequestList) {
            entryIdRequestList = new LinkedList<>();
        }
        return entryIdRequestList;
    }

    public OrderBomHelper(String orderEntityId, int batchNum) {
        this.orderEntityId = orderEntityId;
        this.batchNum = batchNum;
    }

    public Map<String, Object> getBomsFromCacheBatch(DynamicObject[] orderArray) {
        // A null id set means every entry with a BOM qualifies.
        return this.getBomsFromCacheBatch(orderArray, null);
    }

    public Map<String, Object> getBomsFromCacheBatch(DynamicObject[] orderArray, Set<Long> validEntryIds) {
        // BOM records are asked for with id, auxproperty, configuredcode, wbs and version, ordered
        // by id. The service result is returned as an untyped map.
        List<Map<String, Object>> requestParams = this.buildRequestArray(orderArray, this.batchNum, validEntryIds);
        String selectProperties = "id,auxproperty,configuredcode,wbs,version";
        String orderByStr = "id";
        return (Map) DispatchServiceHelper.invokeBizService("mmc", "pdm", "MsBomQueryService", "getBomsFromCacheBatch"
                , new Object[]{requestParams, selectProperties, orderByStr});
    }

    public DynamicObject[] getOrderList(QFilter[] filters) {
        List<String> selectFieldList = Arrays.asList("id", "materielmasterid", "org", "manuversion", "transactiontype",
                "auxproperty", "configuredcode", "requiretype", "wbs", "bdproject", "tracknumber", "expendbomtime",
                "bomid", "customer");
        // Loads order objects with their tree entries limited to these fields, which
        // buildRequestArray reads.
        return BusinessDataServiceHelper.load(this.orderEntityId, String.join(",", selectFieldList), filters);
    }

    public Set<Long> getValidEntryIds(QFilter[] filters) {
        Set<Long> entryIds = new HashSet<>();
        // The data set is closed by the try-with-resources block; only positive entry ids are
        // kept.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.orderEntityId, "treeentryentity.id",
                filters, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long entryId = row.getLong("treeentryentity.id");
                if (entryId > 0L) {
                    entryIds.add(entryId);
                }
            }
        }

        return entryIds;
    }

    private List<Map<String, Object>> buildRequestArray(DynamicObject[] orderArray, int batchNum, Set<Long> validEntryIds) {
        List<Map<String, Object>> batchParams = new LinkedList<>();

        for (DynamicObject order : orderArray) {
            DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject row : entries) {
                Long entryId = row.getLong("id");
                // An entry qualifies only when it is in validEntryIds, or no set was given, and
                // its bomid reference is set with a non-zero id.
                if ((validEntryIds == null || validEntryIds.contains(entryId)) && row.getDynamicObject("bomid") != null && row.getDynamicObject("bomid").getLong("id") != 0L) {
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("material", row.get("materielmasterid"));
                    // Missing org, configured code or customer references are sent as 0 through
                    // getDynamicObjectPK.
                    paramMap.put("orgID", this.getDynamicObjectPK(order.getDynamicObject("org")));
                    paramMap.put("manuversion", row.get("manuversion"));
                    // The BOM type set comes from the order header's transaction type, so every
                    // entry of one order sends the same set.
                    paramMap.put("bomTypeIDSet", this.getBomTypes(order));
                    paramMap.put("auxproperty", row.get("auxproperty"));
                    paramMap.put("configuredcodeID", this.getDynamicObjectPK(row.getDynamicObject("configuredcode")));
                    paramMap.put("requireType", row.get("requiretype"));
                    paramMap.put("wbs", row.get("wbs"));
                    paramMap.put("project", row.get("bdproject"));
                    paramMap.put("track", row.get("tracknumber"));
                    paramMap.put("expendbomtime", row.get("expendbomtime"));
                    paramMap.put("bomreplaceid", this.getDynamicObjectPK(row.getDynamicObject("customer")));
                    batchParams.add(paramMap);
                    this.getEntryToMainId().put(entryId, order.getLong("id"));
                    this.getEntryOriginBomId().put(entryId, this.getDynamicObjectPK(row.getDynamicObject("bomid")));
                    this.getEntryIdRequestList().add(entryId);

                    DynamicObject materialObj = (DynamicObject) row.get("materielmasterid");
                    if (log.isDebugEnabled()){
                        log.debug("OrderBomHelper entryId={}, orderId={}, materialId={}, orgId={}, originBomId={}, bomTypeIDSet={}, manuversion={}, configuredcodeID={}, expendbomtime={}, bomreplaceid={}",
                                entryId, order.getLong("id"), materialObj != null ? materialObj.getLong("id") : "null",
                                this.getDynamicObjectPK(order.getDynamicObject("org")),
                                this.getDynamicObjectPK(row.getDynamicObject("bomid")), paramMap.get("bomTypeIDSet"),
                                row.get("manuversion") != null ? ((DynamicObject) row.get("manuversion")).getLong("id") : "null",
                                paramMap.get("configuredcodeID"), paramMap.get("expendbomtime"), paramMap.get("bomreplaceid"));
                    }

                    // Stops as soon as batchNum maps exist, even partway through an order. With
                    // batchNum 2 and three qualifying entries only the first two are sent, and a
                    // batchNum of 0 or less still returns after the first qualifying entry.
                    if (batchParams.size() >= batchNum) {
                        return batchParams;
                    }
                }
            }
        }

        return batchParams;
    }

    private Set<Long> getBomTypes(DynamicObject orderObj) {
        DynamicObject transactionType = orderObj.getDynamicObject("transactiontype");
        // Expects the order to have a transaction type; its bomtypes multi-basedata values are
        // reduced to their primary keys.
        DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
        return new HashSet<>(MulBaseDataUtils.getPkValuesByMulData(bomtypes));
    }

    /**
     * Null references map to 0L, the same value that marks an entry with no BOM.
     */
    private Long getDynamicObjectPK(DynamicObject dynObj) {
        if (null == dynObj) {
            return 0L;
        }
        return dynObj.getLong("id");
    }
}
