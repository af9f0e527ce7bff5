/*
 * Fills defaults and derived values into manufacturing order bills and their treeentryentity rows:
 * dates, creator, statuses, units, quantities, departments, inward org and warehouse, production
 * version, process route, BOM, inward limits, yield and inventory info. autoFillData is the entry
 * point and works in two passes over the orders. The first pass collects org and material ids and
 * version lookup parameters, so that versions, existing order ids, manufacturing info and material
 * info can each be fetched in one batch. The second pass fills each row from those batches and
 * from per-call maps keyed by org, transaction type and department. It throws KDBizException when
 * required data is missing or inconsistent. Afterwards setInv attaches inventory info, and child
 * rows may be generated from BOMs.
 */
package kd.bd.mpdm.business.mftorder;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.helper.RouteHelper;
import kd.bd.mpdm.business.manuversion.AutoSetManuVersionParamEntryHelper;
import kd.bd.mpdm.business.manuversion.IAutoSetManuVersionParamEntryExt;
import kd.bd.mpdm.business.manuversion.IProcessrouteMustInputParamExt;
import kd.bd.mpdm.business.manuversion.ProcessrouteMustInputParamHelper;
import kd.bd.mpdm.business.mftorder.validate.OrderAutoSetDefaultValueService;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds no state beyond a constant and the logger. Each autoFillData call builds its own maps, so
 * one instance can serve many calls.
 */
public class OrderFillDataDealer {
    /**
     * Property of a manufacturing-info record that points to its base material. It is used both to
     * read the base material and to pick its id for the batch material lookup.
     */
    private static final String MASTERID = "masterid";
    Log logger = LogFactory.getLog(OrderFillDataDealer.class);

