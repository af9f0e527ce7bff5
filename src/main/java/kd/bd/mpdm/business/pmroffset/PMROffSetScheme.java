/*
 * Mutable holder for one offset scheme's configuration. It pairs a business-quantity bill with a
 * consumption bill. The business bill has its entity, ordering, executed-quantity field, the
 * requirement-type, WBS-task and project link fields, a select list and an extra filter. The
 * consumption bill has its entity, ordering, the same three link fields, deducted- and
 * required-quantity fields, a select list and an extra filter. It also holds the consumption log
 * entity with its header and entry table names, the match and lock field lists, query parameter
 * fields and a raw config map. Every accessor only gets or sets, with no validation or derived
 * value.
 */
package kd.bd.mpdm.business.pmroffset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 关联抵扣方案
 *
 */
public class PMROffSetScheme {

	// 方案信息
	private Long id = 0L;
	/**
	 * String fields default to empty rather than null, so callers can compare or concatenate them
	 * without a null check until a setter stores null.
	 */
	private String number = "";
	/**
	 * Scheme-level sync flag, false unless set.
	 */
	private boolean issync = false;
	// 业务量单据信息
	private String bizEntity = ""; // 业务量单据标识
	private String bizOrderFields = ""; // 排序字段
	private String bizExeQtyField = ""; // 实际发生量字段
	private String bizRequireTypeField = ""; // 相互关联字段-需求类型
	private String bizWbsField = ""; // 相互关联字段-WBS任务
	private String bizBdProjectField = ""; // 相互关联字段-项目
	/**
	 * Select-list text for querying the business bill; empty until set.
	 */
	private String bizQuerySelectField = "";
	/**
	 * A null default means no extra business condition has been configured.
	 */
	private QFilter bizFilter = null; // 业务量单据附加过滤条件
	// 消耗单据信息
	private String osEntity = ""; // 消耗单据标识
	private String osOrderFields = ""; // 排序字段
	private String osRequireTypeField = ""; // 相互关联字段-需求类型
	private String osWbsField = ""; // 相互关联字段-WBS任务
	private String osBdProjectField = ""; // 相互关联字段-项目
	private String osPassQtyField = ""; // 已抵扣量字段
	private String osQuareqField = ""; // 需求量字段
	/**
	 * Select-list text for querying the consumption bill; empty until set.
	 */
	private String osQuerySelectField = "";
	/**
	 * A null default means no extra consumption condition has been configured.
	 */
	private QFilter osFilter = null; // 消耗单据附加过滤条件
	// 消耗登记
	private String osLogEntity = ""; // 消耗登记单标识
	/**
	 * Physical table names are held apart from the log entity identifier and have to be filled
	 * separately.
	 */
	private String osLogEntityTable = ""; // 消耗登记单主表实体-表名
	private String osLogEntryTable = ""; // 消耗登记单分录-表名
	// 匹配字段
	private List<String> allMatchBizFields = new ArrayList<>(4);
	/**
	 * Both match lists start empty and mutable; nothing here keeps them the same length or
	 * aligned.
	 */
	private List<String> allMatchOsFields = new ArrayList<>(4);
	// 锁单字段
	private List<String> lockBizFields = new ArrayList<>(4);
	// 查询参数字段
	private Map<String, String> queryFilterFields = Collections.emptyMap();
	// 配置信息
    private Map<String, Object> configMap = null;

    /**
     * Defaults to 0L rather than null.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizEntity() {
        return bizEntity;
    }

    public void setBizEntity(String bizEntity) {
        this.bizEntity = bizEntity;
    }

    public String getBizOrderFields() {
        return bizOrderFields;
    }

    public void setBizOrderFields(String bizOrderFields) {
        this.bizOrderFields = bizOrderFields;
    }

    public String getBizExeQtyField() {
        return bizExeQtyField;
    }

    public void setBizExeQtyField(String bizExeQtyField) {
        this.bizExeQtyField = bizExeQtyField;
    }

    public String getBizRequireTypeField() {
        return bizRequireTypeField;
    }

    public void setBizRequireTypeField(String bizRequireTypeField) {
        this.bizRequireTypeField = bizRequireTypeField;
    }

    public QFilter getBizFilter() {
        return bizFilter;
    }

    public void setBizFilter(QFilter bizFilter) {
        this.bizFilter = bizFilter;
    }

    public String getOsEntity() {
        return osEntity;
    }

    public void setOsEntity(String osEntity) {
        this.osEntity = osEntity;
    }

    public String getOsOrderFields() {
        return osOrderFields;
    }

    public void setOsOrderFields(String osOrderFields) {
        this.osOrderFields = osOrderFields;
    }

    public String getOsPassQtyField() {
        return osPassQtyField;
    }

    public void setOsPassQtyField(String osPassQtyField) {
        this.osPassQtyField = osPassQtyField;
    }

    public String getOsQuareqField() {
        return osQuareqField;
    }

    public void setOsQuareqField(String osQuareqField) {
        this.osQuareqField = osQuareqField;
    }

    public QFilter getOsFilter() {
        return osFilter;
    }

    public void setOsFilter(QFilter osFilter) {
        this.osFilter = osFilter;
    }

    /**
     * Returns the stored list itself, and the setter keeps the caller's reference, so changes on
     * either side show up in the scheme.
     */
    public List<String> getLockBizFields() {
        return lockBizFields;
    }

