/*
 * Static helpers for splitting production orders or restructuring segments, with no shared state
 * beyond two constants. One method writes a converted auxiliary quantity onto an entry row.
 * Another opens a modal lot selection form built from remote LotMainFileService results, but only
 * when a system parameter is enabled. Others map logical keys to field names for the target
 * entity, test transaction-type and department rules, and build a saved auxiliary-property value
 * for a material. Each method stands alone, so they can be called in any order.
 */
package kd.bd.mpdm.business.splitresbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bd.mpdm.common.enums.UnitConvertDirEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Decription 拆分资源标杆服务
 */
public class SplitResBenchService {
    private static final String ENABLE_LOT_MAIN_FILE = "INV0003";
    private static final String SELECTLOT = "mpdm_selectlot";

    /**
     * 拆分，基本单位基本数量转辅助单位数量
     */
    public static BigDecimal changeUntAndQty(DynamicObject entry,DynamicObject material,DynamicObject auxptyUnit, String baseQtyFiledName , String baseUnitFiledName  , String qtyUnit2ndFiledName){
        // Stays null when material is null or when the conversion direction does not involve the
        // auxiliary unit, so callers must expect a null result in those cases.
        BigDecimal qtyUnit2nd = null;
        if(null != material){
            StringBuilder spBuilder = new StringBuilder();
            // The builder records which of the two needed properties are missing. Only its length
            // is read, to decide whether a fuller material must be loaded.
            if (!material.containsProperty("auxptyunit")) {
                spBuilder.append("auxptyunit");
            }
            if (!material.containsProperty("unitconvertdir")) {
                if (spBuilder.length() > 0) {
                    spBuilder.append(",");
                }
                spBuilder.append("unitconvertdir");
            }
            if (spBuilder.length() > 0) {
                // Reloads the material by primary key when either field is absent, for example
                // when the passed object was queried with a reduced field list. Without the
                // reload, getString would fail on the missing property.
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            }
            String unitConvertDir = material.getString("unitconvertdir");
            // Only the two directions that involve the auxiliary unit trigger a conversion. For
            // any other value of unitconvertdir, the entry is left untouched and null is returned.
            boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
            // 转换方向涉及辅助单位时换算辅助数量
            if( isConvert){
                BigDecimal baseQty = entry.getBigDecimal(baseQtyFiledName);
                DynamicObject baseUnit = entry.getDynamicObject(baseUnitFiledName);
                // 基本数量为0，拆分的第 一张工单 拆完余数为0
                if(BigDecimal.ZERO.compareTo(baseQty)==0){
                    entry.set(qtyUnit2ndFiledName, BigDecimal.ZERO);
                    return  BigDecimal.ZERO;
                }
                // Passes the material, the entry's base unit, the base quantity and the target
                // auxiliary unit to the converter, then stores the result in the named field.
                qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
                entry.set(qtyUnit2ndFiledName,qtyUnit2nd);
            }
        }

        return qtyUnit2nd;
    }

