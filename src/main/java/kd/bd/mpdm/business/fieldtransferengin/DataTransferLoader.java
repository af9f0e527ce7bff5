/*
 * Loads rows of a source bill and turns them into maps keyed by target field, using a
 * field-transfer rule. The rule is the one given to setBillFieldTransfer, or else the
 * mrp_billfieldtransfer record whose srcbill and destbill match the two bill numbers. loadDestData
 * builds a FormulaAwareMapper from the rule's entry rows, queries every source field the mapper
 * needs under the caller's filters, and lets the mapper fill the result list. The target fields
 * are kept for getDestFields, which returns null until loadDestData has run.
 */
package kd.bd.mpdm.business.fieldtransferengin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.directdel.fieldmapping.FieldRule;
import kd.bd.mpdm.common.directdel.fieldmapping.FormulaAwareMapper;
import kd.bd.mpdm.common.directdel.helper.FieldMapperFetchDataHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataTransferLoader {
    // 来源单据标识
    private String sourBill;

    // 目标单据标识
    private String tarBill;

    /**
     * Target fields from the last loadDestData call; null before the first call.
     */
    private Set<String> mDestFields;

    /**
     * Preset rule; when non-null, getMatchRule returns it and no lookup by bill numbers happens.
     */
    private DynamicObject mBillFieldTransfer;

    public String getSourBill() {
        return sourBill;
    }

    public void setSourBill(String sourBill) {
        this.sourBill = sourBill;
    }

    public String getTarBill() {
        return tarBill;
    }

    public void setTarBill(String tarBill) {
        this.tarBill = tarBill;
    }

    public DataTransferLoader(String sourBill, String tarBill) {
        this.sourBill = sourBill;
        this.tarBill = tarBill;
    }

    public void setBillFieldTransfer(DynamicObject billFieldTransfer) {
        this.mBillFieldTransfer = billFieldTransfer;
    }

    /**
     * 加载目标数据
     * @param qfilters 来源单据查询条件
     */
    public List<Map<String, Object>> loadDestData(List<QFilter> qfilters){
        // A missing rule stops the load with a business exception before any query runs.
        DynamicObject matchRule = this.getMatchRule(sourBill, tarBill);
        if (matchRule == null) {
            throw new KDBizException(ResManager.loadKDString("未找到来源单据与目标单据的字段转换配置。", "DataTransferLoader_0", "bd-mpdm-business"));
        }
        FormulaAwareMapper formulaAwareMapper = buildFormulaMapperByRule(matchRule);
        Set<String> allSourceFields = formulaAwareMapper.getAllSourceFields();

        StringJoiner selectproperties = new StringJoiner(",");
        allSourceFields.forEach(selectproperties::add);
        Set<String> allDestFields = formulaAwareMapper.getAllDestFields();
        // Stored before the query so getDestFields reflects this rule even if the query later
        // throws.
        mDestFields = allDestFields;
        // 查询
        try (DataSet ds = QueryServiceHelper.queryDataSet("query" + sourBill, sourBill,
                selectproperties.toString(), qfilters.toArray(new QFilter[0]), "", -1)) {
            // Reads each row into a map holding only the fields the mapper asked for; the data set
            // is closed by the try block once this method returns.
            List<Map<String,Object>> rowData = FieldMapperFetchDataHelper.fetchData(ds, allSourceFields);

            List<Map<String, Object>> res = new ArrayList<>(16);
            // The mapper appends mapped rows to res, so an empty query result gives an empty list,
            // not null.
            formulaAwareMapper.applyRules(res, rowData);
            return res;
        }
    }

    public Set<String> getDestFields() {
        return mDestFields;
    }

    /**
     * 根据匹配关系创建映射器
     * @param rule 匹配关系
     * @return 映射器
     */
    private FormulaAwareMapper buildFormulaMapperByRule(DynamicObject rule){
        // The mapper and metadata use the rule's own srcbill, while the query in loadDestData uses
        // sourBill, so a preset rule is expected to name the same source bill.
        String srcBill = (String) rule.getDynamicObject("srcbill").getPkValue();

        FormulaAwareMapper formulaAwareMapper = new FormulaAwareMapper(srcBill);
        MainEntityType meta = MetadataServiceHelper.getDataEntityType(srcBill);

        // 获取到字段映射关系
        DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            String convertType = entry.getString("converttype");
            String destFieldFlag = entry.getString("destfieldflag");
            String sourceFieldFlag = entry.getString("sourcefieldflag");
            String calculateExc = entry.getString("calculateexc_tag");

            // convertType "0" copies a source field, "1" evaluates a formula, "3" writes a
            // constant; any other value, including null, throws at the else branch.
            if (StringUtils.equals("0", convertType)) {
                // 直接映射
                formulaAwareMapper.addRule(new FieldRule(destFieldFlag, sourceFieldFlag, meta));
            }else if (StringUtils.equals("1", convertType)){
                // 公式取值
                CRCondition formula =  SerializationUtils.fromJsonString(calculateExc, CRCondition.class);
                // The JSON in calculateexc_tag is read as a CRCondition, and only its expression
                // string is handed to the mapper.
                String expression = formula.getExpression();
                formulaAwareMapper.addRule(new FieldRule(destFieldFlag, expression, new HashSet<>(16), meta));
            }else if (StringUtils.equals("3", convertType)){
                // 给定值
                String targetField = FieldMapperFetchDataHelper.getRealTargetField(destFieldFlag);
                CRCondition formula =  SerializationUtils.fromJsonString(calculateExc, CRCondition.class);
                String expression = formula.getExpression();
                // An all-digit constant such as "42" is stored as Long 42; anything else, such as
                // "A01", stays a String.
                if (StringUtils.isNumeric(expression)) {
                    formulaAwareMapper.addConstRule(targetField, Long.valueOf(expression));
                }else {
                    formulaAwareMapper.addConstRule(targetField, expression);
                }
            }else {
                throw new KDBizException(ResManager.loadKDString("请检查所对应的实体字段映射配置，暂不支持该种类型的解析。","DirectDelMatchRuleHelper_0", "bd-mpdm-formplugin"));
            }
        }

        return formulaAwareMapper;
    }

    /**
     * The parameters are used only when no preset rule is set; the result can be null, which
     * loadDestData turns into an exception.
     */
    private DynamicObject getMatchRule(Object sourBillNumber, Object tarBillNumber){
        DynamicObject fieldTransfer = this.mBillFieldTransfer;
        if(fieldTransfer != null){
            return fieldTransfer;
        }
        QFilter qFilter = new QFilter("srcbill", "=",sourBillNumber);
        qFilter.and(new QFilter("destbill", "=",tarBillNumber));

        fieldTransfer = BusinessDataServiceHelper.loadSingleFromCache("mrp_billfieldtransfer", qFilter.toArray());

        return fieldTransfer;
    }

}
