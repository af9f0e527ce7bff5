// Stand-in for the host platform's BOTP convert service. Each selected source bill gives one
// target bill: head fields and the rows of the selected source entry are copied into fields of the
// same name (ids aside), and a conversion rule (botp/<ruleId>.json: "sourceEntry", "targetEntry",
// and "head"/"entry" maps of target field to source field) adds its own field pairs, and may list in
// "entryExclude" the entry fields it does not carry, which keep their defaults. Only the
// selected entry rows are taken; a row without an entry key takes all rows of the rule's source
// entry. The target takes its bill number from the coding rule of its entity (CodeRuleServiceHelper),
// or, where the entity has no rule, its own new id. It is saved when the arguments ask for it, and
// the source-to-target link is recorded (stand-in entity standin_botplink). A source bill that does
// not exist, or an unknown rule, fails with a report.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import standin.Metadata;
import standin.Orm;
import standin.Recorder;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        Recorder.record("push " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber() + " rule "
                + args.getRuleId());
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = rule(args.getRuleId());
        Map<Object, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>()).add(row);
        }
        MainEntityType sourceType = Metadata.get(args.getSourceEntityNumber());
        MainEntityType targetType = Metadata.get(args.getTargetEntityNumber());
        for (Map.Entry<Object, List<ListSelectedRow>> bill : rowsByBill.entrySet()) {
            SourceBillReport report = new SourceBillReport(bill.getKey());
            result.getBillReports().add(report);
            DynamicObject source = Orm.loadById(sourceType, bill.getKey());
            if (rule == null) {
                report.getFailMessages().add("转换规则不存在：" + args.getRuleId());
                continue;
            }
            if (source == null) {
                report.getFailMessages().add("源单不存在：" + bill.getKey());
                continue;
            }
            DynamicObject target = new DynamicObject(targetType);
            copy(source, target, rule.getJSONObject("head"), null);
            if (target.containsProperty("billstatus")) {
                target.set("billstatus", "A");
            }
            String sourceEntry = rule.getString("sourceEntry");
            if (sourceEntry != null) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(rule.getString("targetEntry"));
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
                    if (selected(bill.getValue(), sourceEntry, sourceRow.getPkValue())) {
                        copy(sourceRow, targetRows.addNew(), rule.getJSONObject("entry"), rule.getJSONArray("entryExclude"));
                    }
                }
            }
            target.set("id", standin.Database.newIds(1)[0]);
            if (target.containsProperty("billno")) {
                String number = CodeRuleServiceHelper.getNumber(targetType.getName(), target, null);
                target.set("billno", number != null ? number : String.valueOf(target.getPkValue()));
            }
            if (args.isAutoSave()) {
                Orm.save(target);
            }
            DynamicObject link = new DynamicObject(Metadata.get("standin_botplink"));
            link.set("sbillentity", sourceType.getName());
            link.set("sbillid", bill.getKey());
            link.set("tbillentity", targetType.getName());
            link.set("tbillid", target.getPkValue());
            Orm.save(link);
            result.getTargets().add(target);
        }
        return result;
    }

    private static JSONObject rule(String ruleId) {
        String path = "botp/" + ruleId + ".json";
        return ruleId == null || ruleId.isEmpty() || Metadata.class.getClassLoader().getResource(path) == null ? null
                : JSON.parseObject(Metadata.readResource(path));
    }

    private static boolean selected(List<ListSelectedRow> rows, String entry, Object rowPk) {
        for (ListSelectedRow row : rows) {
            if (row.getEntryEntityKey() == null || row.getEntryEntityKey().isEmpty()
                    || entry.equalsIgnoreCase(row.getEntryEntityKey()) && rowPk.equals(row.getEntryPrimaryKeyValue())) {
                return true;
            }
        }
        return false;
    }

    /** Fields of the same name but the excluded ones, then the rule's target-to-source pairs; ids and entries stay. */
    private static void copy(DynamicObject source, DynamicObject target, JSONObject pairs, JSONArray excluded) {
        DynamicObjectType targetType = target.getDataEntityType();
        for (IDataEntityProperty property : targetType.getProperties()) {
            if (property != targetType.getPrimaryKey() && !(property instanceof EntryProp)
                    && (excluded == null || !excluded.contains(property.getName()))
                    && source.getDataEntityType().getProperty(property.getName()) != null
                    && !(source.getDataEntityType().getProperty(property.getName()) instanceof EntryProp)) {
                target.set(property.getName(), source.get(property.getName()));
            }
        }
        if (pairs != null) {
            for (String field : pairs.keySet()) {
                target.set(field, source.get(pairs.getString(field)));
            }
        }
    }
}