    /**
     * 批号维度，批号主档选择
     */
    public static void showPageLotMainfileList(IFormPlugin form, IFormView view, IDataModel model, String entityNum,String batchNo) {
        if (isUseLotMainFile()) {
            DynamicObject bill = model.getDataEntity();
            // The lot field path joins entry and field with a dot. For example, entryentity and
            // lotnumber give "entryentity.lotnumber".
            int rowIndex = model.getEntryCurrentRowIndex(entityNum);
            DynamicObject selectEntry=model.getEntryRowEntity(entityNum, rowIndex);
            String lotnumField = entityNum + "." + batchNo;
            String billtype = bill.getDataEntityType().getName();

            Set<DynamicObject> cfgDynamicObject =(Set<DynamicObject>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                    "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum", new Object[]{billtype,selectEntry.getDataEntityType().getName(), bill, lotnumField});
            // A null or empty configuration set ends the method silently, with no tip shown,
            // unlike the disabled-parameter case.
            if(cfgDynamicObject==null || cfgDynamicObject.size()==0){
                return;
            }
            // Only the lotidfield of the first configuration yielded by the set is used.
            String lotidfield = new ArrayList<>(cfgDynamicObject).get(0).getString("lotidfield");
            // 根据批号主档映射字段获取所需以及基本信息，拼接filter
            QFilter filter = (QFilter) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                    "LotMainFileService", "getLotMainfFileFilterByLotnum", new Object[]{bill,selectEntry, lotnumField});

            Map<String, Object> paramMap = new HashMap(16);
            paramMap.put("formId", SELECTLOT);
            paramMap.put("lotidfield", lotidfield);
            paramMap.put("lotnumField", lotnumField);
            // The filter goes to the form as a serialized string inside the parameter map. It is
            // null when the service returned no filter.
            paramMap.put("filter", filter != null ? filter.toSerializedString() : null);

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("showdata", "1");
            // The close callback is keyed by SELECTLOT, so the calling plugin can recognise the
            // selection form's result when it closes.
            showParameter.setCloseCallBack(new CloseCallBack(form, SELECTLOT));
            view.showForm(showParameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("未启用批号主档。", "MftOrderSelectLotMain_0",
                    "bd-mpdm-business", new Object[0]));
        }
    }

    /**
     * 参数中心 拆分生成工单的批号维度分录是否启用批号主档
     */
    public static boolean isUseLotMainFile() {
        // Reads the parameter coded ENABLE_LOT_MAIN_FILE from the sbs_scmcapplevelparam parameter
        // set.
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", ENABLE_LOT_MAIN_FILE);
    }

    /**
     * 获取需要转换的字段
     * @param entityName 目标实体，以此确定是拆分还是分段
     * 其中：默认取以split开头的拆分字段，目标实体为beforesegmentrestruc时取分段字段
     */
    public static Map<String, String> getChangeFields(String entityName) {
        // orgKey maps to "org" in both modes. Every other key defaults to its split-prefixed
        // field.
        Map<String, String> changeFields = new HashMap<>(16);
        //工单字段
        changeFields.put("orgKey","org");
        changeFields.put("masteridKey","splitmftmaster");
        changeFields.put("materialKey","splitmaterial");
        changeFields.put("unitKey","splitunit");
        changeFields.put("baseunitKey","splitbaseunit");
        changeFields.put("auxptyunitKey","splitauxptyunit");
        changeFields.put("auxpropertyKey","splitauxproperty");
        changeFields.put("producedeptKey","splitproducedept");
        changeFields.put("transactiontypeKey","splittransactiontype");
        changeFields.put("requiretypeKey","splitrequiretype");
        changeFields.put("wbsKey","splitwbs");
        changeFields.put("processRouteKey","splitprocessroute");
        changeFields.put("bomKey","splitbomid");
        changeFields.put("bomtimeKey","splitexpendbomtime");
        changeFields.put("manuversionKey","splitmanuversion");
        changeFields.put("configuredcodeKey","splitconfiguredcode");

        // In segment mode every key except orgKey is overwritten. For example, materialKey yields
        // "mftmaterial" here and "splitmaterial" for any other entity name, including null.
        if ("beforesegmentrestruc".equals(entityName)){
            changeFields.put("masteridKey","material");
            changeFields.put("materialKey","mftmaterial");
            changeFields.put("unitKey","unit");
            changeFields.put("baseunitKey","baseunit");
            changeFields.put("auxptyunitKey","auxptyunit");
            changeFields.put("auxpropertyKey","auxproperty");
            changeFields.put("producedeptKey","orderproducedept");
            changeFields.put("transactiontypeKey","transactiontype");
            changeFields.put("requiretypeKey","requiretype");
            changeFields.put("wbsKey","wbs");
            changeFields.put("processRouteKey","processroute");
            changeFields.put("bomKey","bomid");
            changeFields.put("bomtimeKey","expendbomtime");
            changeFields.put("manuversionKey","manuversion");
            changeFields.put("configuredcodeKey","configuredcode");
        }

        return changeFields;
    }

    /**
     *   校验工艺路线：单据类型工艺是否必选或必录
     * @param transactiontype 单据类型基础资料
     */
    public static boolean checkProcessRoute(DynamicObject transactiontype) {
        // A null transaction type yields false.
        if (transactiontype != null) {
            boolean isprocedure = transactiontype.getBoolean("isprocedure");
            // isproceduremust is read only when the type has that property, so a type without it
            // relies on isprocedure alone.
            boolean isproceduremust =transactiontype.containsProperty("isproceduremust") && transactiontype.getBoolean("isproceduremust");
            if (isprocedure || isproceduremust){
                return true;
            }
        }
        return false;
    }


    public static boolean queryProduceDeptBoolean(Long depId, DynamicObject org) {
        Set<Long> idSet = queryProduceDeptList(org);
        // An organisation with no valid production departments yields false for any department id.
        if(idSet.isEmpty()) {
            return false;
        }
        return idSet.contains(depId);
    }

    /**
     * 根据组织ID，查询有效的生产部门
     * @param org
     */
    public static Set<Long> queryProduceDeptList(DynamicObject org) {
        // A null organisation is queried with id 0 rather than skipped.
        Long orgId = 0L;
        if(org!=null) {
            // The cast assumes the organisation's primary key is a Long.
            orgId=(Long)org.getPkValue();
        }
        //获取有效的生产部门
        return ProductDeptQueryHelper.getProductDeptIds(orgId);
    }

    /**
     * 获取基础资料辅助属性字段
     * @param entityType 业务实体类型
     * @param material 物料
     * @param propertyName 辅助属性字段名称，例如：auxproperty
     * @return 辅助属性数据对象
     */
    public static DynamicObject getAuxProperty(MainEntityType entityType,DynamicObject material,String propertyName) {
        // The cast assumes the named property is a flex field. Its flex type id drives the entity
        // type built below.
        FlexProp  flexFieldProperty = (FlexProp)entityType.findProperty(propertyName);
        int flexTypeId = flexFieldProperty.getFlexTypeId();
        // Collects the flex property ids the material uses under its auxpty setting.
        List<Long> flexPropertyIds = FlexService.getBaseUseFlexProperties("bd_material",material.getPkValue(), "auxpty");
        //构造辅助属性实体类型
        FlexEntityType flexFieldEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("pom_mftorder",
            "auxproperty", flexTypeId, flexPropertyIds);
        // The value object is new and no properties are set on it before it is saved.
        DynamicObject flexFieldVal = new DynamicObject(flexFieldEntityType);
        FlexEntireData flexEntireData = new FlexEntireData();
        //设置辅助属性数据
        flexEntireData.setFlexData(flexFieldEntityType, flexFieldVal);
        //保存辅助属性
        long id = FlexService.saveFlexData(flexFieldEntityType, flexEntireData);
        //辅助属性值对象
        DynamicObject flexObject = (DynamicObject)flexFieldProperty.getComplexType().createInstance();
        flexObject.set("id",id);
        Map<String, Object> values = flexEntireData.getFlexValue();
        flexObject.set("value", SerializationUtils.toJsonString(values));
        return flexObject;
    }

}