    public void setLockBizFields(List<String> lockBizFields) {
        this.lockBizFields = lockBizFields;
    }

    /**
     * The default is Collections.emptyMap(), which throws UnsupportedOperationException on put, so
     * set a new map before adding entries.
     */
    public Map<String, String> getQueryFilterFields() {
        return queryFilterFields;
    }

    public void setQueryFilterFields(Map<String, String> queryFilterFields) {
        this.queryFilterFields = queryFilterFields;
    }

    public String getBizWbsField() {
        return bizWbsField;
    }

    public void setBizWbsField(String bizWbsField) {
        this.bizWbsField = bizWbsField;
    }

    public String getBizBdProjectField() {
        return bizBdProjectField;
    }

    public void setBizBdProjectField(String bizBdProjectField) {
        this.bizBdProjectField = bizBdProjectField;
    }

    public String getOsRequireTypeField() {
        return osRequireTypeField;
    }

    public void setOsRequireTypeField(String osRequireTypeField) {
        this.osRequireTypeField = osRequireTypeField;
    }

    public String getOsWbsField() {
        return osWbsField;
    }

    public void setOsWbsField(String osWbsField) {
        this.osWbsField = osWbsField;
    }

    public String getOsBdProjectField() {
        return osBdProjectField;
    }

    public void setOsBdProjectField(String osBdProjectField) {
        this.osBdProjectField = osBdProjectField;
    }

    public String getBizQuerySelectField() {
        return bizQuerySelectField;
    }

    public void setBizQuerySelectField(String bizQuerySelectField) {
        this.bizQuerySelectField = bizQuerySelectField;
    }

    public String getOsQuerySelectField() {
        return osQuerySelectField;
    }

    public void setOsQuerySelectField(String osQuerySelectField) {
        this.osQuerySelectField = osQuerySelectField;
    }

    /**
     * Returns the live list; adding to it changes the scheme's match fields.
     */
    public List<String> getAllMatchBizFields() {
        return allMatchBizFields;
    }

    public void setAllMatchBizFields(List<String> allMatchBizFields) {
        this.allMatchBizFields = allMatchBizFields;
    }

    public List<String> getAllMatchOsFields() {
        return allMatchOsFields;
    }

    public void setAllMatchOsFields(List<String> allMatchOsFields) {
        this.allMatchOsFields = allMatchOsFields;
    }

    public boolean isIssync() {
        return issync;
    }

    public void setIssync(boolean issync) {
        this.issync = issync;
    }

    public String getOsLogEntity() {
        return osLogEntity;
    }

    public void setOsLogEntity(String osLogEntity) {
        this.osLogEntity = osLogEntity;
    }

    public String getOsLogEntityTable() {
        return osLogEntityTable;
    }

    public void setOsLogEntityTable(String osLogEntityTable) {
        this.osLogEntityTable = osLogEntityTable;
    }

    public String getOsLogEntryTable() {
        return osLogEntryTable;
    }

    public void setOsLogEntryTable(String osLogEntryTable) {
        this.osLogEntryTable = osLogEntryTable;
    }

    /**
     * Null unless set, unlike the lists and the query field map, which start empty.
     */
    public Map<String, Object> getConfigMap() {
        return configMap;
    }

    /**
     * Stores the given reference without copying it.
     */
    public void setConfigMap(Map<String, Object> configMap) {
        this.configMap = configMap;
    }

}
