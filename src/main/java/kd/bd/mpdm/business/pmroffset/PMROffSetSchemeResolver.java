/*
 * Turns enabled, status "C" records of mpdm_pmroffset into PMROffSetScheme objects for a business
 * entity, and into lighter PMROffSetMsgInfo log settings for an entity plus operation key. Each
 * scheme's precomputed config is read from configjson_tag, or built from entity metadata and saved
 * back when that column is empty or unreadable. The config holds the select field lists, UPDATE
 * templates for the os entity's quantity columns with their rollbacks, and the match-field maps.
 * queryMatchedSchemes first intersects the match keys of every enabled scheme sharing an os
 * entity, then maps that sorted intersection onto each scheme's biz keys as lock fields. Every
 * member is static; the logger and the key constants are the only shared state.
 */
package kd.bd.mpdm.business.pmroffset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 反冲消耗方案解析器
 */
public class PMROffSetSchemeResolver {

    /**
     * Shared by every static method; failures in metadata lookup, JSON parsing or saving are
     * logged here instead of being thrown.
     */
    private static final Log logger = LogFactory.getLog(PMROffSetSchemeResolver.class);

    /**
     * Entity that stores the schemes; every load, query and save in this class targets it.
     */
    private static final String MPDM_PMROFFSET = "mpdm_pmroffset";

    // ========== 顶层 Key 常量 ==========
    /** 业务来源端查询字段列表 */
    public static final String KEY_BIZ_SELECT_FIELDS = "bizSelectFields";
    /** 消耗实体端查询字段列表 */
    public static final String KEY_OS_SELECT_FIELDS = "osSelectFields";
    /** 合单消耗回写SQL列表(登账方向) */
    public static final String KEY_WRITE_BACK_SQLS = "writeBackSqls";
    /** 回滚SQL列表(自动从writeBackSqls推导) */
    public static final String KEY_ROLLBACK_SQLS = "rollbackSqls";

    // ========== writeBackSqls/rollbackSqls 中每个元素 Map 的 Key 常量 ==========
    /** 物理表名 */
    public static final String KEY_TABLE_NAME = "tableName";
    /** 物理列名 */
    public static final String KEY_COLUMN_NAME = "columnName";
    /** 主键列，fid(表头) 或 fentryid(分录) */
    public static final String KEY_PK_COLUMN = "pkColumn";
    /** 预编译SQL模板 */
    public static final String KEY_SQL = "sql";
    /** 回写类型：add/sub/cover/merged */
    public static final String KEY_WRITE_BACK_TYPE = "writeBackType";
    /** 来源字段全路径，如 entryentity.quantity */
    public static final String KEY_SOURCE_FIELD = "sourceField";

    // ========== 查询过滤字段常量 ==========
    /** 查询过滤字段 Map(bizKey→osKey，排除wbs/project字段) */
    public static final String KEY_QUERY_FILTER_FIELDS = "queryFilterFields";

    // ========== os侧字段常量 ==========
    /** 消耗实体名 */
    public static final String KEY_OS_ENTITY = "osEntity";
    /** OS端quareq字段 */
    public static final String KEY_OS_QUAREQ_FIELD = "osQuareqField";
    /** OS端主键字段名 */
    public static final String KEY_OS_PK_FIELD = "osPkField";

    // ========== 匹配字段常量 ==========
    /** 全部匹配业务字段(bizEntityKey列表，entity.key格式) */
    public static final String KEY_ALL_MATCH_BIZ_FIELDS = "allMatchBizFields";
    /** 全部匹配消耗字段(osEntityKey列表，entity.key格式) */
    public static final String KEY_ALL_MATCH_OS_FIELDS = "allMatchOsFields";

    // ========== 业务WBS/项目字段常量 ==========
    /** 业务端WBS字段key */
    public static final String KEY_BIZ_WBS_FIELD = "bizWbsField";
    /** 业务端项目字段key */
    public static final String KEY_BIZ_BD_PROJECT_FIELD = "bizBdProjectField";

