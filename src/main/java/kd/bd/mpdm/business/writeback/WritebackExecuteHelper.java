/*
 * Copies values from a source bill onto target bills, following a rule record in
 * mpdm_writebackrule that is found by source entity name, rule number and operation.
 * writeBackTarget loads the rule, turns its match rows into equality filters on the target bill,
 * fully loads each target found and dispatches on writebacktype to one of four head/entry
 * pairings; autoWriteBack then saves what it returns. Single fields are written by writebackField,
 * which either copies a value or evaluates a formula. Entry-to-entry rows are paired by a combined
 * key string built from the mappings flagged as match keys. With fullsync set, target rows are
 * also added and removed, either by the rule's own logic or by a caller callback, limited to
 * target rows that pass the optional range filter.
 */
package kd.bd.mpdm.business.writeback;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;

import org.apache.commons.lang3.StringUtils;

/**
 * 反写执行辅助类
 * <p>
 * 提供基于反写规则的自动反写能力，根据目标单据和反写规则配置，
 * 将业务操作结果自动反写至目标单据。
 * <p>
 * 支持主子关系（头头/头体/体头/体体）、公式转换、
 * 全量同步（含增删改）及高级筛选条件。
 * <p>
 * 该类为全静态工具类，禁止实例化。
 */
public final class WritebackExecuteHelper {

    /**
     * Used only for warnings: an unrecognised writeback type and a failed type conversion that
     * falls back to a string.
     */
    private static final Log logger = LogFactory.getLog(WritebackExecuteHelper.class);

    /**
     * Private so the class can't be instantiated; every member is static.
     */
    private WritebackExecuteHelper() {
    }

    /**
     * 自动反写操作
     * <p>
     * 根据源单据动态对象、反写规则编号和操作类型，自动查找并执行对应的反写规则，
     * 将反写结果持久化到目标单据中。
     *
     * @param srcDynamicObject 源单据动态对象
     * @param wbRuleNumber     反写规则编号
     * @param operate          操作类型
     */
    public static void autoWriteBack(DynamicObject srcDynamicObject, String wbRuleNumber, String operate) {
        // A null callback makes an entry-to-entry full sync use the rule-driven add/update/delete
        // logic in executeFullSync.
        autoWriteBack(srcDynamicObject, wbRuleNumber, operate, null);
    }

    /**
     * 自动反写操作（带全量同步操作类型判断回调）
     *
     * @param srcDynamicObject 源单据动态对象
     * @param wbRuleNumber     反写规则编号
     * @param operate          操作类型
     * @param syncActionFunc   全量同步操作类型判断回调，参数为（原单分录，目标单分录），返回同步操作类型；
     *                         由下游业务方传入，用于替代传统全量同步规则的逻辑；null表示不使用回调
     */
    public static void autoWriteBack(DynamicObject srcDynamicObject, String wbRuleNumber, String operate,
                                     BiFunction<DynamicObject, DynamicObject, FullSyncAction> syncActionFunc) {
        // All loading and in-memory changes happen in writeBackTarget; this overload only adds the
        // save step.
        DynamicObject[] destObjects = writeBackTarget(srcDynamicObject, wbRuleNumber, operate, syncActionFunc);
        // When no target bill matched the rule's filters, nothing is saved.
        if (destObjects.length > 0) {
            SaveServiceHelper.save(destObjects);
        }
    }

    /**
     * 自动反写操作（返回目标单据对象数组，不执行保存）
     *
     * @param srcDynamicObject 源单据动态对象
     * @param wbRuleNumber     反写规则编号
     * @param operate          操作类型
     * @return 反写完成后的目标单据对象数组
     */
    public static DynamicObject[] writeBackTarget(DynamicObject srcDynamicObject, String wbRuleNumber, String operate) {
        // Passes a null callback, so full sync is decided by the rule alone.
        return writeBackTarget(srcDynamicObject, wbRuleNumber, operate, null);
    }

