/*
 * Splits component lists (the stock bills of entity pom_mftstock or om_mftstock) when
 * manufacturing order entries are split, and records each split in a log. The entry methods sort
 * the new order entries by order type and load the stock of each old entry with getStockMap. For
 * each type that has work, they push those stocks through a conversion rule with getBotpStockMap
 * and pass the templates to executeStockSplit. That method clones one stock per new entry, resets
 * and relinks it, numbers it, saves it, and then updates the old stocks. The class also has
 * helpers that query stocks by order entry and that find replacement groups whose use ratios do
 * not add up to the parent's ratio.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.ordersplit.OrderSplitFactory;
import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class StockCulUtils {
    private static final Log logger = LogFactory.getLog(StockCulUtils.class);

    /**
     * 制造组单生成组件清单
     * 根据制造组单die拆分生成组件清单
     * @param oldOrderEntrySet
     * @param newOrderEntryMap
     * @param newOrderMap
     * @param oldOrderMap
     * @param manftechInfos
     */
    public static void generateStockByOrder(Set<Object> oldOrderEntrySet,
                                            Map<Object, List<DynamicObject>> newOrderEntryMap,
                                            Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
                                            List<DynamicObject> manftechInfos) {
        // Target stock entity names for production and outsourced orders; in this overload the old
        // stocks are always loaded from the production stock entity.
        String stockName="pom_mftstock";
        String omStockName = "om_mftstock";
        //分别获取生产和委外的制造站点分录id
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);

        // newOrderMap is keyed by new order entry id, with the order that holds that entry as its
        // value; each id is filed under its order's entity type, and entries of any other type
        // land in neither set and get no stock.
        for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if ("pom_mftorder".equals(entityNo)) {
                pomOrderEntrySetIds.add(orderEntry.getKey());
            } else if ("om_mftorder".equals(entityNo)) {
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }
        //根据制造站点分录id，获取组件清单
        Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, stockName);
        //分别获取生产和委外的组件清单
        Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
        Map<Long, DynamicObject> omStockMap = new HashMap<>(16);

        // For every old entry that has a stock, the stock is flagged for the production pass if
        // any entry split from it is a production entry, and for the outsourced pass if any is
        // outsourced; a mixed split sets both.
        for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
            Long oldEntryId = entry.getKey();//制造站点分录id
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(oldEntryId);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomStockMap.put(oldEntryId, entry.getValue());
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omStockMap.put(oldEntryId, entry.getValue());
                }
            }
        }

        // These maps only decide whether a pass runs: each pass pushes the whole stockMap and
        // relies on the id set to pick its own entries, e.g. old entry 10 split into 11
        // (production) and 12 (outsourced) gives a stock for 11 in the first pass and one for 12
        // in the second.
        if (!pomStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName);
            // Within executeStockSplit the split source type only changes behaviour when it equals
            // "mps_scheduleplan", so both passes of this overload take the plain update path.
            executeStockSplit("pom_mftorder", stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos,stockMap, pomOrderEntrySetIds, botpPomStockMap);
        }

        if (!omStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName);
            executeStockSplit("pom_mftorder",omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
        }
    }
    /**
     * 制造组单生成组件清单
     * 根据制造组单die拆分生成组件清单
     * @param oldOrderEntrySet
     * @param newOrderEntryMap
     * @param newOrderMap
     * @param oldOrderMap
     * @param manftechInfos
     */
    public static void generateStockByOrder(Set<Object> oldOrderEntrySet,
                                            Map<Object, List<DynamicObject>> newOrderEntryMap,
                                            Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
                                            List<DynamicObject> manftechInfos,SplitModel splitModel) {
        // Same flow as the overload above, except that the stock entity loaded, the conversion
        // rule ids and the split source type all come from splitModel.
        String stockName="pom_mftstock";
        String omStockName = "om_mftstock";
        //分别获取生产和委外的制造站点分录id
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);

        for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if ("pom_mftorder".equals(entityNo)) {
                pomOrderEntrySetIds.add(orderEntry.getKey());
            } else if ("om_mftorder".equals(entityNo)) {
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }
        //根据制造站点分录id，获取组件清单
        Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, splitModel.getMftStockEntity());
        //分别获取生产和委外的组件清单
        Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
        Map<Long, DynamicObject> omStockMap = new HashMap<>(16);

        for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
            Long oldEntryId = entry.getKey();//制造站点分录id
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(oldEntryId);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomStockMap.put(oldEntryId, entry.getValue());
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omStockMap.put(oldEntryId, entry.getValue());
                }
            }
        }

        // The source entity for the push is also the model's stock entity, and the rule id is
        // chosen per target type from the model.
        if (!pomStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName, splitModel.getMftStockEntity(), splitModel.getPushPomMfStockRuleId());
            executeStockSplit(splitModel.getMforder(), stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos,stockMap, pomOrderEntrySetIds, botpPomStockMap);
        }

        if (!omStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName, splitModel.getMftStockEntity(), splitModel.getPushOmMfStockRuleId());
            executeStockSplit(splitModel.getMforder(),omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
        }
    }

    /**
     * 适配mps入口
     */
    public static void generateStockByOrderMps(Set<Object> oldOrderEntrySet,
                                            Map<Object, List<DynamicObject>> newOrderEntryMap,
                                            Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
                                            List<DynamicObject> manftechInfos) {
        // Same flow as the first overload, but the split source type "mps_scheduleplan" makes
        // executeStockSplit check the planning-scope switch and may re-expand components from the
        // new BOM.
        String stockName="pom_mftstock";
        String omStockName = "om_mftstock";
        //分别获取生产和委外的制造站点分录id
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);

        for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if ("pom_mftorder".equals(entityNo)) {
                pomOrderEntrySetIds.add(orderEntry.getKey());
            } else if ("om_mftorder".equals(entityNo)) {
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }
        //根据制造站点分录id，获取组件清单
        Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, stockName);
        //分别获取生产和委外的组件清单
        Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
        Map<Long, DynamicObject> omStockMap = new HashMap<>(16);

        for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
            Long oldEntryId = entry.getKey();//制造站点分录id
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(oldEntryId);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomStockMap.put(oldEntryId, entry.getValue());
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omStockMap.put(oldEntryId, entry.getValue());
                }
            }
        }

        if (!pomStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName);
            executeStockSplit("mps_scheduleplan", stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos,stockMap, pomOrderEntrySetIds, botpPomStockMap);
        }

        if (!omStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName);
            executeStockSplit("mps_scheduleplan",omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
        }
    }

    /**
     * 适配mps入口
     */
    public static void generateStockByOrderMps(Set<Object> oldOrderEntrySet,
                                            Map<Object, List<DynamicObject>> newOrderEntryMap,
                                            Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
                                            List<DynamicObject> manftechInfos,SplitModel splitModel) {
        // Plan-sourced variant that takes the stock entity and conversion rules from splitModel
        // and always passes "mps_scheduleplan" as the split source type.
        String stockName="pom_mftstock";
        String omStockName = "om_mftstock";
        //分别获取生产和委外的制造站点分录id
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);

        for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if ("pom_mftorder".equals(entityNo)) {
                pomOrderEntrySetIds.add(orderEntry.getKey());
            } else if ("om_mftorder".equals(entityNo)) {
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }
        //根据制造站点分录id，获取组件清单
        Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, splitModel.getMftStockEntity());
        //分别获取生产和委外的组件清单
        Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
        Map<Long, DynamicObject> omStockMap = new HashMap<>(16);

        for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
            Long oldEntryId = entry.getKey();//制造站点分录id
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(oldEntryId);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomStockMap.put(oldEntryId, entry.getValue());
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omStockMap.put(oldEntryId, entry.getValue());
                }
            }
        }

        if (!pomStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName, splitModel.getMftStockEntity(), splitModel.getPushPomMfStockRuleId());
            executeStockSplit("mps_scheduleplan", stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos,stockMap, pomOrderEntrySetIds, botpPomStockMap);
        }

        if (!omStockMap.isEmpty()) {
            //调用botp插件获取组件清单基本信息
            Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName, splitModel.getMftStockEntity(), splitModel.getPushOmMfStockRuleId());
            executeStockSplit("mps_scheduleplan",omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
        }
    }

    /**
     * 执行拆分组件清单
     * @param splitSrcType 拆分源单类型
     * @param stockName
     * @param newOrderEntryMap
     * @param newOrderMap
     * @param oldOrderMap
     * @param manftechInfos
     * @param stockMap
     * @param orderEntrySetIds
     * @param botpStockMap
     */
    private static void executeStockSplit(String splitSrcType, String stockName, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap, List<DynamicObject> manftechInfos, Map<Long, DynamicObject> stockMap, Set<Object> orderEntrySetIds, Map<Long, DynamicObject> botpStockMap) {
        // saveStock gathers the newly cloned stocks for the new entries, and updateStock gathers
        // the recalculated old stocks; they are written by different calls at the end.
        List<DynamicObject> saveStock = new ArrayList<>(16);
        List<DynamicObject> updateStock=new ArrayList<>(16);

        //是否启用共享制造分组
        boolean isEnablePlanScope = false;
        // The planning-scope switch is fetched from a remote business service only for
        // plan-sourced splits; every other source keeps false.
        if (StringUtils.equals("mps_scheduleplan", splitSrcType)) {
            isEnablePlanScope = (boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope", new Object[]{});
        }

        //按组件清单类型加载制造站点分录
        Map<Object, DynamicObject> loadf7Map = new HashMap<>(16);
        // The stock's orderentryid is a reference, so the new entries are loaded through the
        // matching f7 view (the outsourced view adds supplier); for any other stock name the map
        // stays empty and orderentryid is set to null.
        if ("pom_mftstock".equals(stockName)) {
            DynamicObject[] loads = BusinessDataServiceHelper.load("pom_mftorder_f7",
                    "entryseq,srcsplitbillseq,omsrcsplitbillseq", new QFilter[] { new QFilter("id", "in" ,orderEntrySetIds) });
            for (DynamicObject load : loads) {
                loadf7Map.put(load.getPkValue(), load);
            }
        } else if ("om_mftstock".equals(stockName)) {
            DynamicObject[] loads = BusinessDataServiceHelper.load("om_mftorder_f7",
                    "entryseq,srcsplitbillseq,omsrcsplitbillseq,supplier", new QFilter[] { new QFilter("id", "in", orderEntrySetIds) });
            for (DynamicObject load : loads) {
                loadf7Map.put(load.getPkValue(), load);
            }
        }
        List<DynamicObject> saveBomStocks = new ArrayList<>(16);
        List<DynamicObject> orderList = new ArrayList<>(16);
        // Walks the old entries that have a stock; the null check skips a key whose value is
        // missing.
        for(Map.Entry<Long, DynamicObject> objectEntry : stockMap.entrySet()) {
            Object oldOrderEntry = objectEntry.getKey();
            //获取新的制造站点分录
            List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(oldOrderEntry);
            DynamicObject oldStock = stockMap.get(oldOrderEntry);
            //没有被引用的组件清单，直接跳出
            if (oldStock == null) {
                continue;
            }
            //获取原来的制造站点
            DynamicObject oldOrder = oldOrderMap.get(oldOrderEntry);
            DynamicObjectCollection oldEntrys = oldOrder.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject oldEntry : oldEntrys) {
                if (oldEntry.getPkValue().equals(oldOrderEntry)) {
                    MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(oldOrder, oldEntry, oldStock, true, false,manftechInfos);
                    updateStock.add(oldStock);
                }
            }
            //处理新的制造下站点分录
            for (DynamicObject newOrderEntry : newOrderEntryList) {
                // Only entries of the order type handled by this pass are processed; the other
                // pass builds stocks for the rest.
                if(orderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    //从botp的租价清单中克隆
                    DynamicObject orderStockBotp = botpStockMap.get(oldStock.getPkValue());
                    DynamicObject orderStock = (DynamicObject) OrmUtils.clone(orderStockBotp, false, true);
                    orderStock.set("billstatus", "A");
                    //获取新的制造站点分录
                    Object orderEntryid = newOrderEntry.getPkValue();
                    DynamicObject newOrder = newOrderMap.get(orderEntryid);
                    DynamicObject trans = newOrder.getDynamicObject("transactiontype");
                    // Ties the clone to the new order (as a string of its id) and to the new
                    // entry's f7 object.
                    orderStock.set("orderid", newOrder.getPkValue().toString());
                    orderStock.set("orderentryid", loadf7Map.get(orderEntryid));
                    // The transaction type is copied from the new order when the target is an
                    // outsourced stock, or when an outsourced stock is turned into a production
                    // stock; a production-to-production copy keeps the template's value.
                    if ("om_mftstock".equals(stockName)) {
                        orderStock.set("transactiontypeid", trans);
                    } else if ("om_mftstock".equals(oldStock.getDynamicObjectType().getName()) && "pom_mftstock"
                            .equals(stockName)) {
                        orderStock.set("transactiontypeid", trans);
                    }
                    //处理bom版本
                    DynamicObject oldbom = orderStock.getDynamicObject("bomid");
                    DynamicObject newbom = newOrderEntry.getDynamicObject("bomid");
                    // A missing BOM becomes "0", so two entries without a BOM compare as equal and
                    // do not trigger re-expansion.
                    String oldbomid = oldbom == null ? "0" : oldbom.getPkValue().toString();
                    String newbomid = newbom == null ? "0" : newbom.getPkValue().toString();
                    //设置制造站点的bom版本
                    orderStock.set("bomid", newbom);
                    //处理BOM是否为空
                    String stockmaterials = trans.getString("stockmaterials");
                    DynamicObjectCollection stockEntrys = orderStock.getDynamicObjectCollection("stockentry");
                    DynamicObjectCollection oldStockEntrys = oldStock.getDynamicObjectCollection("stockentry");

                    // 如果原有组件分录为空，新的不为空，则清空新的组件分录
                    if (CollectionUtils.isEmpty(oldStockEntrys) && CollectionUtils.isNotEmpty(stockEntrys)) {
                        stockEntrys.clear();
                        orderStock.set("stockentry", stockEntrys);
                    }

                    //重新拆单的组件清单，需要将组件清单的所有状态值都清空
                    clearQty(stockEntrys);
                    //如果来源是计划，要处理bom版本改变的情况
                    if (StringUtils.equals("mps_scheduleplan", splitSrcType)) {
                        boolean versionreq = trans.getBoolean("versionreq");
                        //有版本需求的生产事务类型，或者是开启了基于规划范围生成生产订单的来源单据，根据物料id重新展开组件
                        if (!oldbomid.equals(newbomid) && "A".equals(stockmaterials)
                                && (versionreq || isEnablePlanScope) ) {
                            MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(newOrder, newOrderEntry, orderStock, true, true,manftechInfos);
                            saveBomStocks.add(orderStock);
                            orderList.add(newOrder);
                            stockEntrys.clear();
                        } else {
                            //更新组件清单
                            MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(newOrder, newOrderEntry, orderStock, true, true,manftechInfos);
                            //处理stockentrys的lk下推
                            for(DynamicObject stockEntry : stockEntrys) {
                                DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
                                linkRows.clear();
                            }
                        }
                    } else {
                        //其他来源，直接更新组件清单
                        MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(newOrder, newOrderEntry, orderStock, true, true,manftechInfos);
                        //处理stockentrys的lk下推
                        for (DynamicObject stockEntry : stockEntrys) {
                            DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
                            linkRows.clear();
                        }
                    }
                    //拆单生成的组件清单，设置下推关系,因为使用了botp获取组件清单的基本信息，从而获取了该连接
                    String sourceBillType = newOrder.getDynamicObjectType().getName();
                    TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(sourceBillType, sourceBillType);
                    for(DynamicObject stockEntry : stockEntrys) {
                        DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
                        linkRows.clear();
                        if(linkRows.isEmpty()) {
                            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                            linkRow.set("stockentry_lk_stableid", srcTableDefine.getTableId());
                            linkRow.set("stockentry_lk_sbillid", orderStock.get("orderid"));
                            linkRow.set("stockentry_lk_sid", orderEntryid);
                            linkRows.add(linkRow);
                        }
                    }
                    //如果组件清单没有物料的情况，那么head级的下推关系需要处理
                    //如果BOM和物料都没有，设置下推关系
                    if(stockEntrys.isEmpty()) {
                        DynamicObjectCollection linkRows = orderStock
                                .getDynamicObjectCollection("billhead_lk");

                        linkRows.clear();
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRow.set("billhead_lk_stableid", srcTableDefine.getTableId());
                        linkRow.set("billhead_lk_sbillid", orderStock.get("orderid"));
                        linkRow.set("billhead_lk_sid", orderEntryid);
                        linkRows.add(linkRow);
                    }

                    //处理组件清单编号
                    String number = MPDMMftGenStocksUtils.getAutoNumber(orderStock,
                            orderStock.getDynamicObject("org").getPkValue().toString(),
                            stockName);
                    if(number == null) {
                        number = "mo_" + orderEntryid;
                    }
                    orderStock.set("billno", number);
                    saveStock.add(orderStock);
                }
            }
        }
        // 按bom展开组件清单
        if (saveBomStocks.size() > 0) {
            logger.info("拆分更新组件清单按bom展开开始。");
            OrderBaseData baseData = new OrderBaseData();
            CreateStockUtils.putOrderMap(orderList, baseData, stockName);
            CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            logger.info("拆分更新组件清单按bom展开结束。");
        }
        // Both helpers run on all new stocks before the save, so whatever they set on the rows is
        // written in the same save.
        MPDMMftGenStocksUtils.updateRepPid(saveStock);
        CreateStockByBomUtils.setPStockEntryId(saveStock);
        // The save runs with the permission flag set and with warnings and interactive
        // confirmations ignored.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");

        // 保存组件清单,走通用保存
        OperationResult saveResult = SaveServiceHelper.saveOperate(stockName, saveStock.toArray(new DynamicObject[saveStock.size()]),
                option);

        // A failed save throws with the error details, before any old stock is touched.
        if (!saveResult.isSuccess()) {
            String info = String.format(ResManager.loadKDString("操作失败，保存组件清单异常。", "StockCulUtils_0", "bd-mpdm-business", new Object[0]), OrderOpUtils.getErrDetail(saveResult));
            throw new KDBizException(new ErrorCode("AutoGenerateStock3", info));
        }
        // 替代料扣减数量
        ReplaceByQtyClient.replaceQtyByDiff(updateStock);

        SaveServiceHelper.update(updateStock.toArray(new DynamicObject[0]));
    }

    /**
     * 使用botp插件从制造站点分录生成组件清单基本信息
     * stock是制造站点分录中，某分录对应的组件清单
     * 取得的返回botpStockMap 是从某分录对应的组件清单下推得的组件清单.
     * @param stockMap   制造站点分录Id和组件清单对应
     * @param stockName  pom_mftstock 或者 om_mftstock
     * @return 从制造站点分录下推得的组件 清单
     */
    private static Map<Long, DynamicObject> getBotpStockMap(Map<Long, DynamicObject> stockMap, String stockName) {
        if ("om_mftstock".equals(stockName)) {
            return getBotpStockMap(stockMap, stockName, "pom_mftstock", "1624523645537844224");
        } else {
            return getBotpStockMap(stockMap, stockName, "pom_mftstock", "1381168837650661376");
        }
    }

    /**
     * Pushes every non-null stock in stockMap from srcStockname to stockName using the given rule,
     * and returns the resulting target bills keyed by the id of the stock they came from.
     */
    private static Map<Long, DynamicObject> getBotpStockMap(Map<Long, DynamicObject> stockMap, String stockName, String srcStockname, String ruleId) {
        Map<Long,DynamicObject> botpStockMap = new HashMap<>(16);
        //botp插件下推数据
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcStockname);
        pushArgs.setTargetEntityNumber(stockName);
        pushArgs.setHasRight(true);
        pushArgs.setRuleId(ruleId);

        pushArgs.setBuildConvReport(true);
        //构造制造站点的传值
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for(Map.Entry<Long, DynamicObject> m: stockMap.entrySet()) {
            if(m.getValue() != null) {
                ListSelectedRow srcBill = new ListSelectedRow(m.getValue().getPkValue());
                needPushRows.add(srcBill);
            }

        }
        pushArgs.setSelectedRows(needPushRows);

        // A failed push throws with a message taken from the conversion result, so no templates
        // are returned.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockName);
        if(!pushResult.isSuccess()){
            throw new KDBizException(new ErrorCode("StockAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
        }

        // Targets are loaded with their references resolved, so fields such as bomid, org and
        // stockentry can be read as objects later; if two targets came from the same source, the
        // later one wins.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        for (DynamicObject targetBillObj : targetBillObjs) {
            botpStockMap.put(targetBillObj.getLong("sourcebillid"), targetBillObj);
        }
        return botpStockMap;
    }

    /**
     * 清空组件清单的状态数据
     * @param stockEntrys
     */
    private static void clearQty(DynamicObjectCollection stockEntrys)  {
        // Sets eight progress quantities to zero on each row; the rows themselves and their other
        // quantities are left as they are.
        for (DynamicObject stockEntry : stockEntrys) {
            stockEntry.set("actissueqty", BigDecimal.ZERO);//实际数量
            stockEntry.set("useqty", BigDecimal.ZERO);//使用数量
            stockEntry.set("rejectedqty", BigDecimal.ZERO);//物料退货量

            stockEntry.set("feedingqty", BigDecimal.ZERO);//已供数量
            stockEntry.set("allotqty", BigDecimal.ZERO);//已调拨数量
            stockEntry.set("scrapqty", BigDecimal.ZERO);//已废料量
            stockEntry.set("wipqty", BigDecimal.ZERO);//制造中别存量
            stockEntry.set("outqty", BigDecimal.ZERO);//未发数量
        }
    }

    /**
     * Uses the split model registered for "pom_mftorder".
     */
    public static void splitLog(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap,
                                Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap, Map<Object, Map<String, Object>> splitMap) {
        SplitModel splitModel = OrderSplitFactory.getSplitModel("pom_mftorder");
        splitLog(oldOrderEntrySet, newOrderEntryMap, newOrderMap, oldOrderMap, splitMap, splitModel);
    }
    //根据新旧制造站点分录生成拆单记录
    public static void splitLog(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap,
                                Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap, Map<Object, Map<String, Object>> splitMap, SplitModel splitModel) {
        ORM orm = ORM.create();
        List<DynamicObject> splitLogs = new ArrayList<>(16);
        // The org-date map stays null unless the query returns one; when no business bills are
        // found, both lookups yield null and each row's beginbookdate stays null.
        Map<Long, Date> productOrgAndBookDateMap = null;
        Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
        Map<String, Map<Long, Date>> bookdates = queryBookDate(newOrderMap, splitModel.getMforder());
        if (bookdates != null){
            productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
            maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
        }
        for (Object oldOrderEntry : oldOrderEntrySet) {
            DynamicObject splitLog = CreateStockUtils.getNewDynamicObject(splitModel.getSplitLogName(), orm);
            DynamicObject oldOrder = oldOrderMap.get(oldOrderEntry);
            DynamicObjectCollection oldEntrys = oldOrder.getDynamicObjectCollection("treeentryentity");
            //拆单前的数量
            BigDecimal befsplitqty = BigDecimal.ZERO;
            BigDecimal befsplitbaseqty = BigDecimal.ZERO;
            BigDecimal befauxptyqty = BigDecimal.ZERO;
            // The old entry's book date only serves as a switch: new rows get a book date only
            // when the old entry had one.
            Object oldbeginBookdate = null;

            //给splitlog的head赋值
            for (DynamicObject oldEntry : oldEntrys) {
                if (oldEntry.getPkValue().equals(oldOrderEntry)) {
                    splitLog.set("orderentryid", oldOrderEntry);
                    //物料信息
                    splitLog.set("material", oldEntry.get("material"));
                    splitLog.set("materielmasterid", oldEntry.get("materielmasterid"));
                    splitLog.set("unit", oldEntry.get("unit"));
                    splitLog.set("aftsplitqty", oldEntry.get("qty"));
                    befsplitqty = oldEntry.getBigDecimal("qty");

                    splitLog.set("baseunit", oldEntry.get("baseunit"));
                    splitLog.set("aftsplitbaseqty", oldEntry.get("baseqty"));
                    befsplitbaseqty = oldEntry.getBigDecimal("baseqty");

                    splitLog.set("auxptyunit", oldEntry.get("auxptyunit"));
                    splitLog.set("aftauxptyqty", oldEntry.get("auxptyqty"));
                    befauxptyqty = oldEntry.getBigDecimal("auxptyqty");

                    oldbeginBookdate = oldEntry.get("beginbookdate");
                }
            }

            splitLog.set("orderid", oldOrder.getPkValue());
            splitLog.set("orderno", oldOrder.get("billno"));
            splitLog.set("org", oldOrder.get("org"));
            splitLog.set("orderstatus", oldOrder.get("billstatus"));
            // The same timestamp is stored as the creation time and used as the reference date in
            // the book-date query below.
            Date createtime = TimeServiceHelper.now();
            splitLog.set("createtime", createtime);
            splitLog.set("creator", UserServiceHelper.getCurrentUser("id"));
            //处理拆单生成的制造订单
            List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(oldOrderEntry);
            for (DynamicObject newOrderEntry : newOrderEntryList) {
                //newOrderEntrys 每一个都新增一个分录行
                DynamicObjectCollection logEntrys = splitLog.getDynamicObjectCollection("billentry");
                DynamicObject logEntry = CreateStockUtils.getNewDynamicObject(splitModel.getSplitLogName()+".billentry", orm);
                DynamicObject newOrder = newOrderMap.get(newOrderEntry.getPkValue());
                // Entries whose order is missing from newOrderMap are skipped, so their quantities
                // are left out of the before-split totals.
                if (null == newOrder){
                    continue;
                }
                logEntry.set("torderno", newOrder.get("billno"));
                logEntry.set("torderid", newOrder.getPkValue());
                // The new entry id goes into the production or the outsourced field depending on
                // the new order's entity; orders of any other type leave both empty.
                if (newOrder.getDataEntityType().getName().equals("pom_mftorder")) {
                    logEntry.set("torderentryid", newOrderEntry.getPkValue());
                } else if (newOrder.getDataEntityType().getName().equals("om_mftorder")) {
                    logEntry.set("tomorderentryid", newOrderEntry.getPkValue());
                }

                logEntry.set("splitqty", newOrderEntry.get("qty"));
                logEntry.set("splitbaseqty", newOrderEntry.get("baseqty"));
                logEntry.set("splitauxptyqty", newOrderEntry.get("auxptyqty"));
                // splitMap is keyed by new entry id, and only the id of its split reason is
                // stored.
                if (null != splitMap){
                    Map<String, Object> tempMap = splitMap.get(newOrderEntry.getPkValue());
                    if (null != tempMap){
                        DynamicObject reason = (DynamicObject) tempMap.get("splitreason");
                        if (null != reason){
                            logEntry.set("splitreason", reason.getPkValue());
                        }
                    }
                }

                //合计拆单前的数量
                befsplitqty = newOrderEntry.getBigDecimal("qty").add(befsplitqty);
                befsplitbaseqty = newOrderEntry.getBigDecimal("baseqty").add(befsplitbaseqty);
                befauxptyqty = newOrderEntry.getBigDecimal("auxptyqty").add(befauxptyqty);

                //字段beginbookdate
                Date beginBookDate = null;
                // The book date is computed against the new order's row that matches this entry,
                // and only when both org-date maps are present.
                if (oldbeginBookdate != null){
                    //匹配主产品
                    DynamicObject mainProductEntry = OrderCommonService.matchEntryInfo(newOrderEntry, newOrder.getDynamicObjectCollection("treeentryentity"));
                    if(productOrgAndBookDateMap != null && maxInvOrgAndBookDateMap != null){
                        beginBookDate = OrderBookDateService.queryBookDateWithCompare(newOrder,
                                mainProductEntry, productOrgAndBookDateMap,
                                maxInvOrgAndBookDateMap, createtime, null, false, null, false);
                    }
                }
                logEntry.set("beginbookdate", beginBookDate);

                logEntrys.add(logEntry);
            }
            splitLog.set("befsplitqty", befsplitqty);
            splitLog.set("befsplitbaseqty", befsplitbaseqty);
            splitLog.set("befauxptyqty", befauxptyqty);
            splitLogs.add(splitLog);
        }
        // All logs are saved in one call after the loop, so an exception earlier leaves none of
        // them saved.
        SaveServiceHelper.save(splitLogs.toArray(new DynamicObject[0]));
    }

    /**
     * 该方法用于查询拆单后的新订单组织生效日期
     * @param newOrderMap：key为新订单id，value为新订单dym
     * @param srcOrderName：原始订单name
     * @return key为productOrgAndBookDateMap，value为生效日期map；key为maxInvOrgAndBookDateMap，value为MAX库存组织生效日期
     */
    public static Map<String, Map<Long, Date>> queryBookDate(Map<Object, DynamicObject> newOrderMap, String srcOrderName){
        Map<String, Map<Long, Date>> bookDateMap = new HashMap<>(16);
        //根据新生产单(委外单)找业务单据
        Set<Long> orderEntryIds = new HashSet<>(10);
        for (Map.Entry<Object, DynamicObject> item : newOrderMap.entrySet()){
            DynamicObject orderBill = item.getValue();
            if (null != orderBill){
                DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys){
                    if (null != orderEntry){
                        orderEntryIds.add(orderEntry.getLong("id"));
                    }
                }
            }
        }
        if (!orderEntryIds.isEmpty()){
            DynamicObject[] manuBills = OrderCommonService.queryManuBills(orderEntryIds, srcOrderName);
            if (manuBills != null && manuBills.length > 0){
                bookDateMap = OrderBookDateService.makeupOrgDates(orderEntryIds, manuBills);
            }
        }
        return bookDateMap;
    }

    /**
     * 根据制造分录查询组件清单
     * 根据源单类型的不同，查询不同的表
     * @param oldOrderEntry 原来的制造站点分录id
     * @param stockName
     * @return
     */
    public static Map<Long, DynamicObject> getStockMap(Set<Object> oldOrderEntry, String stockName) {
        DynamicObject[] stockDyms = BusinessDataServiceHelper.load(stockName, selectStockProperties(stockName),
                new QFilter[] { new QFilter("orderentryid", "in", oldOrderEntry) });
        Map<Long, DynamicObject> stockMap = new HashMap<>(16);
        for (DynamicObject stockDym : stockDyms) {
            stockMap.put((Long) stockDym.getDynamicObject("orderentryid").getPkValue(), stockDym);
        }
        return stockMap;
    }

    /**
     * Builds the comma-separated field list for loading a stock: id, the row link fields and row
     * seq, then every header field and every stockentry field (prefixed "stockentry.") that
     * StockChangeUtils reports for the derived entity. Example: header field org and row field qty
     * would add ",org,stockentry.qty".
     */
    public static String selectStockProperties(String stockName) {
        StringBuilder sb = new StringBuilder("id,");
        sb.append("stockentry_lk,");
        sb.append("stockentry_lk_stableid,");
        sb.append("stockentry_lk_sbillid,");
        sb.append("stockentry_lk_sid,");
        sb.append("stockentry.seq");
        //加载包含动态属性的所有可用字段
        Set<String> stockFields = StockChangeUtils.getAllStockFields(
                StockChangeUtils.getEntityName(1,3,stockName));
        for (String fields : stockFields) {
            sb.append(",");
            sb.append(fields);
        }

        //设置Stockentry
        Set<String> stockEntryFields = StockChangeUtils.getAllStockEentryFields(
                StockChangeUtils.getEntityName(1,3,stockName));
        for (String stockField :stockEntryFields) {
            sb.append(",");
            sb.append("stockentry");
            sb.append(".");
            sb.append(stockField);
        }

        return sb.toString();
    }

    /**根据制造订单分录id查询组件清单表
     * @param orderEntryIds
     * @return
     */
    public static DynamicObject[] queryStocks(Set<Long> orderEntryIds){
        QFilter filters = new QFilter("orderentryid", "in", orderEntryIds);
        String selectProperties = "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,orderentryid";
        return BusinessDataServiceHelper.load("pom_mftstock", selectProperties, filters.toArray());
    }

    /**根据制造站点分录id查询是否存在关联组件清单
     * @param stockBillcol
     * @param mftorderEntryId
     * @return
     */
    public static DynamicObject matchStockBill(DynamicObject[] stockBillcol, long mftorderEntryId){
        DynamicObject result = null;
        for (DynamicObject stockBill : stockBillcol){
            //true匹配到,false匹配不到
            if (null != stockBill && null != stockBill.getDynamicObject("orderentryid") &&  stockBill.getDynamicObject("orderentryid").getLong("id") == mftorderEntryId){
                result = stockBill;
                break;
            }
        }
        return result;
    }

    /** 根据组件清单判断是否可全部拆分
     * @param stockBill
     * @return 始终为true
     */
    @Deprecated
    public static boolean canAllSplitFlag(DynamicObject stockBill){
        return true;
    }

    /**
     * 根据制造订单分录id查询委外组件清单表
     * @param orderEntryIds
     * @return
     */
    public static DynamicObject[] queryOmStocks(Set<Long> orderEntryIds){
        QFilter filters = new QFilter("orderentryid", "in", orderEntryIds);
        String selectProperties = "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,orderentryid";
        return BusinessDataServiceHelper.load("om_mftstock", selectProperties, filters.toArray());
    }
    /**
     * 如果替代料中的用量比例之和与父项物料的用量比例不一致,就需要手动重置组件清单行的数量,所以返回seq
     * @param model
     * @return
     */
    public static List<Integer> getReplaceList(IDataModel model) {
        List<Integer> replaceList = new ArrayList<>();
        boolean enableNewUseratio = Boolean.parseBoolean(
                ManuSysParameterUtil.getParamCacheVal("mmcconfig", "stock_enableNewUseratio", "false"));
        DynamicObjectCollection stockRows = model.getEntryEntity("stockentry");
        //找到有替代料的行，按替代方案及替代组分组
        Map<String, List<DynamicObject>> groupedPlanId = stockRows.stream()
                .filter(stockEntry -> hasReplacePlan(stockEntry.getDynamicObject("replaceplan"),stockEntry.getString("newreplacegroupid")))
                .collect(Collectors.groupingBy(entry -> {
                    DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                    String planGroupId = entry.getString("newreplacegroupid");
                    return getReplacePlanCompareStr(replacePlan, planGroupId);
                }));
        //父项物料的比例，父项物料不变，比例始终不变
        Map<Long, BigDecimal> fatherRatioMap = new HashMap<>(4);
        for (DynamicObject stockRow : stockRows) {
            DynamicObject currentMaterial = stockRow.getDynamicObject("materialid");
            if (currentMaterial != null) {
                fatherRatioMap.put(currentMaterial.getLong("id"), stockRow.getBigDecimal("useratio"));
            }
        }
        // 按组合计用量比例，与父项比例不一致的记录主替代行的seq
        for (Map.Entry<String, List<DynamicObject>> entry : groupedPlanId.entrySet()) {
            List<DynamicObject> sameGroup = entry.getValue();
            if(sameGroup.size() == 0) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            Set<Integer> seenPriorities = new HashSet<>();
            BigDecimal fatherRatio = new BigDecimal(100);
            if (enableNewUseratio) {
                DynamicObject fahterMaterial = sameGroup.get(0).getDynamicObject("parentmaterial");
                if(fahterMaterial != null){
                    fatherRatio = fatherRatioMap.getOrDefault(fahterMaterial.getLong("id"),fatherRatio);
                }
            }
            int parentIndex = -1;
            // The main row (pid "0" and marked main) gives the seq and its ratio; a child row adds
            // its ratio only for the first row seen at each priority. Example: main 60 and two
            // children at priority 2 with 40 each sum to 100, so nothing is recorded; another
            // child at priority 3 with 10 brings the sum to 110, so the main row's seq is
            // recorded.
            for (DynamicObject item : sameGroup) {
                int priority = item.getInt("priority");
                if ("0".equals(item.getString("pid")) && item.getBoolean("ismainreplace")) {
                    parentIndex = item.getInt("seq");
                    sum = sum.add(item.getBigDecimal("useratio"));
                }
                if (!"0".equals(item.getString("pid")) && seenPriorities.add(priority)) {
                    sum = sum.add(item.getBigDecimal("useratio"));
                }
            }
            // A group without a main row is never reported, whatever its sum.
            if (sum.compareTo(fatherRatio) != 0 && parentIndex != -1) {
                replaceList.add(parentIndex);
            }
        }
        return replaceList;
    }

    /**
     * 获取替代料比较的字符串
     * @param replacePlan
     * @param groupId
     * @return
     */
    public static String getReplacePlanCompareStr(DynamicObject replacePlan, String groupId) {
        String replacePlanId = replacePlan != null ? replacePlan.getString("id") : "";
        String groupIdStr = StringUtils.isNotEmpty(groupId) ? groupId : "";
        return replacePlanId + groupIdStr;
    }
    /**
     * 组件清单校验，是否有替代方案
     * @param replacePlan
     * @param groupId
     * @return true 有替代方案，false 没有替代方案
     */
    public static boolean hasReplacePlan(DynamicObject replacePlan, String groupId) {
        return replacePlan != null || StringUtils.isNotEmpty(groupId);
    }
}