    /**
     * 查询已启用且已审核的匹配方案，根据业务实体处理单据
     *
     * @param entityName 业务实体名称
     * @return 匹配方案信息列表
     */
    public static List<PMROffSetScheme> queryMatchedSchemes(String entityName) {
        // 构建过滤条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Both conditions are required: a scheme must be enabled and have status "C" to be picked
        // up. The same pair is rebuilt in queryAllLogEntities and querySchemeLog.
        enableFilter.and("status", "=", "C");
        QFilter entityFilter = new QFilter("bizentity", "=", entityName);

        // 从方案数据库中查询匹配的方案信息，按number升序
        DynamicObject[] schemeLoads = BusinessDataServiceHelper.load( //
                MPDM_PMROFFSET, //
                "id,number,bizentity,bizoperation,bizreoperation,bizorderkey,bizexeqtyfieldkey,bizrequiretypefieldkey," //
                        + "biztriggercond,osentity,osorderkey,ospassqtyfieldkey,osquareqfieldkey,osrequiretypefieldkey," //
                        + "oswbsfieldkey,osbdprojectfieldkey,osscope,issync,oslogentity," //
                        + "entryentity,entryentity.bizentityname,entryentity.bizentitykey,entryentity.comparesymbol,entryentity.osentityname,entryentity.osentitykey," //
                        + "configjson_tag,biztriggercondjson_tag,osscopejson_tag", //
                new QFilter[] { entityFilter, enableFilter }, "number asc");
        // 按消耗实体号分组,每个消耗实体号存所有方案id-匹配字段，获取最终的跨方案共有的查询匹配字段
        Map<String, Map<Long, Set<String>>> osEntity2id2MatchFieldsMap = new HashMap<>(4);// osEntityNumber→ scheme id-matchField-Set
        // This second query reuses only enableFilter, not entityFilter. So the intersection below
        // covers every enabled scheme for an os entity, whatever its biz entity, not just the
        // schemes loaded above. The DataSet is flattened, giving one row per scheme match entry.
        // try-with-resources closes it after the loop.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet( //
                "PMROffSetSchemeResolver", //
                MPDM_PMROFFSET, //
                "id,osentity,entryentity.osentitykey", //
                new QFilter[] { enableFilter }, null)) {
            // 遍历方案匹配字段
            for (Row row : dataSet) {
                String osEntity = row.getString("osentity");
                Long id = row.getLong("id");
                String osEntityKey = row.getString("entryentity.osentitykey");
                // Groups the rows first by os entity, then by scheme id. Several rows for one
                // scheme collect into one set, so a key repeated within a scheme counts once.
                osEntity2id2MatchFieldsMap.computeIfAbsent(osEntity, k -> new HashMap<>(4)).computeIfAbsent(id, k -> new HashSet<>(4)).add(osEntityKey);
            }
        }
        // 取同一消耗实体下所有方案匹配字段的交集，排序后存入osEntity2MatchFieldsMap
        Map<String, List<String>> osEntity2MatchFieldsMap = new HashMap<>(4);// osEntityNumber→sortedMatchFields
        // For each os entity, keeps only the os match keys that every scheme on it shares.
        // Example: scheme 1 has {material, org, wbs} and scheme 2 has {org, material}, so the
        // result is [material, org] after natural sorting. The sorting gives a stable order no
        // matter which scheme is met first.
        osEntity2id2MatchFieldsMap.forEach((osEntityName, idMatchFieldsMap) -> {
            // The inner map is never empty, because computeIfAbsent above always adds at least one
            // set per os entity. That makes next() safe. The first set is copied so retainAll does
            // not change the stored set.
            Set<String> matchFields = new HashSet<>(idMatchFieldsMap.values().iterator().next());// 初始化为第一个的匹配字段
            for (Set<String> idMatchFields : idMatchFieldsMap.values()) {// 取交集
                matchFields.retainAll(idMatchFields);
            }
            List<String> sortFields = new ArrayList<>(matchFields);
            sortFields.sort(Comparator.naturalOrder());
            osEntity2MatchFieldsMap.put(osEntityName, sortFields);
        });

        // 根据方案封装PMROffSetScheme
        List<PMROffSetScheme> schemes = new ArrayList<>(schemeLoads.length);
        // The list keeps the "number asc" order of the load. Each scheme gets the shared
        // intersection map and looks up its own os entity in it.
        for (DynamicObject schemeLoad : schemeLoads) {
            schemes.add(getPMROffSetScheme(schemeLoad, osEntity2MatchFieldsMap));
        }
        return schemes;
    }

    /**
     * 查询所有启用且已审核的方案的消耗日志实体
     *
     * @return 消耗日志实体名集合
     */
    public static Set<String> queryAllLogEntities() {
        // A set, so schemes that share one log entity give a single entry.
        Set<String> logEntities = new HashSet<>(4);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and("status", "=", "C");
        // Only the oslogentity reference is loaded; a scheme without one is skipped.
        DynamicObject[] schemeLoads = BusinessDataServiceHelper.load(
                MPDM_PMROFFSET, "oslogentity", new QFilter[]{enableFilter}, null);
        if (schemeLoads != null) {
            for (DynamicObject schemeLoad : schemeLoads) {
                DynamicObject osLogEntityObj = schemeLoad.getDynamicObject("oslogentity");
                if (osLogEntityObj != null) {
                    // The id of the referenced entity object is used as the log entity name, the
                    // same way querySchemeLog and getPMROffSetScheme read it.
                    String logEntityName = osLogEntityObj.getString("id");
                    if (logEntityName != null && !logEntityName.isEmpty()) {
                        logEntities.add(logEntityName);
                    }
                }
            }
        }
        return logEntities;
    }

    /**
     * 按需查询消耗方案的日志配置
     *
     * @param entityName   业务实体名称
     * @param operationKey 业务操作编码
     * @return 方案日志配置,未匹配时返回null
     */
    public static PMROffSetMsgInfo querySchemeLog(String entityName, String operationKey) {
        // A null or empty entity name or operation key returns null at once, with no query and no
        // log line.
        if (entityName == null || entityName.isEmpty() || operationKey == null || operationKey.isEmpty()) {
            return null;
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and("status", "=", "C");
        QFilter entityFilter = new QFilter("bizentity", "=", entityName);
        // 通过bizoperation和bizreoperation区分正向和逆向
        DynamicObject[] schemeLoads = BusinessDataServiceHelper.load(MPDM_PMROFFSET, "id,bizoperation,bizreoperation,issync,oslogentity",
                new QFilter[]{entityFilter, enableFilter}, "number asc");
        if (schemeLoads == null || schemeLoads.length == 0) {
            logger.info("未找到匹配的消耗方案, entityName={}, operationKey={}", entityName, operationKey);
            return null;
        }
        // Schemes are tried in number order and the first match wins. Later schemes for the same
        // entity and operation are never read.
        for (DynamicObject schemeLoad : schemeLoads) {
            String bizOperation = schemeLoad.getString("bizoperation");
            String bizReOperation = schemeLoad.getString("bizreoperation");
            // 判断操作类型:通过bizoperation匹配→正向，通过bizreoperation匹配→逆向
            boolean isForward = operationKey.equals(bizOperation);
            boolean isBackward = operationKey.equals(bizReOperation);
            if (isForward || isBackward) {
                PMROffSetMsgInfo msgInfo = new PMROffSetMsgInfo();
                msgInfo.setDirection(isForward ? "forward" : "backward");
                msgInfo.setSync(schemeLoad.getBoolean("issync"));
                DynamicObject osLogEntityObj = schemeLoad.getDynamicObject("oslogentity");
                if (osLogEntityObj != null) {
                    String logEntityName = osLogEntityObj.getString("id");
                    msgInfo.setLogEntityName(logEntityName);
                    // Any failure here, including a log entity name with no entry in
                    // getAllEntities, is caught and only logged. msgInfo is still returned, with
                    // the log entity name and sync flag set but the table names left unset.
                    try {
                        MainEntityType logEntityType = EntityMetadataCache.getDataEntityType(logEntityName);
                        Map<String, EntityType> allEntities = logEntityType.getAllEntities();
                        msgInfo.setLogTableName(allEntities.get(logEntityName).getAlias());
                        msgInfo.setDbRouteKey(logEntityType.getDBRouteKey());
                        // The entry table is looked up under the fixed key "offsetentry". A log
                        // entity without that entry simply leaves logEntryTable unset.
                        EntityType entryEntityType = allEntities.get("offsetentry");
                        if (entryEntityType != null) {
                            msgInfo.setLogEntryTable(entryEntityType.getAlias());
                        }
                    } catch (Exception e) {
                        logger.warn("获取日志实体元数据失败, logEntity={}", logEntityName);
                    }
                }
                logger.info("查询消耗方案日志配置, entityName={}, operationKey={}, direction={}, isSync={}, logEntity={}",
                        entityName, operationKey, msgInfo.getDirection(), msgInfo.isSync(), msgInfo.getLogEntityName());
                return msgInfo;
            }
        }
        logger.info("未找到匹配operationKey的消耗方案, entityName={}, operationKey={}", entityName, operationKey);
        return null;
    }

    /**
     * 根据方案DynamicObject构造PMROffSetScheme
     *
     * @param schemeLoad         方案DynamicObject
     * @param osEntity2MatchFieldsMap 消耗实体-匹配字段Map
     * @return 方案信息对象
     */
    private static PMROffSetScheme getPMROffSetScheme(DynamicObject schemeLoad, Map<String, List<String>> osEntity2MatchFieldsMap) {
        // Builds one runtime scheme from a loaded record. It reads plain fields, resolves log
        // tables, loads or builds the config, derives lock fields and parses the two filters. The
        // caller must pass the shared os-entity intersection map.
        PMROffSetScheme scheme = new PMROffSetScheme();

        // 基础字段
        scheme.setId(schemeLoad.getLong("id"));
        scheme.setNumber(schemeLoad.getString("number"));
        // bizentity and osentity are dereferenced without a null check, so a record missing either
        // reference throws here.
        scheme.setBizEntity(schemeLoad.getDynamicObject("bizentity").getString("id"));
        scheme.setBizOrderFields(schemeLoad.getString("bizorderkey"));
        scheme.setBizExeQtyField(schemeLoad.getString("bizexeqtyfieldkey"));
        scheme.setBizRequireTypeField(schemeLoad.getString("bizrequiretypefieldkey"));
        scheme.setOsEntity(schemeLoad.getDynamicObject("osentity").getString("id"));
        scheme.setOsOrderFields(schemeLoad.getString("osorderkey"));
        scheme.setOsPassQtyField(schemeLoad.getString("ospassqtyfieldkey"));
        scheme.setOsQuareqField(schemeLoad.getString("osquareqfieldkey"));
        scheme.setOsRequireTypeField(schemeLoad.getString("osrequiretypefieldkey"));
        scheme.setOsWbsField(schemeLoad.getString("oswbsfieldkey"));
        scheme.setOsBdProjectField(schemeLoad.getString("osbdprojectfieldkey"));
        scheme.setIssync(schemeLoad.getBoolean("issync"));

        // 消耗日志实体字段
        DynamicObject osLogEntityObj = schemeLoad.getDynamicObject("oslogentity");
        // These are the same lookup steps as in querySchemeLog. A missing or broken log entity
        // leaves the scheme without log table names but does not stop it from being built.
        if (osLogEntityObj != null) {
            String logEntityName = osLogEntityObj.getString("id");
            scheme.setOsLogEntity(logEntityName);
            // 获取日志实体表名
            try {
                MainEntityType logEntityType = EntityMetadataCache.getDataEntityType(logEntityName);
                Map<String, EntityType> allEntities = logEntityType.getAllEntities();
                scheme.setOsLogEntityTable(allEntities.get(logEntityName).getAlias());
                EntityType entryEntityType = allEntities.get("offsetentry");
                if (entryEntityType != null) {
                    scheme.setOsLogEntryTable(entryEntityType.getAlias());
                }
            } catch (Exception e) {
                // 获取失败时记录日志
                logger.warn("获取日志实体元数据失败, logEntity={}", logEntityName);
            }
        }

        // 读取configjson_tag并解析，为空或解析失败时重新构建
        Map<String, Object> configMap = getOrBuildConfig(schemeLoad);
        scheme.setConfigMap(configMap);
        // 从configMap提取查询字段列表并设置querySelectField
        String bizSelectFields = getStringFromConfig(configMap, KEY_BIZ_SELECT_FIELDS);
        // Empty values are not set, so the scheme keeps whatever default its setter would
        // otherwise have replaced.
        if (bizSelectFields != null && !bizSelectFields.isEmpty()) {
            scheme.setBizQuerySelectField(bizSelectFields);
        }
        String osSelectFields = getStringFromConfig(configMap, KEY_OS_SELECT_FIELDS);
        if (osSelectFields != null && !osSelectFields.isEmpty()) {
            scheme.setOsQuerySelectField(osSelectFields);
        }

        // 从configMap提取查询过滤字段
        scheme.setQueryFilterFields(getMapFromConfig(configMap, KEY_QUERY_FILTER_FIELDS));
        // 从configMap提取全部匹配字段列表
        scheme.setAllMatchBizFields(getListFromConfig(configMap, KEY_ALL_MATCH_BIZ_FIELDS));
        scheme.setAllMatchOsFields(getListFromConfig(configMap, KEY_ALL_MATCH_OS_FIELDS));

        // 构建osKey→bizKey的反向映射(运行时查询用)
        Map<String, String> osKey2BizKeyMap = new HashMap<>(4);
        // The map is built from this scheme's own match entries, not from the config. If two
        // entries share an os key, the later entry's biz key wins.
        DynamicObjectCollection matchEntries = schemeLoad.getDynamicObjectCollection("entryentity");
        if (matchEntries != null) {
            for (DynamicObject entry : matchEntries) {
                String bizKey = entry.getString("bizentitykey");
                String osKey = entry.getString("osentitykey");
                if (bizKey != null && !bizKey.isEmpty() && osKey != null && !osKey.isEmpty()) {
                    // Keys are reversed here (os→biz) because the lock intersection is expressed
                    // in os keys and must be turned into biz keys.
                    osKey2BizKeyMap.put(osKey, bizKey);
                }
            }
        }

        // 构建加锁字段(从OS端匹配字段投影到BIZ端)
        String osEntity = schemeLoad.getDynamicObject("osentity").getString("id");
        // An os entity with no enabled scheme in the intersection query gets no lock fields.
        List<String> osLockFields = osEntity2MatchFieldsMap.getOrDefault(osEntity, Collections.emptyList());
        List<String> lockBizFields = new ArrayList<>(osLockFields.size());
        // Only intersected os keys that this scheme maps to a biz key survive, and they keep the
        // sorted intersection order. Example: intersection [material, org] with mappings
        // material→bizmat only gives [bizmat].
        for (String osLockField : osLockFields) {
            String bizKey = osKey2BizKeyMap.get(osLockField);
            if (bizKey != null) {
                lockBizFields.add(bizKey);
            }
        }
        scheme.setLockBizFields(lockBizFields);

        // 业务端WBS字段(从configMap读取)
        String bizWbsField = getStringFromConfig(configMap, KEY_BIZ_WBS_FIELD);
        if (bizWbsField != null && !bizWbsField.isEmpty()) {
            scheme.setBizWbsField(bizWbsField);
        }
        // 业务端项目字段(从configMap读取)
        String bizBdProjectField = getStringFromConfig(configMap, KEY_BIZ_BD_PROJECT_FIELD);
        if (bizBdProjectField != null && !bizBdProjectField.isEmpty()) {
            scheme.setBizBdProjectField(bizBdProjectField);
        }

        // 解析业务单据的触发条件
        scheme.setBizFilter(getBillFilter(schemeLoad.getString("biztriggercondjson_tag"), scheme.getBizEntity()));
        // 解析消耗单据范围过滤条件
        scheme.setOsFilter(getBillFilter(schemeLoad.getString("osscopejson_tag"), scheme.getOsEntity()));

        return scheme;
    }

    // ==================== 构建预计算JSON ====================

    /**
     * 构造预计算JSON
     *
     * @param schemeObj 方案dbModel(明细已加载)
     * @return 预计算JSON字符串,方案为空返回null
     */
    public static String buildConfigJson(DynamicObject schemeObj) {
        // Builds the config map in three stages: select field lists, write-back and rollback SQL,
        // then match-field maps. It serialises the map to JSON. Only a null scheme gives null.
        if (schemeObj == null) {
            return null;
        }
        // Every key written below is one of the KEY_* constants, which are the same keys the
        // get*FromConfig readers and the public getters use.
        Map<String, Object> configMap = new HashMap<>(16);
        // 1. 查询字段
        String bizSelectFields = buildBizSelectFields(schemeObj);
        configMap.put(KEY_BIZ_SELECT_FIELDS, bizSelectFields);
        String osSelectFields = buildOsSelectFields(schemeObj);
        configMap.put(KEY_OS_SELECT_FIELDS, osSelectFields);
        // 2. 合单消耗回写SQL
        DynamicObject osEntityObj = schemeObj.getDynamicObject("osentity");
        if (osEntityObj != null) {
            String osEntityName = osEntityObj.getString("id");
            List<Map<String, String>> writeBackSqls = buildWriteBackSqls(schemeObj, osEntityName);
            configMap.put(KEY_WRITE_BACK_SQLS, writeBackSqls);
            // rollbackSqls直接从writeBackSqls推导
            List<Map<String, String>> rollbackSqls = buildRollbackSqls(writeBackSqls);
            configMap.put(KEY_ROLLBACK_SQLS, rollbackSqls);
        }
        // 3. 匹配字段配置
        buildMatchFieldsConfig(schemeObj, configMap);
        // 序列化为JSON字符串
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * 从方案DO中获取预计算配置Map
     * <p>
     * 如果configjson_tag为空或解析失败，自动构造并保存JSON，下次直接使用
     *
     * @param schemeObj 方案dbModel
     * @return 预计算配置Map,构造失败返回空Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getOrBuildConfig(DynamicObject schemeObj) {
        // Returns the stored config when usable. Otherwise it builds one, tries to save it and
        // returns it. A null scheme gives an immutable empty map with no database access.
        if (schemeObj == null) {
            return Collections.emptyMap();
        }
        String configJson = schemeObj.getString("configjson_tag");
        // A parsed map that is empty is treated like a missing one and falls through to a rebuild,
        // the same as a parse failure.
        if (configJson != null && !configJson.isEmpty()) {
            try {
                Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configJson, Map.class);
                if (configMap != null && !configMap.isEmpty()) {
                    return configMap;
                }
            } catch (Exception e) {
                // JSON解析失败，走兜底构建
                logger.warn("解析configjson_tag失败, schemeId={}, 将重新解析", schemeObj.getLong("id"));
            }
        }
        // configjson_tag为空或解析失败，实时构造并保存
        String newConfigJson = buildConfigJson(schemeObj);
        if (newConfigJson != null && !newConfigJson.isEmpty()) {
            // 保存到configjson_tag，下次直接使用
            schemeObj.set("configjson_tag", newConfigJson);
            try {
                // The save runs in a new transaction via TX.requiresNew, kept apart from any
                // transaction the caller has open. The handle is closed by try-with-resources.
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(new DynamicObject[]{schemeObj});
                }
            } catch (Exception e) {
                // The config built is used all the same; the next run builds it again.
                logger.error("保存configjson_tag失败, schemeId={}", schemeObj.getLong("id"));
            }
            // The map returned is parsed back from the JSON rather than taken from
            // buildConfigJson's map. It therefore has the same shape as a config later read from
            // configjson_tag.
            return (Map<String, Object>) SerializationUtils.fromJsonString(newConfigJson, Map.class);
        }
        // Reached only when the new JSON is null or empty.
        return Collections.emptyMap();
    }

    /**
     * 从configMap中提取合单消耗回写SQL列表
     *
     * @param configMap 预计算配置Map
     * @return 回写SQL列表
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getWriteBackSqls(Map<String, Object> configMap) {
        // A null config, a missing key or a non-list value all give an immutable empty list. A
        // returned list from the config is the live object, not a copy.
        if (configMap == null) {
            return Collections.emptyList();
        }
        // The element type is not checked; the cast trusts that the list holds string maps, as
        // buildWriteBackSqls writes them.
        Object obj = configMap.get(KEY_WRITE_BACK_SQLS);
        if (obj instanceof List) {
            return (List<Map<String, String>>) obj;
        }
        return Collections.emptyList();
    }

    /**
     * 从configMap中提取回滚SQL列表
     *
     * @param configMap 预计算配置Map
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getRollbackSqls(Map<String, Object> configMap) {
        // This works the same way as getWriteBackSqls but reads rollbackSqls.
        if (configMap == null) {
            return Collections.emptyList();
        }
        Object obj = configMap.get(KEY_ROLLBACK_SQLS);
        if (obj instanceof List) {
            return (List<Map<String, String>>) obj;
        }
        return Collections.emptyList();
    }

    // ==================== configMap 类型安全读取工具方法 ====================

    /**
     * 从configMap中获取字符串值
     *
     * @param configMap 配置Map
     * @param key       键名
     * @return 字符串值，不存在返回null
     */
    private static String getStringFromConfig(Map<String, Object> configMap, String key) {
        if (configMap == null) {
            return null;
        }
        // Any non-null value is turned into a string with toString, so a non-string value in the
        // config still gives text rather than null.
        Object obj = configMap.get(key);
        return obj == null ? null : obj.toString();
    }

    /**
     * 从configMap中获取字符串列表
     *
     * @param configMap 配置Map
     * @param key       键名
     * @return 字符串列表，不存在返回空列表
     */
    @SuppressWarnings("unchecked")
    private static List<String> getListFromConfig(Map<String, Object> configMap, String key) {
        if (configMap == null) {
            return Collections.emptyList();
        }
        Object obj = configMap.get(key);
        // Only the outer type is checked. The element type is assumed to be String, as
        // buildMatchFieldsConfig writes it.
        if (obj instanceof List) {
            return (List<String>) obj;
        }
        return Collections.emptyList();
    }

    /**
     * 从configMap中获取字符串Map
     *
     * @param configMap 配置Map
     * @param key       键名
     * @return 字符串Map，不存在返回空Map
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> getMapFromConfig(Map<String, Object> configMap, String key) {
        if (configMap == null) {
            return Collections.emptyMap();
        }
        Object obj = configMap.get(key);
        // Only the outer type is checked; the keys and values are assumed to be strings.
        if (obj instanceof Map) {
            return (Map<String, String>) obj;
        }
        return Collections.emptyMap();
    }

    // ==================== 查询字段构建 ====================

    /**
     * 构造业务来源端查询字段列表
     *
     * @param schemeObj 方案dbModel
     * @return 逗号分隔的查询字段列表
     */
    private static String buildBizSelectFields(DynamicObject schemeObj) {
        // A LinkedHashSet keeps insertion order and drops duplicates. A match key that equals the
        // quantity field, for example, appears once, at its first position.
        Set<String> bizSelectSet = new LinkedHashSet<>(16);
        // 1. 单据主键和单据编号
        bizSelectSet.add("id");
        bizSelectSet.add("billno");
        // 2. 从bizexeqtyfieldkey推导分录id和seq
        String bizExeQtyField = schemeObj.getString("bizexeqtyfieldkey");
        // The entry alias is everything before the last dot. For "entryentity.qty" it is
        // "entryentity", which then yields "entryentity.seq as billseq" and "entryentity.id as
        // entryid".
        String bizEntryAlias = getEntryAlias(bizExeQtyField);
        if (bizEntryAlias != null) {
            bizSelectSet.add(bizEntryAlias + ".seq as billseq");
            bizSelectSet.add(bizEntryAlias + ".id as entryid");
        } else {
            // 无分录时使用默认值
            bizSelectSet.add("0 as billseq");
            bizSelectSet.add("0 as entryid");
        }
        // 3. 业务来源端匹配字段(来自方案明细entryentity的bizentitykey)
        DynamicObjectCollection matchEntries = schemeObj.getDynamicObjectCollection("entryentity");
        if (matchEntries != null) {
            for (DynamicObject entry : matchEntries) {
                String bizKey = entry.getString("bizentitykey");
                if (bizKey != null && !bizKey.isEmpty()) {
                    // Match keys are added in entry order after id, billno, billseq and entryid.
                    // Empty keys are skipped.
                    bizSelectSet.add(bizKey);
                }
            }
        }
        // 4. 业务来源端数量字段
        if (bizExeQtyField != null && !bizExeQtyField.isEmpty()) {
            bizSelectSet.add(bizExeQtyField);
        }
        // 5. 业务单据需求类型字段
        String bizRequireTypeField = schemeObj.getString("bizrequiretypefieldkey");
        if (bizRequireTypeField != null && !bizRequireTypeField.isEmpty()) {
            bizSelectSet.add(bizRequireTypeField);
        }
        // Joined with commas and no spaces into one select string, stored under bizSelectFields.
        return String.join(",", bizSelectSet);
    }

    /**
     * 构造消耗实体端查询字段列表
     *
     * @param schemeObj 方案dbModel
     * @return 逗号分隔的查询字段列表
     */
    private static String buildOsSelectFields(DynamicObject schemeObj) {
        // Like the biz side, but no seq column is selected, and the entry alias comes from one of
        // two quantity fields.
        Set<String> osSelectSet = new LinkedHashSet<>(16);
        // 1. 消耗单据主键和编号
        osSelectSet.add("id");
        osSelectSet.add("billno");
        // 2. 从ospassqtyfieldkey或osquareqfieldkey推导分录id
        String osPassQtyField = schemeObj.getString("ospassqtyfieldkey");
        String osQuareqField = schemeObj.getString("osquareqfieldkey");
        // The pass quantity field decides the entry alias first. The quareq field is only used
        // when the pass field has no dot.
        String osEntryAlias = getEntryAlias(osPassQtyField);
        if (osEntryAlias == null) {
            osEntryAlias = getEntryAlias(osQuareqField);
        }
        if (osEntryAlias != null) {
            osSelectSet.add(osEntryAlias + ".id as entryid");
        } else {
            // When both quantity fields are on the header, the header id is aliased as entryid.
            // Downstream code keyed on entryid then gets one row per bill.
            osSelectSet.add("id as entryid");
        }
        // 3. 消耗端匹配字段(来自方案明细entryentity的osentitykey)
        DynamicObjectCollection matchEntries = schemeObj.getDynamicObjectCollection("entryentity");
        if (matchEntries != null) {
            for (DynamicObject entry : matchEntries) {
                String osKey = entry.getString("osentitykey");
                if (osKey != null && !osKey.isEmpty()) {
                    osSelectSet.add(osKey);
                }
            }
        }
        // 4. 消耗端quareq数量字段
        if (osQuareqField != null && !osQuareqField.isEmpty()) {
            // Only the quareq field is added to the select; the pass quantity field is not
            // selected.
            osSelectSet.add(osQuareqField);
        }
        // 5. 消耗单据需求类型字段
        String osRequireTypeField = schemeObj.getString("osrequiretypefieldkey");
        if (osRequireTypeField != null && !osRequireTypeField.isEmpty()) {
            osSelectSet.add(osRequireTypeField);
        }
        // Stored under osSelectFields in the config.
        return String.join(",", osSelectSet);
    }

    // ==================== 匹配字段构建 ====================

    /**
     * 构建匹配字段配置到configMap
     * <p>
     * 从方案明细entryentity构建bizEntityKey与osEntityKey的匹配关系
     * <p>
     * WBS和项目字段特殊处理：
     * - 不加入queryFilterFields用于DB过滤
     * - 业务端字段key单独存configMap，未配置时为空串
     *
     * @param schemeObj 方案dbModel
     * @param configMap 配置Map
     */
    private static void buildMatchFieldsConfig(DynamicObject schemeObj, Map<String, Object> configMap) {
        // Each match entry with both keys set goes into both full match lists. Only entries whose
        // os key is neither the os WBS field nor the os project field also go into
        // queryFilterFields (biz→os).
        DynamicObjectCollection matchEntries = schemeObj.getDynamicObjectCollection("entryentity");
        List<String> allMatchBizFields = new ArrayList<>(4);
        List<String> allMatchOsFields = new ArrayList<>(4);
        Map<String, String> queryFilterFields = new HashMap<>(4);
        // Both start as empty strings rather than null, so the config always carries these keys.
        // getPMROffSetScheme then skips setting them when they stay empty.
        String bizWbsField = "";
        String bizBdProjectField = "";
        // With no match entries, empty maps and lists are still written, so every key exists in
        // the config.
        if (matchEntries != null && !matchEntries.isEmpty()) {
            String osWbsField = schemeObj.getString("oswbsfieldkey");
            String osBdProjectField = schemeObj.getString("osbdprojectfieldkey");
            for (DynamicObject entry : matchEntries) {
                String bizKey = entry.getString("bizentitykey");
                String osKey = entry.getString("osentitykey");
                // An entry with an empty key on either side is ignored everywhere, including the
                // full match lists.
                if (bizKey == null || bizKey.isEmpty() || osKey == null || osKey.isEmpty()) {
                    continue;
                }
                // 记录全部匹配字段(包含wbs/project)
                allMatchBizFields.add(bizKey);
                allMatchOsFields.add(osKey);
                // wbs/project字段单独提取，不加入queryFilterFields用于DB过滤
                boolean isWbs = osKey.equals(osWbsField);
                boolean isProject = osKey.equals(osBdProjectField);
                // If several entries match the WBS or project field, the last one wins.
                if (isWbs || isProject) {
                    if (isWbs) {
                        bizWbsField = bizKey;
                    }
                    if (isProject) {
                        bizBdProjectField = bizKey;
                    }
                    // WBS/项目不加入queryFilterFields，不作为DB过滤条件
                    continue;
                }
                // 构建查询过滤字段
                queryFilterFields.put(bizKey, osKey);
            }
        }
        // 放入configMap
        configMap.put(KEY_QUERY_FILTER_FIELDS, queryFilterFields);
        configMap.put(KEY_ALL_MATCH_BIZ_FIELDS, allMatchBizFields);
        configMap.put(KEY_ALL_MATCH_OS_FIELDS, allMatchOsFields);
        // 业务端WBS字段(未配置时为空串)
        configMap.put(KEY_BIZ_WBS_FIELD, bizWbsField);
        // 业务端项目字段(未配置时为空串)
        configMap.put(KEY_BIZ_BD_PROJECT_FIELD, bizBdProjectField);
    }

    // ==================== SQL批量回写构建 ====================

    /**
     * 构造合单消耗回写SQL列表(登账方向)
     * <p>
     * 以os实体元数据为准解析物理表名和列名
     * 当ospassqtyfieldkey和osquareqfieldkey在同一物理表时合并为一条SQL，否则分别生成独立SQL
     *
     * @param schemeObj 方案dbModel
     * @param osEntityName 消耗实体名
     * @return 回写SQL列表
     */
    private static List<Map<String, String>> buildWriteBackSqls(DynamicObject schemeObj, String osEntityName) {
        // Returns either one merged statement or up to two single statements for the pass and
        // quareq fields. Any lookup failure returns an empty list, never null.
        List<Map<String, String>> writeBackSqls = new ArrayList<>(4);
        if (osEntityName == null || osEntityName.isEmpty()) {
            return writeBackSqls;
        }
        // 获取os实体元数据，失败则返回空列表
        MainEntityType dataEntityType;
        // The metadata lookup is guarded separately, so an unknown os entity only logs a warning
        // and gives no write-back SQL.
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType(osEntityName);
        } catch (Exception e) {
            logger.warn("获取os实体元数据失败, osEntityName={}", osEntityName);
            return writeBackSqls;
        }
        String osPassQtyField = schemeObj.getString("ospassqtyfieldkey");
        String osQuareqField = schemeObj.getString("osquareqfieldkey");
        // 尝试合单回写：ospassqtyfieldkey和osquareqfieldkey在同一表时合并为一条SQL
        if (osPassQtyField != null && !osPassQtyField.isEmpty() && osQuareqField != null && !osQuareqField.isEmpty()) {
            Map<String, String> mergedSql = buildMergedWriteBackSql(dataEntityType, osPassQtyField, osQuareqField);
            if (mergedSql != null) {
                writeBackSqls.add(mergedSql);
                // A merged statement replaces both single statements, so the list then has exactly
                // one element.
                return writeBackSqls;
            }
        }
        // 合单不成立，分别为两个字段生成独立SQL
        if (osPassQtyField != null && !osPassQtyField.isEmpty()) {
            Map<String, String> sqlInfo = buildSingleWriteBackSql(dataEntityType, osPassQtyField, "add");
            if (sqlInfo != null) {
                writeBackSqls.add(sqlInfo);
            }
        }
        if (osQuareqField != null && !osQuareqField.isEmpty()) {
            Map<String, String> sqlInfo = buildSingleWriteBackSql(dataEntityType, osQuareqField, "sub");
            if (sqlInfo != null) {
                writeBackSqls.add(sqlInfo);
            }
        }
        return writeBackSqls;
    }

    /**
     * 构造合单消耗回写SQL(登账方向合并)
     * <p>
     * 当ospassqtyfieldkey和osquareqfieldkey在同一表时，合并为一条SQL
     *
     * @param dataEntityType 实体元数据
     * @param osPassQtyField passqty数量字段key
     * @param osQuareqField quareq数量字段key
     * @return 合并SQL信息,无法合并返回null
     */
    private static Map<String, String> buildMergedWriteBackSql(MainEntityType dataEntityType, String osPassQtyField, String osQuareqField) {
        // Properties are looked up by the last path segment only. "entryentity.qty" is looked up
        // as "qty".
        String passFieldName = getLastSegment(osPassQtyField);
        String quareqFieldName = getLastSegment(osQuareqField);
        IDataEntityProperty passProp = findPropertySafe(dataEntityType, passFieldName);
        IDataEntityProperty quareqProp = findPropertySafe(dataEntityType, quareqFieldName);
        if (passProp == null || quareqProp == null) {
            return null;
        }
        String passTable = resolveFullTableName(passProp);
        String quareqTable = resolveFullTableName(quareqProp);
        // 同一表才能合并，不同表降级为独立SQL
        if (passTable.isEmpty() || quareqTable.isEmpty() || !passTable.equals(quareqTable)) {
            return null;
        }
        String passColumn = getPhysicalColumn(passProp, passFieldName);
        String quareqColumn = getPhysicalColumn(quareqProp, quareqFieldName);
        // The key column follows the pass field only. Being in one table, both fields share the
        // same header or entry level.
        String pkColumn = isHeadProperty(passProp) ? "fid" : "fentryid";
        // The statement takes three parameters in order: the amount added to the pass column, the
        // amount subtracted from the quareq column, and the key value. For columns fpass and
        // fquareq: UPDATE t SET fpass = fpass + ?, fquareq = fquareq - ? WHERE fentryid = ?.
        String sql = "UPDATE " + passTable + " SET " + passColumn + " = " + passColumn + " + ?, "
                + quareqColumn + " = " + quareqColumn + " - ? WHERE " + pkColumn + " = ?";
        Map<String, String> sqlInfo = new HashMap<>(16);
        sqlInfo.put(KEY_TABLE_NAME, passTable);
        // Both columns are stored comma-joined, pass first. buildRollbackSqls relies on this order
        // when it splits the value.
        sqlInfo.put(KEY_COLUMN_NAME, passColumn + "," + quareqColumn);
        sqlInfo.put(KEY_PK_COLUMN, pkColumn);
        sqlInfo.put(KEY_SQL, sql);
        sqlInfo.put(KEY_WRITE_BACK_TYPE, "merged");
        sqlInfo.put(KEY_SOURCE_FIELD, osPassQtyField + "," + osQuareqField);
        return sqlInfo;
    }

    /**
     * 构造单个字段的回写SQL(登账方向)
     * <p>
     * 通过writeBackType区分加/减/覆盖
     *
     * @param dataEntityType 实体元数据
     * @param entityFieldKey os实体字段key(全限定名，可能含.分录)
     * @param writeBackType 消耗方向:add=增加/sub=减少/cover=覆盖
     * @return SQL信息
     */
    private static Map<String, String> buildSingleWriteBackSql(MainEntityType dataEntityType, String entityFieldKey, String writeBackType) {
        // As in the merged case, only the last path segment is used to find the property.
        String fieldName = getLastSegment(entityFieldKey);
        IDataEntityProperty property = findPropertySafe(dataEntityType, fieldName);
        if (property == null) {
            logger.warn("未找到os实体字段属性, fieldName={}", fieldName);
            return null;
        }
        // The column is the property alias, or "f" plus the field name when there is no alias.
        String physicalColumn = getPhysicalColumn(property, fieldName);
        String tableName = resolveFullTableName(property);
        // 根据属性是否在分录上决定主键列
        String pkColumn = isHeadProperty(property) ? "fid" : "fentryid";
        String sql;
        // Each template takes the amount first and the key value second. "cover" sets the column
        // to the given value instead of adjusting it.
        switch (writeBackType) {
            case "add":
                sql = "UPDATE " + tableName + " SET " + physicalColumn + " = " + physicalColumn + " + ? WHERE " + pkColumn + " = ?";
                break;
            case "sub":
                sql = "UPDATE " + tableName + " SET " + physicalColumn + " = " + physicalColumn + " - ? WHERE " + pkColumn + " = ?";
                break;
            case "cover":
                sql = "UPDATE " + tableName + " SET " + physicalColumn + " = ? WHERE " + pkColumn + " = ?";
                break;
            // Any other type builds the same statement as "add". In this class only "add" and
            // "sub" are passed in.
            default:
                sql = "UPDATE " + tableName + " SET " + physicalColumn + " = " + physicalColumn + " + ? WHERE " + pkColumn + " = ?";
                break;
        }
        Map<String, String> sqlInfo = new HashMap<>(16);
        sqlInfo.put(KEY_TABLE_NAME, tableName);
        sqlInfo.put(KEY_COLUMN_NAME, physicalColumn);
        sqlInfo.put(KEY_PK_COLUMN, pkColumn);
        sqlInfo.put(KEY_SQL, sql);
        sqlInfo.put(KEY_WRITE_BACK_TYPE, writeBackType);
        sqlInfo.put(KEY_SOURCE_FIELD, entityFieldKey);
        return sqlInfo;
    }

    // ==================== 回滚SQL推导 ====================

    /**
     * 根据writeBackSqls推导回滚SQL列表
     * <p>
     * 回滚SQL与回写SQL类型相反：
     * - writeBackType=add(加) → 回滚SQL=sub(减)
     * - writeBackType=sub(减) → 回滚SQL=add(加)
     * - writeBackType=cover(覆盖) → 回滚SQL=cover(覆盖)
     * - writeBackType=merged(合并) → 回滚SQL=merged反向合并
     *
     * @param writeBackSqls 登账回写SQL列表
     * @return 回滚SQL列表
     */
    private static List<Map<String, String>> buildRollbackSqls(List<Map<String, String>> writeBackSqls) {
        // Each rollback entry starts as a copy of its write-back entry. Table, column, key and
        // source field stay the same; only the type and SQL are replaced.
        List<Map<String, String>> rollbackSqls = new ArrayList<>(writeBackSqls.size());
        for (Map<String, String> writeBackSql : writeBackSqls) {
            // The copy keeps the write-back entry separate from its rollback, since both lists go
            // into the same config.
            Map<String, String> rollbackSql = new HashMap<>(writeBackSql);
            String writeBackType = writeBackSql.get(KEY_WRITE_BACK_TYPE);
            String tableName = writeBackSql.get(KEY_TABLE_NAME);
            String columnName = writeBackSql.get(KEY_COLUMN_NAME);
            String pkColumn = writeBackSql.get(KEY_PK_COLUMN);
            // 根据登账回写类型决定回滚类型和SQL模板
            String rollbackType;
            String sql;
            // Each rollback reverses the sign of the write-back while keeping the parameter order.
            // A caller that passes the same amounts to the rollback SQL undoes an add or sub
            // exactly.
            switch (writeBackType) {
                case "add":
                    rollbackType = "sub";
                    // For an "add" write-back on fpass, the rollback is UPDATE t SET fpass = fpass
                    // - ? WHERE fid = ?.
                    sql = "UPDATE " + tableName + " SET " + columnName + " = " + columnName + " - ? WHERE " + pkColumn + " = ?";
                    break;
                case "sub":
                    rollbackType = "add";
                    sql = "UPDATE " + tableName + " SET " + columnName + " = " + columnName + " + ? WHERE " + pkColumn + " = ?";
                    break;
                case "cover":
                    rollbackType = "cover";
                    // 覆盖回滚：直接写入回滚值
                    sql = "UPDATE " + tableName + " SET " + columnName + " = ? WHERE " + pkColumn + " = ?";
                    break;
                case "merged":
                    rollbackType = "merged";
                    // 合单回滚：反向合并，第一列减回，第二列加回
                    String[] columns = columnName.split(",");
                    sql = "UPDATE " + tableName + " SET " + columns[0] + " = " + columns[0] + " - ?, "
                            + columns[1] + " = " + columns[1] + " + ? WHERE " + pkColumn + " = ?";
                    break;
                // An unknown type is reversed as a subtraction, matching how unknown types are
                // written as additions.
                default:
                    // 未知类型默认取反向为减
                    rollbackType = "sub";
                    sql = "UPDATE " + tableName + " SET " + columnName + " = " + columnName + " - ? WHERE " + pkColumn + " = ?";
                    break;
            }
            // Both keys are overwritten on the copy, replacing the write-back type and SQL.
            rollbackSql.put(KEY_WRITE_BACK_TYPE, rollbackType);
            rollbackSql.put(KEY_SQL, sql);
            rollbackSqls.add(rollbackSql);
        }
        return rollbackSqls;
    }

    // ==================== 通用工具方法 ====================

    /**
     * 从字段全路径中提取分录别名
     *
     * @param fieldKey 字段全路径，如 entryentity.quantity
     * @return 分录别名，无"."时返回null，如 entryentity
     */
    private static String getEntryAlias(String fieldKey) {
        // Everything before the last dot is returned, so "a.b.qty" gives "a.b". A key without a
        // dot, or null, gives null, which marks a header field.
        if (fieldKey != null && fieldKey.contains(".")) {
            return fieldKey.substring(0, fieldKey.lastIndexOf('.'));
        }
        return null;
    }

    /**
     * 从字段全路径中提取最后一段字段名
     *
     * @param fieldKey 字段全路径，如 entryentity.quantity
     * @return 字段名，如 quantity
     */
    private static String getLastSegment(String fieldKey) {
        if (fieldKey != null && fieldKey.contains(".")) {
            // The dot is escaped because split takes a regex. "a.b.qty" gives "qty".
            String[] parts = fieldKey.split("\\.");
            return parts[parts.length - 1];
        }
        // A key without a dot, or null, is returned unchanged.
        return fieldKey;
    }

    /**
     * 安全查找实体属性，异常时记录日志并返回null
     *
     * @param dataEntityType 实体元数据
     * @param fieldName 字段名
     * @return 实体属性，未找到返回null
     */
    private static IDataEntityProperty findPropertySafe(MainEntityType dataEntityType, String fieldName) {
        try {
            // Exceptions from findProperty become null with a warning. Any null that findProperty
            // itself returns passes through unchanged; callers handle both the same way.
            return dataEntityType.findProperty(fieldName);
        } catch (Exception e) {
            logger.warn("未找到os实体字段属性, fieldName={}", fieldName);
            return null;
        }
    }

    /**
     * 获取字段的物理列名
     * <p>
     * 优先使用IDataEntityProperty.getAlias()
     *
     * @param property 实体属性
     * @param fieldName 字段名
     * @return 物理列名
     */
    private static String getPhysicalColumn(IDataEntityProperty property, String fieldName) {
        // A non-empty property alias is used as the column name. Otherwise the name is built, e.g.
        // field "qty" becomes "fqty".
        String alias = property.getAlias();
        if (alias != null && !alias.isEmpty()) {
            return alias;
        }
        // 无别名时按f+字段名推导
        return "f" + fieldName;
    }

    /**
     * 解析字段对应的完整表名(含分表后缀)
     * <p>
     * 完整表名 = 表名_分表后缀
     *
     * @param property 实体属性
     * @return 完整表名
     */
    private static String resolveFullTableName(IDataEntityProperty property) {
        // The table name is the parent's alias plus "_" and the table group when a group is set.
        // Parent alias "t_os" with group "a" gives "t_os_a"; without a group it stays "t_os".
        String tableName = resolveTableName(property);
        // 加上分表后缀
        String tableGroup = property.getTableGroup();
        if (tableGroup != null && !tableGroup.isEmpty()) {
            // The group suffix is added even when the base name is empty.
            tableName = tableName + "_" + tableGroup;
        }
        return tableName;
    }

    /**
     * 解析字段对应的表名(不含分表后缀)
     * <p>
     * 使用IDataEntityProperty.getParent()获取parent的别名作为表名
     *
     * @param property 实体属性
     * @return 表名别名
     */
    private static String resolveTableName(IDataEntityProperty property) {
        try {
            // A missing parent, a missing or empty parent alias, and any exception all give the
            // empty string. buildMergedWriteBackSql treats an empty string as not mergeable.
            if (property.getParent() == null) {
                return "";
            }
            // 获取所属表的别名
            String parentAlias = property.getParent().getAlias();
            if (parentAlias == null || parentAlias.isEmpty()) {
                return "";
            }
            return parentAlias;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断属性是否在表头(而非分录)上
     * <p>
     * 使用IDataEntityProperty.getParent()方法判断，表头返回true
     *
     * @param property 实体属性
     * @return true=属性在表头上，false=属性在分录上
     */
    private static boolean isHeadProperty(IDataEntityProperty property) {
        try {
            // Only a parent that is an EntryType counts as an entry. A null parent, any other
            // parent type, and any exception are all treated as header, which selects fid as the
            // key column.
            if (property.getParent() == null) {
                // 根级属性(表头)
                return true;
            }
            // 父级不是EntryType(分录)即表头
            return !(property.getParent() instanceof EntryType);
        } catch (Exception e) {
            // On error the property is treated as a header field, so the key column becomes fid.
            return true;
        }
    }

    private static QFilter getBillFilter(String filterjson_tag, String entity) {
        // An empty or null condition gives the always-true filter "1=1", so the scheme applies no
        // restriction.
        if (StringUtils.isEmpty(filterjson_tag)) {
            return QFilter.of("1=1", new Object[0]);
        }
        // The stored JSON is turned back into a FilterCondition and built against the given
        // entity's metadata. Parse or metadata errors are not caught here and reach
        // getPMROffSetScheme's caller.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterjson_tag, FilterCondition.class);
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entity);
        // buildFilter must be called before getQFilter so the filter is available to read.
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }
}