    /**
     * 自动反写操作（返回目标单据对象数组，不执行保存，带全量同步操作类型判断回调）
     *
     * @param srcDynamicObject 源单据动态对象
     * @param wbRuleNumber     反写规则编号
     * @param operate          操作类型
     * @param syncActionFunc   全量同步操作类型判断回调，参数为（原单分录，目标单分录），返回同步操作类型；
     *                         由下游业务方传入，用于替代传统全量同步规则的逻辑；null表示不使用回调
     * @return 反写完成后的目标单据对象数组
     */
    public static DynamicObject[] writeBackTarget(DynamicObject srcDynamicObject, String wbRuleNumber, String operate,
                                                  BiFunction<DynamicObject, DynamicObject, FullSyncAction> syncActionFunc) {
        // The source entity's name must equal the rule's srcbill value; together with the rule
        // number and operation event it identifies exactly one rule.
        String srcBillNumber = srcDynamicObject.getDataEntityType().getName();
        // 查询反写配置
        QFilter[] filters = {
                new QFilter("srcbill", "=", srcBillNumber),
                new QFilter("number", "=", wbRuleNumber),
                new QFilter("opevent", "=", operate)
        };
        // The field list names every rule property read later (match rows, mapping rows, entry
        // keys, full-sync flag and range condition); a property read later but left out of this
        // list would not be loaded.
        DynamicObject ruleConfig = BusinessDataServiceHelper.loadSingle("mpdm_writebackrule",
                "srcbill,destbill,writebacktype,srcentry,destentry,fullsync,fullsyncrangeformul,fullsyncrangeformul_tag,matchentry,matchentry.srcfield,matchentry.destfield,mappingentry,mappingentry.destflag,mappingentry.destname,mappingentry.cvttype,mappingentry.srcflag,mappingentry.srcname,mappingentry.calculateexc_tag,mappingentry.calculateexc,mappingentry.ismatchkey,mappingentry.carryonadd,mappingentry.isrewrite",
                filters);
        // No rule for this entity, number and operation is a configuration error, so the call
        // stops before any target is touched.
        if (ruleConfig == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“%1$s”实体的操作“%2$s”对应的反写配置“%3$s”未找到，请联系管理员。",
                                    "WritebackExecuteHelper_4", "bd-mpdm-business", new Object[0]), srcBillNumber,
                            operate, wbRuleNumber));
        }

        // 获取匹配字段配置，构建目标侧查询条件
        DynamicObjectCollection matchEntries = ruleConfig.getDynamicObjectCollection("matchentry");
        // destbill is a reference to the target entity; its number serves both as the metadata key
        // and as the entity name for loading.
        DynamicObject destBillDy = ruleConfig.getDynamicObject("destbill");
        String destBillNumber = destBillDy.getString("number");
        // 获取目标单据实体类型元数据，用于类型转换
        MainEntityType destMainType = MetadataServiceHelper.getDataEntityType(destBillNumber);

        // One equality filter per match row; the loader receives them all, so a target must
        // satisfy every one to be selected.
        QFilter[] destFilters = new QFilter[matchEntries.size()];
        for (int i = 0; i < matchEntries.size(); i++) {
            DynamicObject matchRow = matchEntries.get(i);
            String srcField = matchRow.getString("srcfield");
            String destField = matchRow.getString("destfield");

            // The source value may come from a head field, an entry-prefixed path or the first row
            // of a nested entry, as resolved by getFieldValue.
            Object srcValue = getFieldValue(srcDynamicObject, srcField);
            // The value is coerced to the target property's Java type so the filter compares like
            // with like, e.g. a referenced object with primary key 100 against a Long field
            // becomes the string "100" and then 100L.
            srcValue = convertToTargetType(srcValue, destField, destMainType);

            destFilters[i] = new QFilter(destField, "=", srcValue);
        }
        // Only ids are fetched here; the full objects are loaded separately below.
        DynamicObject[] destObjects = BusinessDataServiceHelper.load(destBillNumber, "id", destFilters);
        // 全量加载目标单据（包括分录数据）
        for (int idx = 0; idx < destObjects.length; idx++) {
            // Reloads each target by primary key so its entry collections are present, since the
            // writeback methods read and modify them; this is one query per matched target.
            destObjects[idx] = BusinessDataServiceHelper.loadSingle(destObjects[idx].getPkValue(), destBillNumber);
        }

        // writebacktype picks which pairing of head and entry rows is written; the same rule
        // applies to every target found.
        String writebackType = ruleConfig.getString("writebacktype");
        DynamicObjectCollection mappingEntries = ruleConfig.getDynamicObjectCollection("mappingentry");

        // 根据反写模式遍历执行反写
        for (DynamicObject destDO : destObjects) {
            // Each target is changed in memory only; nothing here persists, which is left to the
            // caller or to autoWriteBack.
            switch (writebackType) {
                case "head_wb_head":
                    executeHeadToHead(srcDynamicObject, destDO, mappingEntries);
                    break;
                case "head_wb_entry":
                    executeHeadToEntry(srcDynamicObject, destDO, mappingEntries, ruleConfig);
                    break;
                case "entry_wb_head":
                    executeEntryToHead(srcDynamicObject, destDO, mappingEntries, ruleConfig);
                    break;
                case "entry_wb_entry":
                    executeEntryToEntry(srcDynamicObject, destDO, mappingEntries, ruleConfig, wbRuleNumber, syncActionFunc);
                    break;
                default:
                    // An unknown type leaves the target unchanged, but it is still included in the
                    // returned array.
                    logger.warn("unknow writebackType：{}", writebackType);
                    break;
            }
        }
        // Returns every target found by the match filters, whether or not any field was actually
        // written.
        return destObjects;
    }

    // ==================== 主子关系执行方法 ====================

    /**
     * 执行头头反写（源单表头 → 目标单表头）
     */
    private static void executeHeadToHead(DynamicObject srcDO, DynamicObject destDO,
                                          DynamicObjectCollection mappingEntries) {
        // Targets were already narrowed by the match filters, so every mapping marked isrewrite is
        // written without further key comparison.
        for (DynamicObject mapping : mappingEntries) {
            if (!mapping.getBoolean("isrewrite")) {
                continue;
            }
            writebackField(srcDO, destDO, mapping);
        }
    }

    /**
     * 执行头体反写（源单表头 → 目标单分录）
     */
    private static void executeHeadToEntry(DynamicObject srcDO, DynamicObject destDO,
                                           DynamicObjectCollection mappingEntries, DynamicObject ruleConfig) {
        // destentry names the target entry collection whose rows may receive the source head's
        // values.
        String destEntryKey = ruleConfig.getString("destentry");
        // Only mappings flagged ismatchkey take part in deciding which target rows match.
        List<DynamicObject> matchKeyMappings = getMatchKeyMappings(mappingEntries);
        DynamicObjectCollection destEntries = destDO.getDynamicObjectCollection(destEntryKey);

        for (DynamicObject destEntry : destEntries) {
            // Every target row whose match keys equal the source head's is written, not just the
            // first; with no match-key mappings every row matches.
            if (isMatchedHeadToEntry(srcDO, destEntry, matchKeyMappings)) {
                for (DynamicObject mapping : mappingEntries) {
                    if (!mapping.getBoolean("isrewrite")) {
                        continue;
                    }
                    writebackField(srcDO, destEntry, mapping);
                }
            }
        }
    }

    /**
     * 执行体头反写（源单分录 → 目标单表头）
     */
    private static void executeEntryToHead(DynamicObject srcDO, DynamicObject destDO,
                                           DynamicObjectCollection mappingEntries, DynamicObject ruleConfig) {
        // srcentry names the source entry collection that is searched for a row matching the
        // target head.
        String srcEntryKey = ruleConfig.getString("srcentry");
        List<DynamicObject> matchKeyMappings = getMatchKeyMappings(mappingEntries);
        DynamicObjectCollection srcEntries = srcDO.getDynamicObjectCollection(srcEntryKey);

        // 找到第一个匹配行
        DynamicObject matchedSrcEntry = null;
        // Stops at the first source row whose match keys equal the target head's; later matching
        // rows are ignored.
        for (DynamicObject srcEntry : srcEntries) {
            if (isMatchedEntryToHead(srcEntry, destDO, matchKeyMappings)) {
                matchedSrcEntry = srcEntry;
                break;
            }
        }

        // If no source row matches, the target head is left unchanged.
        if (matchedSrcEntry != null) {
            for (DynamicObject mapping : mappingEntries) {
                if (!mapping.getBoolean("isrewrite")) {
                    continue;
                }
                writebackField(matchedSrcEntry, destDO, mapping);
            }
        }
    }

    /**
     * 执行体体反写（源单分录 → 目标单分录）
     * 匹配规则：按匹配键生成的组合键完全相等进行匹配。
     * 全量同步支持增、删、改。
     */
    private static void executeEntryToEntry(DynamicObject srcDO, DynamicObject destDO,
                                            DynamicObjectCollection mappingEntries, DynamicObject ruleConfig,
                                            String wbRuleNumber,
                                            BiFunction<DynamicObject, DynamicObject, FullSyncAction> syncActionFunc) {
        // Both entry keys come from the rule; the full-sync flag decides whether rows may be added
        // or removed in addition to being updated.
        String srcEntryKey = ruleConfig.getString("srcentry");
        String destEntryKey = ruleConfig.getString("destentry");
        boolean fullSync = ruleConfig.getBoolean("fullsync");
        // The match-key mappings fix the order of segments in each combined key, so source and
        // target keys line up field by field.
        List<DynamicObject> matchKeyMappings = getMatchKeyMappings(mappingEntries);

        // Source and target rows are looked up by the collection names from the rule.
        DynamicObjectCollection srcEntries = srcDO.getDynamicObjectCollection(srcEntryKey);
        DynamicObjectCollection destEntries = destDO.getDynamicObjectCollection(destEntryKey);

        // 建立目标侧组合键Map，检测重复（重复则报错）
        Map<String, DynamicObject> destComboMap = buildComboMap(destEntries, matchKeyMappings, false, wbRuleNumber);
        // 同样检查源侧是否重复
        Map<String, DynamicObject> srcComboMap = buildComboMap(srcEntries, matchKeyMappings, true, wbRuleNumber);

        // Partial sync only updates pairs with equal keys; source rows without a target partner
        // and target rows without a source partner are left alone.
        if (!fullSync) {
            // 部分同步：仅反写已匹配的行，不增不删
            for (Map.Entry<String, DynamicObject> srcEntry : srcComboMap.entrySet()) {
                // Walks the source map in insertion order, which is the source entry order.
                String comboKey = srcEntry.getKey();
                DynamicObject destEntry = destComboMap.get(comboKey);
                if (destEntry != null) {
                    for (DynamicObject mapping : mappingEntries) {
                        if (!mapping.getBoolean("isrewrite")) {
                            continue;
                        }
                        writebackField(srcEntry.getValue(), destEntry, mapping);
                    }
                }
            }
        } else {
            // 全量同步
            if (syncActionFunc != null) {
                // 通过回调判断每条记录的同步操作类型
                executeFullSyncWithAction(destDO, destEntries, mappingEntries, ruleConfig,
                        matchKeyMappings, srcComboMap, destComboMap, wbRuleNumber, syncActionFunc);
            } else {
                // 传统全量同步（兼容旧调用方式）
                executeFullSync(srcDO, destDO, srcEntries, destEntries, mappingEntries, ruleConfig,
                        matchKeyMappings, srcComboMap, destComboMap, wbRuleNumber);
            }
        }
    }

    /**
     * 全量同步执行（含增删改），带筛选条件
     * <p>
     * 同步范围由高级筛选条件决定：只有满足筛选条件的目标分录行参与同步判断。
     * 不满足筛选条件的目标分录行既不反写、也不作为删除目标。
     * <p>
     * 处理逻辑：
     * 1. 根据筛选条件过滤出"同步范围内"的目标分录
     * 2. 源侧有、目标侧（筛选后）也有 → 反写更新
     * 3. 源侧有、目标侧（筛选后）没有 → 新增（恢复原单时不需要校验筛选条件）
     * 4. 目标侧（筛选后）有、源侧没有 → 删除
     * 5. 目标侧不在筛选范围内的行 → 跳过，既不反写也不删除
     */
    private static void executeFullSync(DynamicObject srcDO, DynamicObject destDO,
                                        DynamicObjectCollection srcEntries, DynamicObjectCollection destEntries,
                                        DynamicObjectCollection mappingEntries, DynamicObject ruleConfig,
                                        List<DynamicObject> matchKeyMappings,
                                        Map<String, DynamicObject> srcComboMap,
                                        Map<String, DynamicObject> destComboMap,
                                        String wbRuleNumber) {
        // 构建筛选表达式
        String filterExpression = buildFilterExpression(ruleConfig, destDO);
        // The range condition is evaluated against the target bill's metadata.
        MainEntityType mainEntityType = (MainEntityType) destDO.getDataEntityType();

        // 根据筛选条件过滤出"同步范围内"的目标分录，建立组合键Map
        Map<String, DynamicObject> syncRangeComboMap;
        // With a range condition, only target rows for which the expression is true are in scope.
        // Keys here are unique because buildComboMap already rejected duplicates across all target
        // rows.
        if (StringUtils.isNotBlank(filterExpression)) {
            List<DynamicObject> filteredEntries = destEntries.stream()
                    .filter(entry -> checkHighCondition(mainEntityType, entry, filterExpression))
                    .collect(Collectors.toList());
            // LinkedHashMap keeps the target row order of the filtered rows.
            syncRangeComboMap = new LinkedHashMap<>(8);
            for (DynamicObject entry : filteredEntries) {
                String comboKey = buildComboKey(entry, matchKeyMappings, false);
                syncRangeComboMap.put(comboKey, entry);
            }
        } else {
            // 无筛选条件，使用全量目标分录
            syncRangeComboMap = new LinkedHashMap<>(destComboMap);
        }

        // 记录哪些同步范围内的目标行已匹配
        Set<String> matchedSyncKeys = new HashSet<>(syncRangeComboMap.size());

        // 遍历源侧行：
        // - 源侧有、同步范围内目标侧有 → 反写更新
        // - 源侧有、同步范围内目标侧没有 → 新增（恢复原单，不校验筛选）
        for (Map.Entry<String, DynamicObject> srcMapEntry : srcComboMap.entrySet()) {
            // Source keys are unique, since srcComboMap was built with duplicate detection.
            String comboKey = srcMapEntry.getKey();
            DynamicObject srcEntry = srcMapEntry.getValue();
            DynamicObject matchedDestEntry = syncRangeComboMap.get(comboKey);

            // An in-scope target row with the same key is updated. Otherwise a new row is added,
            // even when a target row outside the range already carries that key.
            if (matchedDestEntry != null) {
                // 情况2：源侧有、同步范围内目标侧有 → 反写更新
                matchedSyncKeys.add(comboKey);
                // Only mappings marked isrewrite are written during an update.
                for (DynamicObject mapping : mappingEntries) {
                    if (!mapping.getBoolean("isrewrite")) {
                        continue;
                    }
                    writebackField(srcEntry, matchedDestEntry, mapping);
                }
            } else {
                // 情况3：源侧有、同步范围内目标侧没有 → 新增分录（恢复原单场景）
                // 新增时不校验筛选条件，直接从原单恢复
                doAddEntry(srcEntry, destEntries, mappingEntries);
            }
        }

        // 遍历同步范围内目标行，删除源侧没有的行
        // 情况4：目标侧（筛选后）有、源侧没有 → 删除
        // 情况5：目标侧不在筛选范围内 → 跳过，不参与删除
        List<String> toRemoveKeys = new ArrayList<>();
        // An in-scope row is marked for removal only when no source row has its key.
        for (String syncKey : syncRangeComboMap.keySet()) {
            // matchedSyncKeys holds source keys that were found in scope, so the srcComboMap check
            // alone already excludes them.
            if (!matchedSyncKeys.contains(syncKey) && !srcComboMap.containsKey(syncKey)) {
                toRemoveKeys.add(syncKey);
            }
        }
        // Removal runs after all adds and updates, so newly added rows are part of the index scan
        // below.
        if (!toRemoveKeys.isEmpty()) {
            // 从EntryCollection中删除（需要按索引从后往前删除，避免索引偏移）
            List<Integer> removeIndexes = new ArrayList<>();
            // Keys are rebuilt over every target row, including rows outside the range. Because
            // target keys are unique, an out-of-range row never shares a key with a row marked for
            // removal.
            for (int i = 0; i < destEntries.size(); i++) {
                DynamicObject entry = destEntries.get(i);
                String key = buildComboKey(entry, matchKeyMappings, false);
                if (toRemoveKeys.contains(key)) {
                    removeIndexes.add(i);
                }
            }
            // Indexes are removed from highest to lowest so each removal leaves the remaining
            // lower indexes valid, e.g. removing 1 and 3 in that order would shift the row at 3 to
            // 2.
            Collections.sort(removeIndexes, Collections.reverseOrder());
            for (int idx : removeIndexes) {
                destEntries.remove(idx);
            }
        }
    }

    /**
     * 全量同步执行（基于回调判断同步操作类型）
     * <p>
     * 通过 syncActionFunc 回调由下游业务方判断每条记录的同步操作类型，替代传统全量同步规则的逻辑；
     * 同步范围仍由高级筛选条件决定。
     */
    private static void executeFullSyncWithAction(DynamicObject destDO,
                                                  DynamicObjectCollection destEntries,
                                                  DynamicObjectCollection mappingEntries, DynamicObject ruleConfig,
                                                  List<DynamicObject> matchKeyMappings,
                                                  Map<String, DynamicObject> srcComboMap,
                                                  Map<String, DynamicObject> destComboMap,
                                                  String wbRuleNumber,
                                                  BiFunction<DynamicObject, DynamicObject, FullSyncAction> syncActionFunc) {
        // 构建筛选表达式，过滤出同步范围内的目标分录
        String filterExpression = buildFilterExpression(ruleConfig, destDO);
        // The range filter works as in executeFullSync: only rows passing the expression are
        // offered to the callback as match partners.
        MainEntityType mainEntityType = (MainEntityType) destDO.getDataEntityType();
        // Without a range condition the full target key map is copied and used as the scope.
        Map<String, DynamicObject> syncRangeComboMap;
        if (StringUtils.isNotBlank(filterExpression)) {
            List<DynamicObject> filteredEntries = destEntries.stream()
                    .filter(entry -> checkHighCondition(mainEntityType, entry, filterExpression))
                    .collect(Collectors.toList());
            syncRangeComboMap = new LinkedHashMap<>(8);
            for (DynamicObject entry : filteredEntries) {
                String comboKey = buildComboKey(entry, matchKeyMappings, false);
                syncRangeComboMap.put(comboKey, entry);
            }
        } else {
            syncRangeComboMap = new LinkedHashMap<>(destComboMap);
        }

        // 收集需要删除的匹配键
        Set<String> deleteKeys = new HashSet<>();

        // 遍历源侧行，调用回调判断同步操作类型
        for (Map.Entry<String, DynamicObject> srcMapEntry : srcComboMap.entrySet()) {
            // The callback is called once per source row; target rows in scope that have no source
            // row are never offered to it and so are left unchanged.
            String comboKey = srcMapEntry.getKey();
            DynamicObject srcEntry = srcMapEntry.getValue();
            DynamicObject matchedDestEntry = syncRangeComboMap.get(comboKey);

            // matchedDestEntry is null when no in-scope target row has this key, letting the
            // callback tell an add from an update.
            FullSyncAction action = syncActionFunc.apply(srcEntry, matchedDestEntry);
            // A null answer from the callback is treated as SKIP, leaving this row alone.
            if (action == null) {
                action = FullSyncAction.SKIP;
            }

            switch (action) {
                // WRITEBACK does nothing if there is no matched target row.
                case WRITEBACK:
                    // 反写更新
                    if (matchedDestEntry != null) {
                        for (DynamicObject mapping : mappingEntries) {
                            if (!mapping.getBoolean("isrewrite")) {
                                continue;
                            }
                            writebackField(srcEntry, matchedDestEntry, mapping);
                        }
                    }
                    break;
                // ADD appends a row regardless of whether a matching target row already exists.
                case ADD:
                    // 新增分录
                    doAddEntry(srcEntry, destEntries, mappingEntries);
                    break;
                // DELETE only records the key; rows are removed after the loop so the collection
                // is not changed while matches are still being looked up.
                case DELETE:
                    // 标记删除（记录匹配键，后续处理）
                    if (matchedDestEntry != null) {
                        deleteKeys.add(comboKey);
                    }
                    break;
                case SKIP:
                default:
                    // 跳过，不参与反写
                    break;
            }
        }

        // 处理删除标记的行
        if (!deleteKeys.isEmpty()) {
            // Keys are unique on the target side, so exactly the matched in-scope rows are
            // removed; indexes go from high to low to keep lower indexes valid.
            List<Integer> removeIndexes = new ArrayList<>();
            for (int i = 0; i < destEntries.size(); i++) {
                DynamicObject entry = destEntries.get(i);
                String key = buildComboKey(entry, matchKeyMappings, false);
                if (deleteKeys.contains(key)) {
                    removeIndexes.add(i);
                }
            }
            Collections.sort(removeIndexes, Collections.reverseOrder());
            for (int idx : removeIndexes) {
                destEntries.remove(idx);
            }
        }
    }

    /**
     * 执行新增分录
     * <p>
     * 新增时不校验高级筛选条件，直接从原单恢复。
     * 新增分录时，遍历映射行中勾选的"携带新增"字段（carryonadd=true），直接从原单字段覆盖到目标单新行。
     */
    private static void doAddEntry(DynamicObject srcEntry, DynamicObjectCollection destEntries,
                                   DynamicObjectCollection mappingEntries) {
        // addNew appends the new row at the end of the collection, which is why the seq scan below
        // stops before the last element.
        DynamicObject newEntry = destEntries.addNew();
        // 若目标分录有序号字段，自动设置为当前最大序号+1
        if (newEntry.containsProperty("seq")) {
            // Starts from 0, so the first row of an empty collection gets seq 1.
            int maxSeq = 0;
            // Scans the existing rows only, e.g. seq values 1, 2 and 5 give the new row 6.
            for (int si = 0; si < destEntries.size() - 1; si++) {
                Object seqVal = destEntries.get(si).get("seq");
                // Non-Integer or null seq values are ignored when finding the maximum.
                if (seqVal instanceof Integer && (Integer) seqVal > maxSeq) {
                    maxSeq = (Integer) seqVal;
                }
            }
            newEntry.set("seq", maxSeq + 1);
        }
        // 先处理"携带新增"字段：直接从原单覆盖到目标单新行
        for (DynamicObject mapping : mappingEntries) {
            // Carry-on-add fields are copied first; a mapping that is also isrewrite is written
            // again below and may end with a formula result instead of the raw value.
            if (mapping.getBoolean("carryonadd")) {
                directWriteField(srcEntry, newEntry, mapping);
            }
        }
        // 再处理普通反写字段
        for (DynamicObject mapping : mappingEntries) {
            if (!mapping.getBoolean("isrewrite")) {
                continue;
            }
            writebackField(srcEntry, newEntry, mapping);
        }
    }

    // ==================== 内容反写核心方法 ====================

    /**
     * 对目标单据执行单个字段的反写操作
     * <p>
     * 根据 cvttype 判断是直接赋值还是公式转换，
     * 将源单据（或源分录行）中的字段值反写到目标单据（或目标分录行）中。
     *
     * @param srcDO 源单据（或源分录行）动态对象
     * @param destDO 目标单据（或目标分录行）动态对象
     * @param mapping 映射行
     */
    private static void writebackField(DynamicObject srcDO, DynamicObject destDO, DynamicObject mapping) {
        // cvttype "formula" selects formula evaluation; any other value means a direct copy from
        // srcflag.
        String cvtType = mapping.getString("cvttype");
        String destFlag = mapping.getString("destflag");
        String srcFlag = mapping.getString("srcflag");

        // The destination field is stripped to its last segment because destDO is already the head
        // or entry row being written.
        if ("formula".equals(cvtType)) {
            // 公式转换：使用公式计算目标值，反写到目标分录行
            String formulaJson = mapping.getString("calculateexc_tag");
            // A blank formula leaves the target field unchanged.
            if (StringUtils.isNotBlank(formulaJson)) {
                computeAndSetValue(srcDO, destDO, formulaJson, stripEntryPrefix(destFlag));
            }
        } else {
            // 直接赋值
            if (StringUtils.isNotBlank(srcFlag)) {
                // A blank srcflag skips the mapping; a non-blank one copies the value as it is,
                // with no type conversion.
                Object value = getFieldValue(srcDO, srcFlag);
                destDO.set(stripEntryPrefix(destFlag), value);
            }
        }
    }

    /**
     * 直接写入字段值（用于新增分录时的携带新增字段）
     * <p>
     * 从原单字段直接取值覆盖到目标单对应字段，不做公式转换。
     *
     * @param srcDO 源单据动态对象
     * @param destDO 目标单据（或目标分录行）动态对象
     * @param mapping 映射行
     */
    private static void directWriteField(DynamicObject srcDO, DynamicObject destDO, DynamicObject mapping) {
        // Unlike writebackField this ignores cvttype, so formula mappings are still copied raw
        // from srcflag.
        String srcFlag = mapping.getString("srcflag");
        String destFlag = mapping.getString("destflag");
        // Both flags must be non-blank, otherwise the new row keeps its default for that field.
        if (StringUtils.isNotBlank(srcFlag) && StringUtils.isNotBlank(destFlag)) {
            Object value = getFieldValue(srcDO, srcFlag);
            destDO.set(stripEntryPrefix(destFlag), value);
        }
    }

    /**
     * 使用公式计算结果写入目标分录行
     * <p>
     * 公式中引用当前处理的分录行字段，每次循环独立计算。
     * 公式计算结果写入当前循环所属的分录行的目标字段。
     *
     * @param sourceDO 公式上下文对象（源分录行）
     * @param targetDO 要写入的对象（目标分录行）
     * @param formulaJson 公式JSON定义
     * @param destField 目标字段名（不含分录前缀）
     */
    private static void computeAndSetValue(DynamicObject sourceDO, DynamicObject targetDO,
                                           String formulaJson, String destField) {
        // A formula that does not deserialise or has a blank expression leaves the target field
        // unchanged.
        CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
        if (crFormula == null) {
            return;
        }

        String expression = crFormula.getExpression();
        if (StringUtils.isBlank(expression)) {
            return;
        }

        // 提取公式中的变量（字段引用）
        String[] variables = FormulaEngine.extractVariables(expression);
        // Holds one value per variable name found in the expression.
        Map<String, Object> params = new HashMap<>(16);

        // 使用分录行数据模型，每次循环独立计算
        String entryName = sourceDO.getDataEntityType().getName();
        BillEntityType type;
        DynamicObject parent = (DynamicObject) sourceDO.getParent();
        if (parent != null) {
            type = (BillEntityType) parent.getDataEntityType();
        } else {
            type = (BillEntityType) sourceDO.getDataEntityType();
        }
        // Binding the model to this row makes variables resolve against this row's values, so each
        // row is evaluated on its own.
        RowDataModel rowDataModel = new RowDataModel(entryName, type);
        rowDataModel.setRowContext(sourceDO);

        for (String var : variables) {
            // Each referenced variable is read from the row context and passed to the formula
            // engine by name.
            Object val = rowDataModel.getValue(var);
            params.put(var, val);
        }

        // The result is stored unconverted, so its type is whatever the formula engine returns.
        Object result = FormulaEngine.execExcelFormula(expression, params);
        targetDO.set(destField, result);
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取所有匹配键字段（ismatchkey=true）
     */
    private static List<DynamicObject> getMatchKeyMappings(DynamicObjectCollection mappingEntries) {
        // Keeps mapping order, which fixes the segment order inside every combined key.
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject mapping : mappingEntries) {
            if (mapping.getBoolean("ismatchkey")) {
                result.add(mapping);
            }
        }
        return result;
    }

    /**
     * 生成组合键
     * <p>
     * 将各匹配键字段值转为字符串后用 "||" 拼接。
     * 日期类型统一按 yyyyMMdd 格式转换。
     * 支持公式转换的匹配键：使用公式计算后的值参与匹配键比较。
     *
     * @param row 对象（原单或目标侧，可以是表头或分录行）
     * @param matchKeyMappings 匹配键字段列表
     * @param isSrc 是否为源侧（true时对formula类型按公式计算，false时直接取值）
     * @return 组合键字符串
     */
    private static String buildComboKey(DynamicObject row, List<DynamicObject> matchKeyMappings, boolean isSrc) {
        // Segments are joined with "||", e.g. a reference with primary key 100 and a code "A01"
        // give "100||A01"; a null value gives an empty segment, as in "100||".
        StringBuilder sb = new StringBuilder();
        for (DynamicObject mapping : matchKeyMappings) {
            String cvtType = mapping.getString("cvttype");
            Object val;
            // Only the source side evaluates formulas; the target side reads destflag directly, so
            // a formula match key compares a computed source value with a stored target value.
            if ("formula".equals(cvtType) && isSrc) {
                // 公式转换的匹配键：使用公式计算后的值
                String formulaJson = mapping.getString("calculateexc_tag");
                val = computeFormulaMatchValue(row, formulaJson);
            } else {
                String field = isSrc ? mapping.getString("srcflag") : mapping.getString("destflag");
                val = getFieldValue(row, field);
            }
            if (sb.length() > 0) {
                sb.append("||");
            }
            // Converting every value to a string lets values of different Java types match when
            // their text forms agree.
            sb.append(convertFieldValue(val));
        }
        return sb.toString();
    }

    /**
     * 计算公式匹配键的值
     * <p>
     * 使用公式计算当前行的值，用于匹配键比较。
     *
     * @param contextDO 上下文动态对象（源分录行）
     * @param formulaJson 公式JSON定义
     * @return 公式计算结果
     */
    private static Object computeFormulaMatchValue(DynamicObject contextDO, String formulaJson) {
        // Returns null for a blank, undecodable or empty formula, which convertFieldValue then
        // turns into an empty key segment.
        if (StringUtils.isBlank(formulaJson)) {
            return null;
        }
        CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
        if (crFormula == null) {
            return null;
        }
        String expression = crFormula.getExpression();
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        String[] variables = FormulaEngine.extractVariables(expression);
        Map<String, Object> params = new HashMap<>(16);
        // Uses the same row-context evaluation as computeAndSetValue, but returns the result
        // instead of writing it.
        String entryName = contextDO.getDataEntityType().getName();
        BillEntityType type;
        DynamicObject parent = (DynamicObject) contextDO.getParent();
        if (parent != null) {
            type = (BillEntityType) parent.getDataEntityType();
        } else {
            type = (BillEntityType) contextDO.getDataEntityType();
        }
        RowDataModel rowDataModel = new RowDataModel(entryName, type);
        rowDataModel.setRowContext(contextDO);
        for (String var : variables) {
            params.put(var, rowDataModel.getValue(var));
        }
        return FormulaEngine.execExcelFormula(expression, params);
    }

    /**
     * 获取字段值
     * 支持带分录前缀的字段路径：如 kd_billentryha.kd_mftorderidha
     *
     * @param obj      动态对象（可以是表头或分录行）
     * @param field    字段路径（可能带分录前缀）
     * @return 字段值
     */
    private static Object getFieldValue(DynamicObject obj, String field) {
        // A plain name is read directly from the object.
        if (!field.contains(".")) {
            return obj.get(field);
        }
        // 判断是否带当前实体名前缀
        String entityName = obj.getDataEntityType().getName();
        // A prefix equal to the object's own entity name is dropped, e.g. "entryA.qty" on a row of
        // entity "entryA" reads "qty".
        if (field.startsWith(entityName + ".")) {
            return obj.get(field.substring(entityName.length() + 1));
        }
        // 分录前缀，提取第一段非当前实体的前缀
        int dotIndex = field.indexOf('.');
        String prefix = field.substring(0, dotIndex);
        String subField = field.substring(dotIndex + 1);
        // 访问上层分录集合的第一行取值
        if (obj.containsProperty(prefix)) {
            DynamicObjectCollection entries = obj.getDynamicObjectCollection(prefix);
            if (entries != null && !entries.isEmpty()) {
                return entries.get(0).get(subField);
            }
        }
        // Falls back to reading the full dotted path from the object itself.
        return obj.get(field);
    }

    /**
     * 剥离分录前缀，保留最后一段字段名
     * 如 "kd_billentryha.kd_mftorderidha" → "kd_mftorderidha"
     *
     * @param field 字段路径（可能带分录前缀）
     * @return 字段名（不含前缀）
     */
    private static String stripEntryPrefix(String field) {
        // "a.b.c" becomes "c"; a leading dot as in ".x" or a trailing dot as in "a." leaves the
        // string unchanged.
        int dotIndex = field.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < field.length() - 1) {
            return field.substring(dotIndex + 1);
        }
        return field;
    }

    /**
     * 根据目标单据实体类型元数据将不同类型的源字段值转换为目标字段类型
     * <p>
     * 支持 DynamicObject 自动提取 pkValue、Timestamp/Date 按 yyyyMMdd 格式、
     * 数字类型安全转换等场景。
     *
     * @param srcValue 源字段原始值
     * @param destFieldPath 目标字段路径（可能带分录前缀）
     * @param destMainType 目标单据实体类型
     * @return 转换后的值
     */
    private static Object convertToTargetType(Object srcValue, String destFieldPath, MainEntityType destMainType) {
        // A null source value stays null, so the match filter compares against null.
        if (srcValue == null) {
            return null;
        }

        // 从元数据查找目标字段类型
        IDataEntityProperty property = findPropertyByPath(destMainType, destFieldPath);
        // Without metadata for the path, the value becomes its string form, e.g. a reference
        // becomes its primary key text.
        if (property == null) {
            // 找不到元数据属性时，使用convertFieldValue兜底
            return convertFieldValue(srcValue);
        }

        Class<?> targetType = property.getPropertyType();
        // Values that already have the target type, or targets with no known type, pass through
        // unchanged.
        if (targetType == null || targetType.isInstance(srcValue)) {
            return srcValue;
        }

        // 类型不匹配，尝试转换
        String strVal = convertFieldValue(srcValue);
        try {
            if (targetType == String.class) {
                return strVal;
            }
            // "100" into a Long property gives 100L; text like "abc" throws and drops to the catch
            // block.
            if (targetType == Long.class || targetType == long.class) {
                return Long.parseLong(strVal);
            }
            if (targetType == Integer.class || targetType == int.class) {
                return Integer.parseInt(strVal);
            }
            if (targetType == Double.class || targetType == double.class) {
                return Double.parseDouble(strVal);
            }
            if (targetType == BigDecimal.class) {
                return new BigDecimal(strVal);
            }
            // Boolean.parseBoolean does not throw; anything other than "true" (ignoring case)
            // gives false.
            if (targetType == Boolean.class || targetType == boolean.class) {
                return Boolean.parseBoolean(strVal);
            }
            // 其他类型无法精确转换，返回字符串
            return strVal;
        } catch (Exception e) {
            // 转换失败，降级为字符串
            String msg = String.format(ResManager.loadKDString(
                            "目标字段类型转换失败，降级为字符串: field=%1$s, srcType=%2$s, targetType=%3$s, value=%4$s",
                            "WritebackExecuteHelper_3", "bd-mpdm-business", new Object[0]),
                    destFieldPath, srcValue.getClass().getSimpleName(), targetType.getSimpleName(), strVal);
            // A failed conversion is logged and the string form is returned, so the filter still
            // runs, but against text.
            logger.warn(msg, e);
            return strVal;
        }
    }

    /**
     * 根据字段路径在实体类型中查找属性
     * 支持带分录前缀的字段路径：如 kd_billentryha.kd_mftorderidha
     *
     * @param mainType 主实体类型
     * @param fieldPath 字段路径（可能带分录前缀）
     * @return 属性对象，找不到返回null
     */
    private static IDataEntityProperty findPropertyByPath(MainEntityType mainType, String fieldPath) {
        // A path without a dot is looked up as a head field.
        if (!fieldPath.contains(".")) {
            // 表头字段
            return mainType.findProperty(fieldPath);
        }
        // 带分录前缀：如 kd_billentryha.kd_mftorderidha
        String[] parts = fieldPath.split("\\.");
        // 只取分录名和字段名，忽略更深层级
        if (parts.length == 2) {
            String entryKey = parts[0];
            String fieldName = parts[1];
            // 在所有实体中查找该分录
            Map<String, EntityType> allEntities = mainType.getAllEntities();
            EntityType entryType = allEntities.get(entryKey);
            if (entryType != null) {
                return entryType.findProperty(fieldName);
            }
            // 也可能直接当作表头字段
            return mainType.findProperty(fieldName);
        }
        // 3段以上路径，取最后一段当作字段名
        return mainType.findProperty(parts[parts.length - 1]);
    }

    /**
     * 转换字段值为字符串用于匹配
     *
     * @param val 任意类型的字段值
     * @return 转换后的字符串表示
     */
    private static String convertFieldValue(Object val) {
        // Null becomes an empty string, so null and "" produce the same key segment.
        if (val == null) {
            return "";
        }
        // References compare by primary key, so two objects for the same record match even if
        // their other properties differ.
        if (val instanceof DynamicObject) {
            Object pk = ((DynamicObject) val).getPkValue();
            return pk != null ? pk.toString() : "";
        }
        // Timestamp extends Date and uses the same pattern, so only the calendar day counts: two
        // times on the same day give equal text.
        if (val instanceof Timestamp) {
            // A new formatter is created on each call rather than shared.
            return new SimpleDateFormat("yyyyMMdd").format((Timestamp) val);
        }
        if (val instanceof Date) {
            return new SimpleDateFormat("yyyyMMdd").format((Date) val);
        }
        return val.toString();
    }

    /**
     * 构建组合键到分录行的映射Map
     * <p>
     * 遍历分录集合，为每行计算组合键并存入Map。若发现重复键（匹配键相同），
     * 则抛出ErrorCode异常，要求用户确认匹配键配置是否正确。
     *
     * @param entries 分录集合
     * @param matchKeyMappings 匹配键字段列表
     * @param isSrc 是否为源侧（true时对formula按公式计算，false时直接取值）
     * @param wbRuleNumber 反写规则编号
     * @return 组合键 → 分录行 Map
     * @throws KDException 当发现重复键时抛出，ErrorCode为writeback_match_key_repeat
     */
    private static Map<String, DynamicObject> buildComboMap(DynamicObjectCollection entries,
                                                            List<DynamicObject> matchKeyMappings, boolean isSrc,
                                                            String wbRuleNumber) {
        // LinkedHashMap keeps entry order, which later decides the order in which source rows are
        // processed and new rows are appended.
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            String key = buildComboKey(entry, matchKeyMappings, isSrc);
            // A repeated key makes pairing ambiguous, so the whole writeback stops with an error
            // naming the rule and the side where the repeat was found.
            if (map.containsKey(key)) {
                String side = isSrc
                        ? ResManager.loadKDString("原单", "WritebackExecuteHelper_0", "bd-mpdm-business", new Object[0])
                        : ResManager.loadKDString("目标单", "WritebackExecuteHelper_1", "bd-mpdm-business", new Object[0]);
                throw new KDException(new ErrorCode("writeback_match_key_repeat",
                        String.format(
                                ResManager.loadKDString(
                                        "反写配置%1$s，进行源单据分录反写目标单据分录时，发现%2$s分录行重复，无法反写，请确认匹配键是否正确。",
                                        "WritebackExecuteHelper_2", "bd-mpdm-business", new Object[0]),
                                wbRuleNumber, side)));
            }
            map.put(key, entry);
        }
        return map;
    }

    /**
     * 判断源表头行是否匹配目标分录行
     * <p>
     * 逐个比较匹配键字段的值，全部相等才算匹配。
     *
     * @param srcHead 源表头动态对象
     * @param destEntry 目标分录行动态对象
     * @param matchKeyMappings 匹配键字段列表
     * @return 是否匹配
     */
    private static boolean isMatchedHeadToEntry(DynamicObject srcHead, DynamicObject destEntry,
                                                List<DynamicObject> matchKeyMappings) {
        // All match keys must agree; an empty list returns true, so every target row matches.
        for (DynamicObject mapping : matchKeyMappings) {
            String cvtType = mapping.getString("cvttype");
            Object srcVal;
            // Formula keys are evaluated on the source head only; the target value is always read
            // from destflag.
            if ("formula".equals(cvtType)) {
                String formulaJson = mapping.getString("calculateexc_tag");
                srcVal = computeFormulaMatchValue(srcHead, formulaJson);
            } else {
                srcVal = getFieldValue(srcHead, mapping.getString("srcflag"));
            }
            Object destVal = getFieldValue(destEntry, mapping.getString("destflag"));
            // Values are compared as strings, so e.g. Long 100 and the text "100" are treated as
            // equal.
            if (!Objects.equals(convertFieldValue(srcVal), convertFieldValue(destVal))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断源分录行是否匹配目标表头
     * <p>
     * 逐个比较匹配键字段的值，全部相等才算匹配。
     *
     * @param srcEntry 源分录行动态对象
     * @param destHead 目标表头动态对象
     * @param matchKeyMappings 匹配键字段列表
     * @return 是否匹配
     */
    private static boolean isMatchedEntryToHead(DynamicObject srcEntry, DynamicObject destHead,
                                                List<DynamicObject> matchKeyMappings) {
        // Same comparison as isMatchedHeadToEntry, with the source row and target head swapped; an
        // empty key list matches the first source row.
        for (DynamicObject mapping : matchKeyMappings) {
            String cvtType = mapping.getString("cvttype");
            Object srcVal;
            if ("formula".equals(cvtType)) {
                String formulaJson = mapping.getString("calculateexc_tag");
                srcVal = computeFormulaMatchValue(srcEntry, formulaJson);
            } else {
                srcVal = getFieldValue(srcEntry, mapping.getString("srcflag"));
            }
            Object destVal = getFieldValue(destHead, mapping.getString("destflag"));
            if (!Objects.equals(convertFieldValue(srcVal), convertFieldValue(destVal))) {
                return false;
            }
        }
        return true;
    }

    // ==================== 筛选条件评估方法 ====================

    /**
     * 构建筛选表达式
     * <p>
     * 从反写配置的 fullsyncrangeformul_tag 字段提取筛选条件，
     * 将 FilterCondition 转为公式表达式字符串。
     *
     * @param ruleConfig 反写规则配置对象
     * @param destDO 目标单据动态对象（用于获取实体类型元数据）
     * @return 公式表达式字符串，无筛选条件时返回null
     */
    private static String buildFilterExpression(DynamicObject ruleConfig, DynamicObject destDO) {
        // A blank condition means no range limit, and the callers then treat every target row as
        // in scope.
        String conditionJson = ruleConfig.getString("fullsyncrangeformul_tag");
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        CRCondition crCondition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        // A condition without a filter part is treated the same as no condition.
        FilterCondition filterCondition = crCondition.getFilterCondition();
        if (filterCondition == null) {
            return null;
        }
        MainEntityType mainEntityType = (MainEntityType) destDO.getDataEntityType();
        // The filter is built against the target bill's metadata, so its field references resolve
        // on target fields.
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.setUserService(new UserService());
        // 构建筛选器
        filterBuilder.buildFilter(false);
        // 生成表达式代码
        String[] scripts = filterBuilder.buildFilterScript();
        // Only the first generated script is used as the row expression.
        return scripts[0];
    }

    /**
     * 验证单个分录行是否满足筛选条件
     * <p>
     * 使用 CalcExprParser 计算表达式的布尔结果。
     * 表达式引用的字段通过 ActiveRow 上下文获取。
     * 函数库通过 FunctionManage.get() 注入。
     *
     * @param mainEntityType 目标单据实体类型
     * @param dynamicObject 要验证的分录行
     * @param filterExpression 筛选表达式
     * @return 分录行是否满足条件
     */
    private static boolean checkHighCondition(MainEntityType mainEntityType, DynamicObject dynamicObject,
                                              String filterExpression) {
        // A blank expression accepts every row.
        if (StringUtils.isBlank(filterExpression)) {
            return true;
        }
        String entryName = dynamicObject.getDataEntityType().getName();
        // The row model is keyed by the row's own entity name within the target bill type.
        RowDataModel rowDataModel = new RowDataModel(entryName, mainEntityType);
        ExpressionParameter expressionParameter = new ExpressionParameter(filterExpression, rowDataModel);
        // 设置函数库
        expressionParameter.setFcunLib(FunctionManage.get());
        // 设置ActiveRow，表达式中引用的字段通过当前分录行获取
        expressionParameter.setActiveRow(dynamicObject);
        // The expression result is cast to Boolean, so it must evaluate to a boolean value.
        return (Boolean) CalcExprParser.getExpressionValue(expressionParameter);
    }
}
