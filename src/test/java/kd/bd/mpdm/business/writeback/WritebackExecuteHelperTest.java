/*
 * Checks WritebackExecuteHelper, which runs a saved mpdm_writebackrule for a source bill and an
 * operation. The rule pairs demo_srcbill with each demo_destbill whose srcbillno equals the source
 * billno. It then copies mapped values head to head, head to entry rows, entry rows to head, or
 * entry rows to entry rows, as its writeback type says. Entry rows are paired through match-key
 * mappings, and rewrite mappings name the fields written. With full sync, target rows in range
 * that have no source row are removed and unpaired source rows are added, unless a callback
 * chooses the action per row. The tests read autoWriteBack's results from the database and
 * writeBackTarget's from the array it returns.
 */
package kd.bd.mpdm.business.writeback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class WritebackExecuteHelperTest {

    /**
     * Pairs entry rows by material; with QTY, the paired target row's qty is rewritten.
     */
    private static final String BY_MATERIAL = "entryentity.material>destentry.material:KC";
    private static final String QTY = "entryentity.qty>destentry.qty:R";

    /**
     * Kept from the seed so that a test can append source rows that exist only in memory; the
     * helper is handed this object, not a reload.
     */
    private DynamicObject src;

    /**
     * Materials M1..M4; source "S1" (M1, 7) with rows M1:10, M2:5; target 100 for "S1" (M2, 0) with
     * rows M1:0, M2:0, M3:9; target 200 for "S2" with row M1:0.
     */
    @BeforeEach
    void seed() {
        Host.reset();
        List<DynamicObject> objects = new ArrayList<>();
        for (long id = 1; id <= 4; id++) {
            DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
            material.set("id", id);
            material.set("number", "M" + id);
            objects.add(material);
        }
        src = bill("demo_srcbill", 10L, "billno", "S1", "1:7", "entryentity", "1:10", "2:5");
        objects.add(src);
        objects.add(bill("demo_destbill", 100L, "srcbillno", "S1", "2:0", "destentry", "1:0", "2:0", "3:9"));
        objects.add(bill("demo_destbill", 200L, "srcbillno", "S2", "2:0", "destentry", "1:0"));
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /** Rows are "materialId:qty". */
    private static DynamicObject bill(String entity, long id, String noField, String no, String head, String entry,
                                      String... rows) {
        // head sets material and qty on the bill itself, in the same materialId:qty form as the
        // rows.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        bill.set(noField, no);
        fill(bill, head);
        for (String row : rows) {
            fill(bill.getDynamicObjectCollection(entry).addNew(), row);
        }
        return bill;
    }

    private static void fill(DynamicObject object, String materialAndQty) {
        // For example, 1:10 gives material_id 1 and qty 10.
        String[] parts = materialAndQty.split(":");
        object.set("material_id", Long.valueOf(parts[0]));
        object.set("qty", new BigDecimal(parts[1]));
    }

    /**
     * Mappings are "srcflag>destflag:flags" (K match key, R rewrite, C carry on add); a srcflag
     * starting with "=" is a formula.
     */
    private static void rule(String number, String type, boolean fullSync, String range, String... mappings) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("mpdm_writebackrule");
        rule.set("number", number);
        rule.set("srcbill_id", "demo_srcbill");
        rule.set("destbill_id", "demo_destbill");
        rule.set("opevent", "audit");
        rule.set("writebacktype", type);
        rule.set("srcentry", "entryentity");
        rule.set("destentry", "destentry");
        rule.set("fullsync", fullSync);
        rule.set("fullsyncrangeformul_tag", range);
        // Pairs bills by billno to srcbillno, so S1 reaches target 100 and never target 200.
        DynamicObject match = rule.getDynamicObjectCollection("matchentry").addNew();
        match.set("srcfield", "billno");
        match.set("destfield", "srcbillno");
        for (String mapping : mappings) {
            // Splitting on either sign gives three parts, so qty>qty:R becomes qty, qty and R; a
            // field name or formula must therefore contain neither sign.
            String[] parts = mapping.split("[>:]");
            DynamicObject row = rule.getDynamicObjectCollection("mappingentry").addNew();
            if (parts[0].startsWith("=")) {
                row.set("cvttype", "formula");
                // The expression is placed into the JSON text as it is, so it must hold no double
                // quote.
                row.set("calculateexc_tag", "{\"expression\":\"" + parts[0].substring(1) + "\"}");
            } else {
                row.set("srcflag", parts[0]);
            }
            row.set("destflag", parts[1]);
            // Each flag is set by whether its letter appears, so KC gives a match key that is
            // carried on add without being rewritten.
            row.set("ismatchkey", parts[2].contains("K"));
            row.set("isrewrite", parts[2].contains("R"));
            row.set("carryonadd", parts[2].contains("C"));
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static String row(DynamicObject row) {
        // Trailing zeros are stripped so that a qty of 10.00 reads as 10, and toPlainString keeps
        // it from showing as 1E+1.
        return row.getDynamicObject("material").getString("number") + ":"
                + row.getBigDecimal("qty").stripTrailingZeros().toPlainString();
    }

    private static List<String> rows(DynamicObject bill) {
        List<String> rows = new ArrayList<>();
        // Reads the entry rows in collection order.
        bill.getDynamicObjectCollection("destentry").forEach(entry -> rows.add(row(entry)));
        return rows;
    }

    private static DynamicObject dest(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "demo_destbill");
    }

    private void addSourceRow(String row) {
        fill(src.getDynamicObjectCollection("entryentity").addNew(), row);
    }

    @Test
    void eachPairingWritesIntoTheMatchedTarget() {
        rule("WB1", "head_wb_head", false, null, "qty>qty:R");
        WritebackExecuteHelper.autoWriteBack(src, "WB1", "audit");
        // The source head qty 7 replaces target 100's head qty 0, and its head material M2 is
        // untouched; target 200 belongs to S2 and keeps M2:0.
        assertEquals(Arrays.asList("M2:7", "M2:0"), Arrays.asList(row(dest(100L)), row(dest(200L))));

        rule("WB2", "head_wb_entry", false, null, "material>destentry.material:K", "qty>destentry.qty:R");
        WritebackExecuteHelper.autoWriteBack(src, "WB2", "audit");
        // The source head material M1 picks the target row with M1, whose qty becomes the head's
        // 7, while M2 and M3 keep their values.
        assertEquals(Arrays.asList("M1:7", "M2:0", "M3:9"), rows(dest(100L)));

        rule("WB3", "entry_wb_head", false, null, "entryentity.material>material:K", "entryentity.qty>qty:R");
        WritebackExecuteHelper.autoWriteBack(src, "WB3", "audit");
        // Of the source rows M1:10 and M2:5, only M2 matches the target head's material, so the
        // head qty becomes 5.
        assertEquals("M2:5", row(dest(100L)));

        rule("WB4", "entry_wb_entry", false, null, BY_MATERIAL, QTY);
        WritebackExecuteHelper.autoWriteBack(src, "WB4", "audit");
        // Rows pair by material, so M1 and M2 take 10 and 5, and M3, which has no source row,
        // keeps 9.
        assertEquals(Arrays.asList("M1:10", "M2:5", "M3:9"), rows(dest(100L)));
        assertEquals(Arrays.asList("M1:0"), rows(dest(200L)));
    }

    @Test
    void fullSyncAddsAndRemovesRowsInItsRange() {
        addSourceRow("4:8");
        rule("WB5", "entry_wb_entry", true, null, BY_MATERIAL, QTY);
        DynamicObject[] targets = WritebackExecuteHelper.writeBackTarget(src, "WB5", "audit");
        assertEquals(1, targets.length);
        assertEquals(Arrays.asList("M1:10", "M2:5", "M4:8"), rows(targets[0]));
        // M3 is removed and M4 added, and the added row gets seq 4 though it is third in the list,
        // so seq is not renumbered after the removal.
        assertEquals(4, targets[0].getDynamicObjectCollection("destentry").get(2).get("seq"));

        // only rows with qty below 5 are in range, so M3 (9) stays
        rule("WB6", "entry_wb_entry", true, "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"destentry.qty\","
                + "\"compareType\":\"<\",\"value\":[5]}]}}", BY_MATERIAL, QTY);
        // M3 still being present also shows that the earlier writeBackTarget run of WB5 did not
        // save its removal.
        assertEquals(Arrays.asList("M1:10", "M2:5", "M3:9", "M4:8"),
                rows(WritebackExecuteHelper.writeBackTarget(src, "WB6", "audit")[0]));
    }

    @Test
    void fullSyncCallbackChoosesTheActionPerRow() {
        addSourceRow("4:8");
        rule("WB5", "entry_wb_entry", true, null, BY_MATERIAL, QTY);
        WritebackExecuteHelper.autoWriteBack(src, "WB5", "audit", (srcRow, destRow) -> {
            switch (srcRow.getDynamicObject("material").getString("number")) {
                case "M1": return FullSyncAction.WRITEBACK;
                case "M2": return FullSyncAction.DELETE;
                case "M4": return FullSyncAction.ADD;
                default: return null;
            }
        });
        // M1 is written back, M2's target row is deleted and M4 is added, while M3, which WB5
        // alone removes above, stays.
        assertEquals(Arrays.asList("M1:10", "M3:9", "M4:8"), rows(dest(100L)));
    }

    @Test
    void formulaMappingWritesTheEvaluatedValue() {
        rule("WB7", "entry_wb_entry", false, null, BY_MATERIAL, "=qty * 2>destentry.qty:R");
        WritebackExecuteHelper.autoWriteBack(src, "WB7", "audit");
        // The formula is evaluated on each source row, doubling 10 and 5 to 20 and 10; M3 has no
        // source row and keeps 9.
        assertEquals(Arrays.asList("M1:20", "M2:10", "M3:9"), rows(dest(100L)));
    }

    @Test
    void missingRuleAndRepeatedMatchKeyAreRejected() {
        KDBizException noRule = assertThrows(KDBizException.class,
                () -> WritebackExecuteHelper.autoWriteBack(src, "WB4", "audit"));
        // No rule WB4 exists yet in this test, since each test starts again from the seed.
        assertEquals("“demo_srcbill”实体的操作“audit”对应的反写配置“WB4”未找到，请联系管理员。", noRule.getMessage());

        addSourceRow("1:3");
        rule("WB4", "entry_wb_entry", false, null, BY_MATERIAL, QTY);
        KDException repeated = assertThrows(KDException.class,
                () -> WritebackExecuteHelper.autoWriteBack(src, "WB4", "audit"));
        assertEquals("writeback_match_key_repeat", repeated.getErrorCode().getCode());
        // Two source rows now share M1, so the rule fails on the repeated key and target 100 is
        // left unchanged.
        assertEquals(Arrays.asList("M1:0", "M2:0", "M3:9"), rows(dest(100L)));
    }
}
