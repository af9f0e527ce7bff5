/*
 * Collects field rules and constants, reports the source fields to query and the target fields it
 * fills, then turns fetched source rows into target rows.
 */
package kd.bd.mpdm.common.directdel.fieldmapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 支持公式的字段映射器：按直接映射、公式取值和给定值规则，把源单的每一行映射为一行目标字段值。
 */
public class FormulaAwareMapper {

    private final List<FieldRule> rules = new ArrayList<>();

    /**
     * Target field to fixed value, in insertion order; adding the same field twice keeps the last
     * value.
     */
    private final Map<String, Object> constRules = new LinkedHashMap<>();

    /**
     * @param srcEntityNumber 源单实体标识；规则自带去掉该实体前缀的源字段路径
     */
    public FormulaAwareMapper(String srcEntityNumber) {
    }

    public void addRule(FieldRule rule) {
        rules.add(rule);
    }

    public void addConstRule(String targetField, Object value) {
        constRules.put(targetField, value);
    }

    public Set<String> getAllSourceFields() {
        Set<String> fields = new LinkedHashSet<>();
        rules.forEach(rule -> fields.addAll(rule.getSourceFields()));
        return fields;
    }

    public Set<String> getAllDestFields() {
        Set<String> fields = new LinkedHashSet<>();
        rules.forEach(rule -> fields.add(rule.getDestField()));
        // Rule targets come first, then constant targets; a field in both appears once.
        fields.addAll(constRules.keySet());
        return fields;
    }

    /**
     * Adds to out one map of target field values per source row, in the rows' order.
     */
    public void applyRules(List<Map<String, Object>> out, List<Map<String, Object>> srcRows) {
        for (Map<String, Object> srcRow : srcRows) {
            Map<String, Object> destRow = new LinkedHashMap<>();
            for (FieldRule rule : rules) {
                destRow.put(rule.getDestField(), rule.apply(srcRow));
            }
            // Constants are written last, so a constant overrides a rule with the same target
            // field.
            destRow.putAll(constRules);
            out.add(destRow);
        }
    }
}