    /**
     * Changes the given entities and their rows in place, and returns silently for a null or empty
     * array. argsMap may be null; in that case validBom defaults to true and child rows are not
     * generated from BOMs. Any thrown check stops the call, and earlier orders in the array keep
     * whatever was already filled.
     */
    public void  autoFillData(DynamicObject[] dataEntities, Map<String, Object> argsMap) {
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // A missing key counts as true. Any other string turns off every BOM-required check below.
        boolean validBom = "true".equals(MapUtils.getString(argsMap, "validBom", "true"));// 校验bom是否必填
        // 先统一获取一次当前操作用户，复用
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        // One timestamp is shared by every default date filled in this call, so all rows get the
        // same value.
        Date currentDate = new Date();
        Set<Object> idSet = new HashSet(dataEntities.length);
        // Counts distinct entity type names. Mixed types are rejected because the existence query
        // and the BOM child-row generation both take the name of the first entity.
        long count = Arrays.stream(dataEntities).map(x -> x.getDataEntityType().getName()).distinct().count();
        if (count > 1) {
            throw new KDBizException(ResManager.loadKDString("不同类型的实体不允许同时填充数据，请分批填充。", "OrderFillDataHelper_13", "bd-mpdm-business", new Object[0]));
        } else {
            String entityName = dataEntities[0].getDataEntityType().getName();
            Set<Object> materialIDSet = new HashSet(16);
            Set<Object> mftIDSet = new HashSet(16);

            // 增加生产版本自动设置
            Boolean isSetVersion = true;
            Boolean isExistVersion = true;
            List<Map<String, Object>> params = new ArrayList(16);
            // The plan-scope flag comes from a remote service. When it is on, versions are looked
            // up for every order, whatever its transaction type's versionreq flag says.
            boolean isEnablePlanScope = (boolean)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope");
            // 判断是否存在工艺路线
            boolean isExistRoute = RouteHelper.isExistRoute();
            // Keyed by org id (0 for an order without org) and holding manufacturing-info ids. The
            // second pass hands each set to the batched route query for that org.
            Map<Long,Set<Long>> orgMaterials = new HashMap<>(dataEntities.length);
            //1、得到生产组织及其物料id
            for (DynamicObject data : dataEntities) {
                idSet.add(data.getPkValue());
                DynamicObject org = data.getDynamicObject("org");
                long orgId = org == null ? 0L : org.getLong("id");
                // 判断当前事务类型是否必录生产版本
                DynamicObject transType = data.getDynamicObject("transactiontype");
                // Recomputed per order, so each order's own transaction type decides whether its
                // rows join the version lookup.
                boolean isVersionReq = transType != null && transType.getBoolean("versionreq");
                isSetVersion = isEnablePlanScope || isVersionReq;
                DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : treeentryentity) {
                    // One parameter map per row for the batched version service: org,
                    // manufacturing info, base material, date, base quantity, and optionally work
                    // center, product line, configuration and aux property.
                    Map<String, Object> paramMap = new HashMap(16);
                    paramMap.put("bizorg", orgId);
                    DynamicObject mftmaterial = entry.getDynamicObject("material");
                    // Stops the whole call during collection, before the second pass fills
                    // anything.
                    if (null == mftmaterial) {
                        ErrorCode ec = new ErrorCode("MFTINFO", String.format(ResManager.loadKDString("当第%s行产品对应的物料生产信息为空。", "OrderFillDataHelper_6", "bd-mpdm-business", new Object[0]), entry.getInt("seq")));
                        throw new KDBizException(ec, new Object[0]);
                    }
                    mftIDSet.add(mftmaterial.getPkValue());
                    paramMap.put("materialInfo", mftmaterial.getPkValue());
                    // 得到生产组织及其物料id，用于批量获取工艺路线
                    orgMaterials.computeIfAbsent(orgId, k ->new HashSet<>()).add(mftmaterial.getLong("id"));

                    DynamicObject material = mftmaterial.getDynamicObject(MASTERID);
                    if (material != null) {
                        materialIDSet.add(material.getPkValue());
                        paramMap.put("material", material.getPkValue());
                    }
                    paramMap.put("bomdate", new Date());
                    BigDecimal qtyDec = entry.getBigDecimal("baseqty");
                    paramMap.put("qty", qtyDec);
                    // Copied only when the row type defines these properties, through
                    // setPropValue.
                    setPropValue(entry, paramMap, "workcenter", "productline");

                    DynamicObject configureDyn = entry.getDynamicObject("configuredcode");
                    if (configureDyn != null) {
                        paramMap.put("configure", configureDyn.getPkValue());
                    }

                    DynamicObject auxPropertyDyn = entry.getDynamicObject("auxproperty");
                    if (auxPropertyDyn != null) {
                        paramMap.put("auxproperty", auxPropertyDyn.getPkValue());
                    }

                    // When an extension plugin is registered, it may adjust the parameter map from
                    // the row before the map is collected.
                    PluginProxy<IAutoSetManuVersionParamEntryExt> newExtPlugin = AutoSetManuVersionParamEntryHelper.genExtPluginxy();
                    if (newExtPlugin != null) {
                        newExtPlugin.callReplace((ext) -> {
                            ext.setFilterManuVersionEntryParam(paramMap, entry);
                            return null;
                        });
                    }

                    DynamicObject manuVer = entry.getDynamicObject("manuversion");
                    // isExistVersion is never set back to true. After the first row without a
                    // version, every later row whose order needs versions is collected as well.
                    // The second pass still fills only rows that have no version.
                    if (manuVer == null) {
                        isExistVersion = false;
                    }

                    // 需要设置生产版本且存在未填生产版本的分录时，收集查询参数
                    if (isSetVersion && !isExistVersion) {
                        params.add(paramMap);
                    }
                }
            }
            // 批量获取生产版本
            Map<Object, Map<Object, Set<DynamicObject>>> versionMap = new HashMap<>(16);
            // The service is called only when at least one row was collected. Otherwise versionMap
            // stays empty and no version is auto-filled. The result is read below as org id, then
            // base material id, then a set of versions.
            if (params != null && params.size() > 0) {
                versionMap = (Map<Object, Map<Object, Set<DynamicObject>>>)DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
            }

            //2、获取已存在的订单id
            idSet = getExistsIDSet(idSet,entityName);
            //3、批量获取生产信息
            Map<Object, DynamicObject> mftInfoCacheMap = getMftInfoCacheMap(mftIDSet);
            //4、批量获取物料信息
            Map<Object, DynamicObject> materialInfoCacheMap = getMaterialInfoCacheMap(materialIDSet);

            // 循环中的临时变量定义
            Map<String, Object> loopCacheMap = new HashMap<>(16);
            Map<String, DynamicObject> mBomCacheMap = null;
            // Holds the current order's stockmaterials code from its transaction type. A enables
            // BOM lookup and the BOM-required checks. D keeps routes from being set and, for
            // prop_mftorder, requires a programme.
            String stockmaterials = "";
            // 缓存orgid和qfliter
            Map<Long, QFilter> orgIdAndQfilterCacheMap = new HashMap<>();
            // orgid和对应的已启用和已审核的车间设置对应的车间组织map
            Map<Long, Set<Long>> orgIdAndProductIdSet = new HashMap<>(dataEntities.length);
            // 生产组织id和生产物料id和对应的工艺路线
            Map<Long, Map<Long, Map<Long, DynamicObject>>> deptIdAndrouteMap = new HashMap<>(dataEntities.length);
            // Second pass. Orders and rows are handled in array order, and the first failing check
            // throws while earlier orders stay modified.
            for (DynamicObject data : dataEntities) {
                DynamicObject transType = data.getDynamicObject("transactiontype");
                boolean isVersionReq = transType != null && transType.getBoolean("versionreq");
                isSetVersion = isEnablePlanScope || isVersionReq;
                String typename = data.getDataEntityType().getName();
                boolean exists = idSet.contains(data.getPkValue());
                DynamicObject org = data.getDynamicObject("org");
                if (org == null) {
                    data.set("org", "");
                }

                Date billdate = data.getDate("billdate");
                if (billdate == null) {
                    data.set("billdate", currentDate);
                }

                Object creator = data.get("creator");
                if (creator == null) {
                    data.set("creator", currentUser);
                }
                Object createtime = data.get("createtime");
                if (createtime == null) {
                    data.set("createtime", currentDate);
                }

                // Every order must carry a transaction type; the message names its billno.
                DynamicObject transactiontype = (DynamicObject) data.get("transactiontype");
                if (transactiontype == null) {
                    ErrorCode ec = new ErrorCode("TRANSACTION", String.format(ResManager.loadKDString("%s对应的生产事务类型为空。", "OrderFillDataHelper_11", "bd-mpdm-business", new Object[0]), data.get("billno")));
                    throw new KDBizException(ec, new Object[0]);
                }
                // Replaced by the full cached transaction type record. Later reads such as
                // producedept, bomtypes, isprocedure and innerpstype come from that record.
                transactiontype = getTransactionType(transactiontype, loopCacheMap);
                stockmaterials = transactiontype.getString("stockmaterials");
                DynamicObject dept = (DynamicObject) data.get("org");
                // 0 when the order has no org. This id keys the route, version and inward-org
                // lookups for the order's rows.
                long deptId = dept == null ? 0L : (Long) dept.getPkValue();
                //长单标记-生产工单判断
                DynamicObject entrustDept = data.containsProperty("entrustdept") ? data.getDynamicObject("entrustdept"): null;
                // 获取生产组织对应的工艺路线
                Map<Long, Map<Long, DynamicObject>> routeMap = deptIdAndrouteMap.get(deptId);
                // Routes are queried once per org, using the manufacturing-info ids collected for
                // that org in the first pass. A null result is stored as an empty map so the query
                // is not repeated.
                if(null == routeMap){
                    routeMap = MsProcessRouteQueryHelper.queryRouteMapBatchFromCache(orgMaterials.get(deptId),dept,"id,routeversion.effectdate");
                    if (routeMap == null) {
                        routeMap = new HashMap<>();
                    }
                    deptIdAndrouteMap.put(deptId, routeMap);
                }
                boolean ispomorder = StringUtils.equals("pom_mftorder", data.getDataEntityType().getName());
                // Without an org the set stays empty, so no producedept default can be applied to
                // that order's rows.
                Set<Long> productIdSet = new HashSet<>(16);
                if (org != null){
                    Long orgId = org.getLong("id");
                    productIdSet = orgIdAndProductIdSet.get(orgId);
                    if (productIdSet == null){
                        // 获取生产组织对应的已启用和已审核的车间设置对应的车间组织id
                        productIdSet = queryProducedeptBoolean(org,orgIdAndQfilterCacheMap);
                        if (productIdSet == null) {
                            productIdSet = new HashSet<>(16);
                        }
                        orgIdAndProductIdSet.put(orgId, productIdSet);
                    }
                }
                DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : treeentryentity) {
                    Date expendbomtime = (Date) entry.get("expendbomtime");
                    Date planpreparetime = (Date) entry.get("planpreparetime");
                    Date planbegintime = (Date) entry.get("planbegintime");
                    Date planendtime = (Date) entry.get("planendtime");

                    // The local variable is updated as well, because the BOM lookup further down
                    // is dated by it.
                    if (expendbomtime == null) {
                        entry.set("expendbomtime", currentDate);
                        expendbomtime = currentDate;
                    }

                    if (planbegintime == null) {
                        entry.set("planbegintime", currentDate);
                    }

                    if (planendtime == null) {
                        entry.set("planendtime", currentDate);
                    }
                    if (planpreparetime == null) {
                        entry.set("planpreparetime", currentDate);
                    }
                    // 存在委托部门且供应规则为空时，供应规则默认为C
                    if (null != entrustDept && entry.containsProperty("supplyrule") && StringUtils.isEmpty(entry.getString("supplyrule"))){
                        entry.set("supplyrule", "C");
                    }
                    DynamicObject processroute = entry.getDynamicObject("processroute");
                    Object planstatus = entry.get("planstatus");
                    Object taskstatus = entry.get("taskstatus");
                    Object bizstatus = entry.get("bizstatus");
                    Object pickstatus = entry.get("pickstatus");
                    // Statuses left null start at A.
                    if (planstatus == null) {
                        entry.set("planstatus", "A");
                    }

                    if (taskstatus == null) {
                        entry.set("taskstatus", "A");
                    }

                    if (bizstatus == null) {
                        entry.set("bizstatus", "A");
                    }

                    if (pickstatus == null) {
                        entry.set("pickstatus", "A");
                    }

                    DynamicObject material = entry.getDynamicObject("material");
                    // 缓存获取
                    DynamicObject mftmaterial = mftInfoCacheMap.get(material.getPkValue());
                    if (mftmaterial == null) {
                        ErrorCode ec = new ErrorCode("MFTINFO", String.format(ResManager.loadKDString("当第%s行产品对应的物料生产信息为空。", "OrderFillDataHelper_6", "bd-mpdm-business", new Object[0]), entry.getInt("seq")));
                        throw new KDBizException(ec, new Object[0]);
                    }
                    //生产主单位
                    DynamicObject unit = entry.getDynamicObject("unit");
                    // A missing unit is taken from the manufacturing info's mftunit.
                    if (null == unit) {
                        unit = mftmaterial.getDynamicObject("mftunit");
                        entry.set("unit", unit);
                    }
                    // qty is derived only when it is zero and baseqty is positive, by converting
                    // baseqty from baseunit to unit. A qty that was already entered is kept.
                    if (null != unit && entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0 && entry.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) > 0) {
                        entry.set("qty", BillUnitAndQtytHelper.getDesQtyConv(
                                mftmaterial, entry.getDynamicObject("baseunit"), entry.getBigDecimal("baseqty"), unit));
                    }

                    //生产部门
                    DynamicObject producedept = entry.getDynamicObject("producedept");
                    // The transaction type's producedept is tried first, then the manufacturing
                    // info's departmentorgid. Each is accepted only when it is one of the org's
                    // workshop orgs. For example, a type dept 5 with workshops {7, 9} and a
                    // material dept 7 gives 7. If neither matches, the field stays empty.
                    if (producedept == null) {
                        DynamicObject tranProducedept = (DynamicObject) transactiontype.get("producedept");
                        if (tranProducedept != null && productIdSet.contains((Long)tranProducedept.getPkValue())) {
                            entry.set("producedept", tranProducedept);
                        } else {
                            DynamicObject malProducedept = mftmaterial.getDynamicObject("departmentorgid");
                            if (malProducedept != null && productIdSet.contains((Long)malProducedept.getPkValue())) {
                                entry.set("producedept", malProducedept);
                            }
                        }
                    }

                    // From here on material is the base material from the batch result. It is used
                    // for the version lookup and in error messages.
                    material = (DynamicObject) mftmaterial.get(MASTERID);
                    // 缓存获取
                    material = materialInfoCacheMap.get(material.getPkValue());
                    if (material == null) {
                        ErrorCode ec = new ErrorCode("MATERIALINFO", String.format(ResManager.loadKDString("当第%s行产品对应的物料基本信息为空。", "OrderFillDataHelper_7", "bd-mpdm-business", new Object[0]), entry.getInt("seq")));
                        throw new KDBizException(ec, new Object[0]);
                    }
                    // setInv reads this value together with inwardept when it looks up inventory
                    // info.
                    entry.set("materielmasterid", material);
                    DynamicObject inwarorgInEntry = (DynamicObject) entry.get("inwardept");
                    DynamicObject inwarorgInMftmaterial = mftmaterial.getDynamicObject("inwarorg");

                    // The row's own inwardept wins over the manufacturing info's inwarorg.
                    DynamicObject inwarorg = inwarorgInEntry != null ? inwarorgInEntry : (inwarorgInMftmaterial);
                    if (inwarorg != null) {
                        DynamicObject inwarehouse = mftmaterial.getDynamicObject("inwarehouse");
                        DynamicObject inwarelocation = mftmaterial.getDynamicObject("inwarelocation");
                        entry.set("inwardept", inwarorg);
                        if (entry.getDynamicObject("warehouse") == null) {
                            // Warehouse and location come from the manufacturing info only when
                            // the row has no warehouse, and only if the row had no inwardept of
                            // its own or its inwardept has the same id as the manufacturing info's
                            // inwarorg. A different org on the row leaves them empty.
                            if (null == inwarorgInEntry || (null != inwarorgInEntry && null != inwarorgInEntry.getPkValue() &&
                                    null != inwarorgInMftmaterial && null != inwarorgInMftmaterial.getPkValue() && StringUtils.equals(inwarorgInEntry.getPkValue().toString(),inwarorgInMftmaterial.getPkValue().toString()))) {
                                entry.set("warehouse", inwarehouse);
                                entry.set("location", inwarelocation);
                            }
                        }
                    } else {
                        // With no inward org on either the row or the manufacturing info, one is
                        // derived from the order's org through getInOrgID, and it may be null.
                        entry.set("inwardept", getInOrgID(deptId, loopCacheMap));
                    }

                    // 设置生产版本
                    DynamicObject manuVer = (DynamicObject) entry.get("manuversion");
                    // manuVer holds the value read before this block. A version auto-filled here
                    // is therefore not used by the work-center step below.
                    if (isSetVersion && manuVer == null) {
                        // 版本必填，并且未填的时候才自动填充
                        if (versionMap!=null && versionMap.size()>0) {
                            // Looks up candidates by order org and base material id.
                            Map<Object, Set<DynamicObject>> materialAndVersionMap = versionMap.get(deptId);
                            Set<DynamicObject> verisonDyns = materialAndVersionMap.get(material.getPkValue());
                            DynamicObject verisonDyn = null;
                            if(verisonDyns!=null && verisonDyns.size()>0){
                                // 返回多个版本时，默认取第一个作为回填数据
                                verisonDyn=(DynamicObject) verisonDyns.toArray()[0];
                            }
                            if (!materialAndVersionMap.isEmpty() && verisonDyn != null) {
                                Object versionid = verisonDyn.get("id");
                                // The chosen version is reloaded through getManuVersion so that
                                // its route and BOM fields are present.
                                DynamicObject version = this.getManuVersion(versionid);
                                entry.set("manuversion", version);
                            }
                        }
                    }



                    // 来源为计划订单时，带出生产版本的工作中心
                    if(manuVer != null && "mrp_planorder".equals(entry.get("sourcebilltype"))) {
                        DynamicObject workCenter = (DynamicObject) manuVer.get("workcenter");
                        if (workCenter != null &&  entry.containsProperty("workcenter")) {
                            entry.set("workcenter", workCenter);
                        }
                    }



                    // Outside pom_mroorder and prop_mftorder, a transaction type with versionreq
                    // requires a version on main-product rows (producttype C) after auto-filling.
                    if (!Arrays.asList("pom_mroorder", "prop_mftorder").contains(typename) && transactiontype.getBoolean("versionreq")) {
                        if (StringUtils.equals("C", entry.getString("producttype")) && entry.get("manuversion") == null) {
                            ErrorCode ec = new ErrorCode("manuversion", String.format(ResManager.loadKDString("%1$s：当前事务类型，第%2$s行主产品（%3$s）的生产版本不允许为空。", "OrderFillDataHelper_10", "bd-mpdm-business", new Object[0]), data.get("billno"), entry.getInt("seq"), material.getString("number")));
                            throw new KDBizException(ec, new Object[0]);
                        }
                    }

                    // Route and version-BOM handling is skipped when the row already has a route,
                    // and for pom_mroorder and prop_mftorder.
                    if (processroute == null && !Arrays.asList("pom_mroorder", "prop_mftorder").contains(typename)) {
                        boolean isprocedure = transactiontype.getBoolean("isprocedure");
                        if (entry.get("manuversion") != null) {
                            DynamicObject version = (DynamicObject) entry.get("manuversion");
                            version = this.getManuVersion(version.getPkValue());
                            // When the version names a route, processroute is non-null from here
                            // on, enabled or not. The must-input fallback below therefore runs
                            // only for versions without a route.
                            processroute = version.getDynamicObject("processroute");
                            if (processroute != null) {
                                processroute = MsProcessRouteQueryHelper.getDataCacheByID(processroute.getPkValue());
                                String processrouteEnable = processroute.getString("enable");
                                // An enabled route is set only when stockmaterials is not D and
                                // the type has isprocedure. A disabled route clears the row's
                                // route.
                                if (StringUtils.equals("1", processrouteEnable)) {
                                    if (!"D".equalsIgnoreCase(stockmaterials) && isprocedure) {
                                        entry.set("processroute", processroute);
                                    }
                                } else {
                                    entry.set("processroute", null);
                                }
                            }

                            DynamicObject bomDyn = version.getDynamicObject("bom");
                            if (null != bomDyn) {
                                // 校验版本的bom类型是否在事务类型的bom类型字段内
                                DynamicObjectCollection transBomTypes = transactiontype.getDynamicObjectCollection("bomtypes");
                                DynamicObject bomType = bomDyn.getDynamicObject("type");
                                List<Long> transBomTypePkValues = new ArrayList<>();
                                if (CollectionUtils.isNotEmpty(transBomTypes)) {
                                    transBomTypePkValues = MulBaseDataUtils.getPkValuesByMulData(transBomTypes);
                                }
                                if (!transBomTypePkValues.contains(bomType.getPkValue())) {
                                    ErrorCode ec = new ErrorCode("bomverision", String.format(ResManager.loadKDString("导入失败，生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。", "OrderFillDataHelper_1", "bd-mpdm-business", new Object[0])));
                                    throw new KDBizException(ec, new Object[0]);
                                }

                                // The BOM is reloaded from cache to read its enable flag. An
                                // enabled BOM is set on the row; a disabled one clears the row's
                                // BOM and may fail the BOM-required check.
                                bomDyn = MsBomQueryHelper.getDataCacheByID(bomDyn.getPkValue());
                                if (null != bomDyn) {
                                    String versionBomEnable = bomDyn.getString("enable");
                                    if (StringUtils.equals("1", versionBomEnable)) {
                                        entry.set("bomid", bomDyn);
                                    } else {
                                        entry.set("bomid", null);
                                        String productType = entry.getString("producttype");
                                        // The BOM is required only when validBom is on,
                                        // stockmaterials is A, the row is a main product and
                                        // noextendbom is off.
                                        if (validBom && "A".equals(stockmaterials) && "C".equals(productType) && !entry.getBoolean("noextendbom")) {
                                            ErrorCode ec = new ErrorCode("bomid", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）的BOM不允许为空。", "OrderFillDataHelper_8", "bd-mpdm-business", new Object[0]), entry.getInt("seq"), material.getString("number")));
                                            throw new KDBizException(ec, new Object[0]);
                                        }
                                    }
                                }
                            }
                        }
                        // Fallback for rows still without a route when routes exist at all. A
                        // plugin decides whether a route is required for this transaction type;
                        // without a plugin result it is not, and nothing is filled.
                        if (processroute == null && isExistRoute) {
                            boolean isMustImput = false;
                            DynamicObject newtransactiontype = transactiontype;
                            PluginProxy<IProcessrouteMustInputParamExt> newExtPlugin = ProcessrouteMustInputParamHelper.genExtPluginxy();
                            if (newExtPlugin != null) {
                                // Only the first plugin result is used.
                                List<Boolean> callReplaceIfPresent = newExtPlugin.callReplaceIfPresent((ext) -> ext.isProcessrouteMustInput(newtransactiontype));
                                if (callReplaceIfPresent != null && callReplaceIfPresent.size() > 0) {
                                    isMustImput = callReplaceIfPresent.get(0);
                                }
                            }

                            if (isMustImput) {
                                // Chooses a route from the org's route map for this manufacturing
                                // info. D still blocks setting it.
                                processroute = this.getProcessRoute(routeMap, mftmaterial);
                                if (!"D".equalsIgnoreCase(stockmaterials) && null != processroute) {
                                    entry.set("processroute", processroute);
                                }
                            }
                        }
                    }

                    // The BOM lookup runs only when the row still has no BOM, for types other than
                    // pom_mroorder and prop_mftorder, and not for an inner-process type whose
                    // innerpstype is B.
                    if (entry.get("bomid") == null && !Arrays.asList("pom_mroorder", "prop_mftorder").contains(typename) && (!transactiontype.getBoolean("isinnerprocess") || !"B".equals(transactiontype.getString("innerpstype")))) {
                        DynamicObject entryManuversion = entry.getDynamicObject("manuversion");
                        DynamicObject configCode = entry.getDynamicObject("configuredcode");
                        long orgPkValue=0L;
                        if (null !=org){
                        	orgPkValue = org.getLong("id");
                        }
                        long configCodeid = 0L;
                        if (null != configCode) {
                        	configCodeid = configCode.getLong("id");
                        }
                        DynamicObject entryAuxproperty = entry.getDynamicObject("auxproperty");
                        DynamicObject bom = null;
                        // Only stockmaterials A searches for a BOM, dated by expendbomtime. Other
                        // codes leave bom null, so the row's BOM is cleared.
                        if ("A".equals(stockmaterials)) {
                            bom = this.getBomDynamicObject(material, orgPkValue, entryManuversion, transactiontype, expendbomtime, mBomCacheMap, entryAuxproperty,configCodeid, entry);
                        }
                        if (null != bom) {
                            bom.getString("enable");
                            entry.set("bomid", bom);

                            if (ispomorder) {
                                bom.getDynamicObject("ecn");
                            }
                        } else {
                            entry.set("bomid", null);
                            String productType = entry.getString("producttype");
                            if (validBom && "A".equals(stockmaterials) && "C".equals(productType) && !entry.getBoolean("noextendbom")) {
                                ErrorCode ec = new ErrorCode("bomid", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）的BOM不允许为空。", "OrderFillDataHelper_8", "bd-mpdm-business", new Object[0]), entry.getInt("seq"), material.getString("number")));
                                throw new KDBizException(ec, new Object[0]);
                            }
                        }
                    }

                    // For orders not yet in the database with quantity control off, the control
                    // flag and the receive limits are copied from the manufacturing info before
                    // inward limits are computed. Existing orders keep their own limits.
                    if (!exists) {
                        boolean iscontrol = (Boolean) entry.get("iscontrolqty");
                        if (!iscontrol) {
                            Object highlimit = mftmaterial.get("rcvinhighlimit");
                            Object lowlimit = mftmaterial.get("rcvinlowlimit");
                            entry.set("iscontrolqty", mftmaterial.get("isstoragelimit"));
                            entry.set("rcvinhighlimit", highlimit);
                            entry.set("rcvinlowlimit", lowlimit);
                        }

                        // 设置入库上下限、良率和损耗数量
                        this.propChangeQty(data, entry);
                    } else {
                        this.propChangeQty(data, entry);
                    }
                    //计划数量默认设置
                    BigDecimal planqty = entry.getBigDecimal("planqty");
                    BigDecimal planbaseqty = entry.getBigDecimal("planbaseqty");
                    // A missing or non-positive planned quantity takes qty; planbaseqty likewise
                    // takes baseqty.
                    if (null == planqty || planqty.compareTo(BigDecimal.ZERO) <= 0) {
                        entry.set("planqty", entry.getBigDecimal("qty"));
                    }
                    if (null == planbaseqty || planbaseqty.compareTo(BigDecimal.ZERO) <= 0) {
                        entry.set("planbaseqty", entry.getBigDecimal("baseqty"));
                    }
                    // prop_mftorder main-product rows need a programme when stockmaterials is D,
                    // and a BOM when it is A and validBom is on.
                    if ("prop_mftorder".equals(typename)) {
                        if ("C".equals(entry.get("producttype"))) {
                            if ("D".equals(stockmaterials) && null == entry.get("programme")) {
                                ErrorCode ec = new ErrorCode("programme", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品“%2$s”配方不允许为空。", "OrderFillDataHelper_12", "bd-mpdm-business", new Object[0]), entry.getInt("seq"), material.getString("number")));
                                throw new KDBizException(ec, new Object[0]);
                            }

                            if (validBom && "A".equals(stockmaterials) && null == entry.get("bomid")) {
                                ErrorCode ec = new ErrorCode("bomid", String.format(ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）的BOM不允许为空。", "OrderFillDataHelper_8", "bd-mpdm-business", new Object[0]), entry.getInt("seq"), material.getString("number")));
                                throw new KDBizException(ec, new Object[0]);
                            }
                        }
                    }
                }
            }
            // Runs only after every row has its materielmasterid and inwardept set, since setInv
            // reads both.
            setInv(dataEntities);
            // Only the exact string true turns on child-row generation.
            if(argsMap != null && "true".equals(argsMap.get("genEntryByBom"))){
                for (DynamicObject dataEntity:dataEntities){
                    // Only orders not loaded from the database get fresh ids, and only on
                    // main-product rows, before child rows are built from their BOMs.
                    if(!dataEntity.getDataEntityState().getFromDatabase()){
                        DynamicObjectCollection treeEntry=dataEntity.getDynamicObjectCollection("treeentryentity");
                        for(DynamicObject rowEntry:treeEntry){
                        	if("C".equalsIgnoreCase(rowEntry.getString("producttype"))){
                        		long entryId = DB.genGlobalLongId();
                        		rowEntry.set("id",entryId);
                        	}
                        }
                    }
                }
                //根据BOM生成子件行
                OrderAutoSetDefaultValueService.autoGenEntryByBom(dataEntities,entityName);
            }
            // Runs on every call, after any generated rows exist.
            OrderAutoSetDefaultValueService.setEntIsReqApply(dataEntities);
        }

    }

    // 获取生产版本信息并缓存
    private DynamicObject getManuVersion(Object versionId) {
        // Loads by id from the cache with only the route and BOM fields the callers read.
        QFilter [] idQFilters = new QFilter [] { new QFilter("id","=",versionId)};
        String selectProperties = "id,processroute,processroute.enable,bom,bom.enable,bom.type";
        return BusinessDataServiceHelper.loadSingleFromCache( "pdm_manuversion",selectProperties, idQFilters);
    }

    /**
     * Works in two passes. The first groups base material ids by inward org for one batch query;
     * the second writes each row's materielinv from the result. A row lacking either value keeps
     * its existing materielinv. batchno is cleared unless that inventory info has enablelot, so
     * rows without inventory info lose their batch number. A null entry collection returns at once
     * and leaves the remaining orders untouched.
     */
    public static void setInv(DynamicObject[] dataEntities){
        Map<Long, List<Long>> orgMaterialMap = new HashMap(16);
        for (DynamicObject obj:dataEntities){
            DynamicObjectCollection orderEntrys=obj.getDynamicObjectCollection("treeentryentity");
            if(orderEntrys == null){
                return;
            }
            for(DynamicObject orderEntry:orderEntrys){
                DynamicObject  masterid = orderEntry.getDynamicObject("materielmasterid");
                DynamicObject  inwardOrg = orderEntry.getDynamicObject("inwardept");
                if(masterid != null && inwardOrg != null){
                    Long orgId = (Long) inwardOrg.getPkValue();
                    List<Long> list = orgMaterialMap.get(orgId);
                    // A list is created per org on first use and stored back. Duplicate material
                    // ids are kept.
                    if(list == null){
                        list = new ArrayList<>(16);
                    }
                    list.add((Long)masterid.getPkValue());
                    orgMaterialMap.put(orgId,list);
                }
            }
        }
        // 批量查缓存
        Map<Long, Map<Long, DynamicObject>> res = MaterialInvInfoHelper.batchGetMaterialInvInfo(orgMaterialMap);
        for (DynamicObject obj:dataEntities){
            DynamicObjectCollection orderEntrys=obj.getDynamicObjectCollection("treeentryentity");
            if(orderEntrys == null){
                return;
            }
            for(DynamicObject orderEntry:orderEntrys){
                DynamicObject  masterid = orderEntry.getDynamicObject("materielmasterid");
                DynamicObject  inwardOrg = orderEntry.getDynamicObject("inwardept");
                if(masterid!= null && inwardOrg != null) {
                    Long orgId = (Long) inwardOrg.getPkValue();
                    Long masterId = (Long) masterid.getPkValue();
                    orderEntry.set("materielinv", MaterialInvInfoHelper.getMaterialByRes(res, orgId, masterId));
                }
                boolean enablelot = false;
                DynamicObject materielinv = orderEntry.getDynamicObject("materielinv");
                if (null != materielinv) {
                    enablelot = materielinv.getBoolean("enablelot");
                }
                if (!enablelot) {
                    orderEntry.set("batchno", null);
                }
            }
        }
    }

    /**
     * Collects candidate inward orgs through getAllToOrg with fixed codes. For an accounting org
     * the search starts from the org itself. Otherwise it starts from the first org returned by
     * getFromOrgs, or, when there is none, from the org's company, with id 0 when no company map
     * comes back. Returns an empty list when nothing is found.
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        boolean isAccountOrg = checkOrgIsAccount(mftOrg);
        if (!isAccountOrg) {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : 0L;
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        } else {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }

        return filterList;
    }
    private boolean checkOrgIsAccount(Long orgid) {
        // Reads only the fisaccounting flag of the org from cache.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org", "fisaccounting");
        return dyOrg.getBoolean("fisaccounting");
    }
    /**
     * The order matters: high and low limits first, then yield and scrap. A missing baseunit
     * throws in calHighQty before anything is written.
     */
    private void propChangeQty(DynamicObject data, DynamicObject entry) {
        this.calHighQty(data, entry);
        this.calLowQty(data, entry);
        this.setOhterEntryYieldrate(data, entry, false);
    }

    /**
     * Only acts when isSetDefault is false, which every call here passes. A positive yield gives
     * estscrapqty = qty × (1 − yield); for example, qty 200 and yield 0.95 gives 10.00. Otherwise
     * yield comes from the row's BOM when it has one. Without a BOM it comes from the material
     * plan info, or is 1 with scrap 0 when there is none. A zero qty always gives scrap 0.
     */
    private void setOhterEntryYieldrate(DynamicObject data, DynamicObject entry, boolean isSetDefault) {
        if (!isSetDefault) {
            DynamicObject bom = (DynamicObject)entry.get("bomid");
            BigDecimal qty = (BigDecimal)entry.get("qty");
            BigDecimal yield = (BigDecimal)entry.get("yieldrate");
            if (BigDecimal.ZERO.compareTo(yield) < 0) {
                BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(BigDecimal.ONE.subtract(yield));
                entry.set("estscrapqty", estscrapqty);
            } else if (bom == null) {
                DynamicObject planinfo = this.getMaterialPlanInfo(data, entry);
                if (planinfo != null) {
                    BigDecimal yieldrate = (BigDecimal)planinfo.get("yield");
                    entry.set("yieldrate", yieldrate);
                    BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(BigDecimal.ONE.subtract(new BigDecimal(yieldrate.toString())));
                    entry.set("estscrapqty", estscrapqty);
                } else {
                    entry.set("yieldrate", 1);
                    entry.set("estscrapqty", 0);
                }
            } else {
                BigDecimal yieldrate = (BigDecimal)bom.get("yieldrate");
                entry.set("yieldrate", bom.get("yieldrate"));
                BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(BigDecimal.ONE.subtract(yieldrate));
                entry.set("estscrapqty", estscrapqty);
            }
        }

    }

    /**
     * Plan info for the row's base material in the order's org. Returns null when the row has no
     * material or no plan info is found.
     */
    private DynamicObject getMaterialPlanInfo(DynamicObject data, DynamicObject entry) {
        DynamicObject mftMaterial = (DynamicObject)entry.get("material");
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
            DynamicObject mftorg = (DynamicObject)data.get("org");
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, mftorg);
            if (planInfo != null) {
                return planInfo;
            }
        }

        return null;
    }

