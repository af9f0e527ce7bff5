/*
 * Static helpers for reading mrp_billfieldtransfer field-transfer rules and turning their entry
 * rows into field sets, maps and SQL select fragments. Rules are loaded from cache, either one by
 * source and target bill, or all enabled rules for a target bill under an optional extra filter.
 * The set and map helpers filter a rule's entryentity rows by their destentityflag or converttype.
 * The getFieldStr helpers then join rows into "calculateexc as destentityflag" items for a select
 * list.
 */
package kd.bd.mpdm.business.fieldtransferengin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 字段转换工具类
 */
public class TransferFieldUtils {

    /**
     * 获取字段转换配置
     *
     * @param sourBillNumber
     *            源单据标识
     * @param tarBillNumber
     *            目标单据标识
     * @return 字段转换配置
     */
    public static DynamicObject getFieldAss(Object sourBillNumber, Object tarBillNumber) {
        // Both conditions are ANDed, so a rule is found only when source and target bill both
        // match; the enable flag is not checked here.
        QFilter qFilter = new QFilter("srcbill", "=", sourBillNumber);
        qFilter.and(new QFilter("destbill", "=", tarBillNumber));

        return BusinessDataServiceHelper.loadSingleFromCache("mrp_billfieldtransfer",
                qFilter.toArray());
    }

    /**
     * 获取字段转换配置
     *
     * @param tarBillNumber
     *            目标单据标识
     * @param qf
     *            过滤条件
     * @return 字段转换配置
     */
    public static Map<Object, DynamicObject> getFieldAssMap(Object tarBillNumber, QFilter qf) {
        // Unlike getFieldAss, only rules with enable equal to "1" are returned.
        QFilter qFilter = new QFilter("destbill", "=", tarBillNumber);
        qFilter.and("enable", "=", "1");
        // A null qf leaves the filter as target bill plus enable only.
        if (qf != null) {
            qFilter.and(qf);
        }
        return BusinessDataServiceHelper.loadFromCache("mrp_billfieldtransfer", qFilter.toArray());
    }


    /**
     * 获取去掉前缀后的字段集合
     *
     * @param transfLst
     *            字段转换配置
     * @param prefix
     *            字段配置前缀（实体编号）
     * @return 字段集合
     */
    public static Set<String> getFieldSet(List<DynamicObject> transfLst, String prefix) {
        Set<String> fieldSet = new HashSet<>(16);
        for (DynamicObject transf : transfLst) {
            DynamicObjectCollection rows = transf.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                String destentityflag = row.getString("destentityflag");
                // Strips the prefix and its dot, so prefix "entry" and flag "entry.qty" give
                // "qty". Flags without "prefix." (e.g. "entryentity.qty") are left out of the set.
                if (destentityflag != null && destentityflag.startsWith(prefix + ".")) {
                    destentityflag = destentityflag.substring(prefix.length() + 1,
                            destentityflag.length());
                    fieldSet.add(destentityflag);
                }
            }
        }
        return fieldSet;
    }

    /**
     * 获取字段集合
     *
     * @param rowmeta
     *            行元数据
     * @return 字段集合
     */
    public static Set<String> getFieldSet(RowMeta rowmeta) {
        Field[] fields = rowmeta.getFields();
        // Sized at twice the field count so adding every field name should not force the set to
        // grow.
        Set<String> fieldSet = new HashSet<>(fields.length * 2);
        for (Field field : fields) {
            fieldSet.add(field.getName());
        }
        return fieldSet;
    }


    /**
     * 获取字段配置
     *
     * @param transf
     *            字段配置
     * @param destVal
     *            字段标识集合
     */
    public static Set<DynamicObject> getFieldObjSet(DynamicObject transf, Set<String> destVal) {
        Set<DynamicObject> fieldSet = new HashSet<>(16);
        DynamicObjectCollection rows = transf.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            String destentityflag = row.getString("destentityflag");
            // Matching uses the full flag, prefix included, so destVal must hold names such as
            // "entry.qty", not "qty".
            if (destentityflag != null && destVal.contains(destentityflag)) {
                fieldSet.add(row);
            }
        }

        return fieldSet;
    }

    /**
     * 获取字段配置Map
     *
     * @param transf
     *            字段配置
     * @param destVal
     *            字段标识集合
     */
    public static Map<String, DynamicObject> getFieldObjMap(DynamicObject transf,
                                                            Set<String> destVal) {
        Map<String, DynamicObject> fieldMap = new HashMap<>(16);
        DynamicObjectCollection rows = transf.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            String destentityflag = row.getString("destentityflag");
            if (destentityflag != null && destVal.contains(destentityflag)) {
                // If two rows share a flag, the later row in the collection replaces the earlier
                // one in the map.
                fieldMap.put(destentityflag, row);
            }
        }

        return fieldMap;
    }

    /**
     * 获取字段配置Map
     *
     * @param transf
     *            字段配置
     * @param converttypeSet
     *            转换类型集合
     */
    public static Map<String, DynamicObject> getFieldObjMapByType(DynamicObject transf,
                                                                  Set<String> converttypeSet) {
        Map<String, DynamicObject> fieldMap = new HashMap<>(16);
        DynamicObjectCollection rows = transf.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            String destentityflag = row.getString("destentityflag");
            String converttype = row.getString("converttype");
            // Rows are chosen by conversion type, not by flag; a null converttype matches only if
            // converttypeSet contains null.
            if (destentityflag != null && converttypeSet.contains(converttype)) {
                fieldMap.put(destentityflag, row);
            }
        }

        return fieldMap;
    }

    /**
     * 获取拼写SQL的字段sql串
     *
     * @param fieldSet
     *            字段集合
     * @return 查询字段
     */
    public static String getFieldStr(Set<DynamicObject> fieldSet) {
        StringBuilder sbStr = new StringBuilder();
        String fieldStr = "";
        for (DynamicObject field : fieldSet) {
            String destentityflag = field.getString("destentityflag");
            String calculateexc = field.getString("calculateexc");
            // A row with calculateexc "a+b" and flag "entry.qty" adds "a+b as entry.qty,".
            sbStr.append(String.format("%s as %s", calculateexc, destentityflag));
            sbStr.append(",");
        }
        // Drops the trailing comma; an empty set gives "".
        if (sbStr.length() > 0) {
            fieldStr = sbStr.substring(0, sbStr.length() - 1);
        }

        return fieldStr;
    }

    /**
     * 获取拼写SQL的字段sql串
     *
     * @param fieldSet
     *            字段集合
     * @param prefix
     *            前缀（实体编号）
     * @return 查询字段
     */
    public static String getFieldStr(Set<DynamicObject> fieldSet, String prefix) {
        StringBuilder sbStr = new StringBuilder();
        String fieldStr = "";
        for (DynamicObject field : fieldSet) {
            String destentityflag = field.getString("destentityflag");
            String calculateexc = field.getString("calculateexc");
            // Unlike getFieldSet, a flag without the "prefix." start is kept whole rather than
            // skipped, so prefix "entry" turns "entry.qty" into "qty" but leaves "head.no" as is.
            if (destentityflag != null && destentityflag.startsWith(prefix + ".")) {
                destentityflag = destentityflag.substring(prefix.length() + 1,
                        destentityflag.length());
            }
            sbStr.append(String.format("%s as %s", calculateexc, destentityflag));
            sbStr.append(",");
        }
        if (sbStr.length() > 0) {
            fieldStr = sbStr.substring(0, sbStr.length() - 1);
        }
        return fieldStr;
    }

}
