/*
 * Holds one mapping rule with its target field and the query paths of the source fields it reads,
 * computed once at construction. FormulaAwareMapper collects these paths for the query and calls
 * apply on each fetched row, whose keys must be exactly these paths.
 */
package kd.bd.mpdm.common.directdel.fieldmapping;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.directdel.helper.FieldMapperFetchDataHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.FormulaEngine;

/**
 * 字段映射规则：目标字段取源单字段的值（直接映射），或取以源单字段为变量的公式的值（公式取值）。
 * 源字段路径可带源单实体标识前缀（如 pom_mftorder.billno），查询时去掉该前缀。
 */
public class FieldRule {

    private final String destField;

    /**
     * Null marks a direct rule; apply branches on it.
     */
    private final String expression;

    /** Variable (or, for a direct rule, the source field) as written, to the source path queried. */
    private final Map<String, String> sourcePaths = new LinkedHashMap<>();

    /**
     * 直接映射
     */
    public FieldRule(String destField, String srcField, MainEntityType srcType) {
        this.destField = FieldMapperFetchDataHelper.getRealTargetField(destField);
        this.expression = null;
        sourcePaths.put(srcField, sourcePath(srcField, srcType));
    }

    /**
     * 公式取值：公式中的变量即源单字段，其查询路径加入 vars
     */
    public FieldRule(String destField, String expression, Set<String> vars, MainEntityType srcType) {
        this.destField = FieldMapperFetchDataHelper.getRealTargetField(destField);
        this.expression = expression;
        // Each variable is stripped of the source-entity prefix; a variable repeated in the
        // formula is kept once by the map.
        for (String var : FormulaEngine.extractVariables(expression)) {
            sourcePaths.put(var, sourcePath(var, srcType));
        }
        // The caller's vars set receives the stripped paths, not the variable names.
        vars.addAll(sourcePaths.values());
    }

    private static String sourcePath(String field, MainEntityType srcType) {
        String prefix = srcType.getName() + ".";
        // A field without this prefix, or with another entity's prefix, is queried as written.
        return field.startsWith(prefix) ? field.substring(prefix.length()) : field;
    }

    public String getDestField() {
        return destField;
    }

    /** The source fields the rule reads, as query paths. */
    public Set<String> getSourceFields() {
        return new LinkedHashSet<>(sourcePaths.values());
    }

    /** The target value for one source row (source path to value). */
    public Object apply(Map<String, Object> srcRow) {
        if (expression == null) {
            return srcRow.get(sourcePaths.values().iterator().next());
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // Parameters keep the variable names as written but take values by path: with source
        // entity pom_mftorder, variable pom_mftorder.qty reads the row's qty.
        sourcePaths.forEach((var, path) -> params.put(var, srcRow.get(path)));
        return FormulaEngine.execExcelFormula(expression, params);
    }
}