    /**
     * inwarmax = baseqty × (1 + highlimit/100). The ratio is rounded to 4 places and the result to
     * the unit's precision, both half-up. For example, 100 with a limit of 5 at precision 2 gives
     * 105.00. A missing baseunit throws.
     */
    private boolean calHighQty(DynamicObject data, DynamicObject entry) {
        BigDecimal demandQty = (BigDecimal)entry.get("baseqty");
        BigDecimal highlimit = (BigDecimal)entry.get("rcvinhighlimit");
        DynamicObject unit = (DynamicObject)entry.get("baseunit");
        if (unit == null) {
            ErrorCode ec = new ErrorCode("qty", String.format(ResManager.loadKDString("请先录入第%s行分录基本单位", "OrderFillDataHelper_9", "bd-mpdm-business", new Object[0]), entry.getInt("seq")));
            throw new KDBizException(ec, new Object[0]);
        } else {
            int precision = unit.getInt("precision");
            BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP)));
            extraratioqty = extraratioqty.setScale(precision, RoundingMode.HALF_UP);
            entry.set("inwarmax", extraratioqty);
            return true;
        }
    }

    /**
     * Counterpart of calHighQty: inwarmin = baseqty × (1 − lowlimit/100). For example, 100 with a
     * limit of 3 at precision 2 gives 97.00. A missing baseunit returns false without writing
     * anything.
     */
    private boolean calLowQty(DynamicObject data, DynamicObject entry) {
        BigDecimal demandQty = (BigDecimal)entry.get("baseqty");
        BigDecimal lowlimit = (BigDecimal)entry.get("rcvinlowlimit");
        DynamicObject unit = (DynamicObject)entry.get("baseunit");
        if (unit == null) {
            return false;
        } else {
            int precision = unit.getInt("precision");
            BigDecimal inwarmin = demandQty.multiply(BigDecimal.ONE.subtract(lowlimit.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP)));
            inwarmin = inwarmin.setScale(precision, RoundingMode.HALF_UP);
            entry.set("inwarmin", inwarmin);
            return true;
        }
    }

    /**
     * Returns null when there is no map or no routes for this manufacturing info id. Otherwise
     * OrderCommonService picks one route from a copy of the map.
     */
    private DynamicObject getProcessRoute(Map<Long, Map<Long, DynamicObject>> routeMaps, DynamicObject mftmaterial) {
        DynamicObject processRoute = null;
        if (routeMaps != null){
            Map<Long, DynamicObject> processrouteMap = routeMaps.get(mftmaterial.getLong("id"));
            if(processrouteMap != null){
                Map<Object, DynamicObject> tprocessrouteMap= new HashMap<Object, DynamicObject>(processrouteMap.size());
                tprocessrouteMap.putAll(processrouteMap);
                OrderCommonService orderCommonService = new OrderCommonService();
                processRoute =  orderCommonService.filterByorderBy(tprocessrouteMap);
            }
        }
        return processRoute;
    }

    /**
     * Cached per call under TRANSACTIONTYPE_ plus the id. A null lookup result is cached as well,
     * and a null input returns null.
     */
    private DynamicObject getTransactionType(DynamicObject oldTransactionType, Map<String, Object> loopCacheMap) {
        if (oldTransactionType == null) {
            return null;

        } else {
            String mapKeys = "TRANSACTIONTYPE_" + oldTransactionType.getPkValue();
            if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
                return (DynamicObject) loopCacheMap.get(mapKeys);
            } else {
                DynamicObject transactiontype = TransactionTypeQueryHelper.getDataCacheByID(oldTransactionType.getPkValue());
                if (null != loopCacheMap) {
                    loopCacheMap.put(mapKeys, transactiontype);
                }
                return transactiontype;
            }
        }
    }

    /**
     * Empty input gives an immutable empty set. Otherwise the input set is cleared and a new set
     * of the ids found in the database is returned, so callers must use the return value.
     */
    private Set<Object> getExistsIDSet(Set<Object> idSet,String eneityName) {
        if (CollectionUtils.isEmpty(idSet)) {
            return Collections.emptySet();
        } else {
            Set<Object> ids = new HashSet();
            QFilter[] idQFilters = new QFilter[] { new QFilter("id", "in", idSet)};
            try (DataSet ds = QueryServiceHelper.queryDataSet("MMC_POMOrder_OrderFillDataHelper_AutoFillData", eneityName, "id", idQFilters,null)) {
                while (ds.hasNext()) {
                    Row idRow = ds.next();
                    ids.add(idRow.getLong("id"));
                }
            }

            idSet.clear();
            return ids;
        }
    }

    /**
     * Batch lookup of manufacturing info by id through the query helper's cache, keyed by id.
     */
    private Map<Object, DynamicObject> getMftInfoCacheMap(Set<Object> idSet) {
        return MaterialMftQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * Batch lookup of base material by id through the query helper's cache, keyed by id.
     */
    private Map<Object, DynamicObject> getMaterialInfoCacheMap(Set<Object> idSet) {
        return MaterialQueryHelper.getDataCacheBySet(idSet);
    }

    /**
     * Prefers the org itself when it is one of the plan-scope inward orgs, otherwise the first
     * one. For example, deptId 100 with [200, 100] gives 100, and with [200, 300] gives 200. An
     * empty list gives null. Results, null included, are cached per call under ORGIN_ plus the id.
     */
    private DynamicObject getInOrgID(Long deptId, Map<String, Object> loopCacheMap) {
        String mapKeys = "ORGIN_" + deptId;
        if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
            return (DynamicObject) loopCacheMap.get(mapKeys);
        } else {
            List<Long> inwareOrgFilter = PlanScopeHelper.getInwareOrgFilter(deptId);
            Long inOrgID = 0L;
            if (!inwareOrgFilter.isEmpty()) {
                if (inwareOrgFilter.contains(deptId)) {
                    inOrgID = deptId;
                } else {
                    inOrgID = inwareOrgFilter.get(0);
                }
            }
            DynamicObject inOrgDy = null;
            if (inOrgID != null && !inOrgID.equals(0L)) {
                inOrgDy = OrgQueryHelper.getDataCacheByID(inOrgID);
            }
            if (null != loopCacheMap) {
                loopCacheMap.put(mapKeys, inOrgDy);
            }
            return inOrgDy;
        }
    }

    /**
     * The cache key joins material, org, transaction type and version id (0 if none) with
     * underscores, then appends the expendbomtime day as yyyy-MM-dd with no separator. For
     * example, ids 11, 22, 33 and no version give 11_22_33_0 followed by the day. The search is
     * limited to the transaction type's bomtypes, with no limit when it has none.
     */
    private DynamicObject getBomDynamicObject(DynamicObject material, Long orgID, DynamicObject entryManuversion,
                                              DynamicObject transactionType, Date expendbomtime, Map<String, DynamicObject> mBomCacheMap, DynamicObject auxproperty, Long configCode, DynamicObject entryRow) {
        String keys = material.getPkValue() + "_" + orgID + "_" + transactionType.getPkValue() + "_" +  (entryManuversion == null ? 0L : entryManuversion.getPkValue());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        keys += dateFormat.format(expendbomtime);// 按展开BOM日期区分缓存key
        if (mBomCacheMap != null && mBomCacheMap.containsKey(keys)) {
            return mBomCacheMap.get(keys);
        } else {
            String orderByStr = "";
            DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
            List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(bomtypes);
            Set<Long> bomTypeIDSet = null;
            if (CollectionUtils.isNotEmpty(pkValues)) {
                bomTypeIDSet = new HashSet(pkValues);
            }
            DynamicObject requireType = null;
            // requiretype, wbs and customer are optional on the row type, so each is read only
            // when defined. A missing customer is passed as id 0.
            if (entryRow.containsProperty("requiretype")) {
                requireType = entryRow.getDynamicObject("requiretype");
            }
            DynamicObject wbs = null;
            if (entryRow.containsProperty("wbs")) {
                wbs = entryRow.getDynamicObject("wbs");
            }
            DynamicObject customer = null;
            if (entryRow.containsProperty("customer")) {
                customer = entryRow.getDynamicObject("customer");
            }
            Long customerid = customer == null ? 0L : customer.getLong("id");
            DynamicObject bom = MsBomQueryHelper.getBomFromCache(material, orgID, entryManuversion, bomTypeIDSet, auxproperty, configCode, requireType, wbs, null, null, expendbomtime, null, orderByStr,customerid);
            if (mBomCacheMap == null) {
                mBomCacheMap = new HashMap(16);
            }
            mBomCacheMap.put(keys, bom);
            return mBomCacheMap.get(keys);
        }
    }

    /**
     * Empties the given map in place; a null map is ignored.
     */
    private void clearMap(Map map) {
        if (map != null) {
            map.clear();
            map =null;
        }

    }

    // 获取生产组织对应的已启用和已审核的车间设置对应的车间组织id
    private Set<Long> queryProducedeptBoolean(DynamicObject org, Map<Long, QFilter> orgIdAndQfilterCacheMap) {
        // A null org is queried with id 0.
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        List<QFilter> qfs = new ArrayList<>(16);
        // Only workshop setups with status C and enable 1 count, further limited by the org's base
        // data filter. That filter is built once per org and reused through the given map.
        qfs.add(new QFilter("status", "=", "C"));
        qfs.add(new QFilter("enable", "=", "1"));
        QFilter qFilter = null;
        if (orgIdAndQfilterCacheMap.containsKey(orgId)) {
            qFilter = orgIdAndQfilterCacheMap.get(orgId);
        } else {
            qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            orgIdAndQfilterCacheMap.put(orgId, qFilter);
        }
        if (qFilter != null) {
            qfs.add(qFilter);
        }
        Set<Long> idSet = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryProducedeptBoolean","mpdm_workshopsetup","workshoporg", qfs.toArray(new QFilter[0]), null)) {
            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    idSet.add(row.getLong("workshoporg"));
                }
            } else {
                // When no setup matches, the result falls back to the orgs reached from this org
                // through getAllToOrg with fixed codes.
                idSet = Sets.newHashSet(OrgUnitServiceHelper.getAllToOrg("15", "01", orgId));
            }
        }
        return idSet;
    }

    /**
     * Copies the primary key of each named reference property into paramMap under the same name.
     * Names the row type does not define, and empty values, add nothing.
     */
    private void setPropValue(DynamicObject entry, Map<String, Object> paramMap, String... propNames){
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        for(String propName : propNames){
            boolean anyMatch = properties.stream().anyMatch(x -> propName.equals(x.getName()));
            if (anyMatch) {
                DynamicObject propDyn = entry.getDynamicObject(propName);
                if (propDyn != null) {
                    paramMap.put(propName, propDyn.getPkValue());
                }
            }
        }
    }

}
