/*
 * Tests the field-transfer engine, which maps source bill rows into destination rows according to
 * an mrp_billfieldtransfer rule. Each test seeds one manufacturing order with two entries and an
 * enabled rule from pom_mftorder to pom_mftstock. DataTransferLoader reads and converts the
 * order's rows by the rule's entries, while TransferFieldUtils looks up rules and turns their
 * entries into field sets, maps and select strings. The convert types used here are 0, which
 * copies a source field, 1, which evaluates an expression over source fields, and 3, which takes
 * the expression text as the value; type 2 is rejected.
 */
package kd.bd.mpdm.business.fieldtransferengin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class FieldTransferTest {

    /**
     * The enabled rule saved by seed; other lookups are compared against its primary key.
     */
    private DynamicObject rule;

    /** Order "MO-1" (id 1) with entries of qty 10 and 3; rule pom_mftorder to pom_mftstock. */
    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("id", 1L);
        order.set("billno", "MO-1");
        for (int qty : new int[]{10, 3}) {
            // Two entry rows give two destination rows, one for each entry.
            order.getDynamicObjectCollection("treeentryentity").addNew().set("qty", new BigDecimal(qty));
        }
        // Each row is convert type, source field, destination field and expression JSON; demandqty
        // is qty * 2, so entries 10 and 3 give 20 and 6.
        rule = newRule("1", new String[][]{
                {"0", "billno", "srcbillno", null},
                {"0", "pom_mftorder.id", "orderid", null},
                {"1", null, "stockentry.demandqty", "{\"expression\":\"treeentryentity.qty * 2\"}"},
                {"3", null, "stockentry.processseq", "{\"expression\":\"100\"}"},
                {"3", null, "remark", "{\"expression\":\"ABC\"}"}});
        SaveServiceHelper.save(new DynamicObject[]{order, rule});
    }

    private static DynamicObject newRule(String enable, String[][] rows) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("mrp_billfieldtransfer");
        rule.set("srcbill_id", "pom_mftorder");
        rule.set("destbill_id", "pom_mftstock");
        // enable is stored as text: "1" for an enabled rule and "0" for a disabled one.
        rule.set("enable", enable);
        for (String[] row : rows) {
            DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
            entry.set("converttype", row[0]);
            entry.set("sourcefieldflag", row[1]);
            entry.set("destfieldflag", row[2]);
            entry.set("calculateexc_tag", row[3]);
        }
        return rule;
    }

    private static String text(Map<String, Object> row) {
        Map<String, Object> plain = new LinkedHashMap<>(row);
        // BigDecimal values are normalised, so 20.00 and 20 print the same; other values keep
        // their own toString.
        plain.replaceAll((k, v) -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        return plain.toString();
    }

    @Test
    void sourceRowsAreMappedByTheRule() {
        DataTransferLoader loader = new DataTransferLoader("pom_mftorder", "pom_mftstock");
        // loadDestData reads the source rows that match the filters and returns one map for each
        // destination row.
        List<Map<String, Object>> rows = loader.loadDestData(Collections.singletonList(new QFilter("billno", "=", "MO-1")));

        List<String> texts = new ArrayList<>();
        rows.forEach(row -> texts.add(text(row)));
        // Sorting means the comparison does not depend on row order.
        Collections.sort(texts);
        assertEquals(Arrays.asList(
                "{srcbillno=MO-1, orderid=1, demandqty=20, processseq=100, remark=ABC}",
                "{srcbillno=MO-1, orderid=1, demandqty=6, processseq=100, remark=ABC}"), texts);
        // The constant 100 comes back as a Long, a type that text() would have hidden.
        assertEquals(100L, rows.get(0).get("processseq"));
        // Destination keys lose their entry prefix, so stockentry.demandqty becomes demandqty, and
        // they stay in rule order.
        assertEquals(Arrays.asList("srcbillno", "orderid", "demandqty", "processseq", "remark"),
                new ArrayList<>(loader.getDestFields()));
    }

    @Test
    void unsupportedConvertTypeIsRejected() {
        DataTransferLoader loader = new DataTransferLoader("pom_mftorder", "pom_mftstock");
        // setBillFieldTransfer replaces the rule the loader would otherwise look up; here the
        // replacement has a single type-2 row.
        loader.setBillFieldTransfer(newRule("1", new String[][]{{"2", "billno", "srcbillno", null}}));
        KDBizException e = assertThrows(KDBizException.class,
                () -> loader.loadDestData(Collections.singletonList(new QFilter("billno", "=", "MO-1"))));
        // The message is compared exactly, so rewording it breaks this test.
        assertEquals("请检查所对应的实体字段映射配置，暂不支持该种类型的解析。", e.getMessage());
    }

    @Test
    void configsAreLookedUpByBillsAndEnable() {
        // A disabled rule between the same two bills must not be found by either lookup.
        DynamicObject disabled = newRule("0", new String[0][]);
        SaveServiceHelper.save(new DynamicObject[]{disabled});
        // getFieldAss finds the one enabled rule for this source and destination bill.
        assertEquals(rule.getPkValue(), TransferFieldUtils.getFieldAss("pom_mftorder", "pom_mftstock").getPkValue());
        // With no extra filter, the map for destination pom_mftstock holds only the enabled rule's
        // id.
        assertEquals(Collections.singleton(rule.getPkValue()), TransferFieldUtils.getFieldAssMap("pom_mftstock", null).keySet());
        // The extra srcbill filter narrows the lookup, and no rule has pom_mftstock as its source,
        // so the map is empty.
        assertEquals(0, TransferFieldUtils.getFieldAssMap("pom_mftstock", new QFilter("srcbill", "=", "pom_mftstock")).size());
    }

    @Test
    void fieldSetsMapsAndSelectStrings() {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("mrp_billfieldtransfer");
        // Each row is destentityflag, converttype and calculateexc.
        String[][] rows = {{"entry.qty", "1", "a+b"}, {"entryentity.price", "0", "p"}, {"remark", "3", "'x'"}};
        for (String[] row : rows) {
            DynamicObject entry = cfg.getDynamicObjectCollection("entryentity").addNew();
            entry.set("destentityflag", row[0]);
            entry.set("converttype", row[1]);
            entry.set("calculateexc", row[2]);
        }
        // Only fields under the given entry count, without their prefix: entry.qty gives qty, and
        // entryentity.price is skipped even though it begins with the same letters.
        assertEquals(Collections.singleton("qty"), TransferFieldUtils.getFieldSet(Collections.singletonList(cfg), "entry"));
        // The RowMeta overload returns the field names of the meta.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), TransferFieldUtils.getFieldSet(
                new RowMeta(new Field[]{new Field("a", DataType.StringType), new Field("b", DataType.StringType)})));

        Set<String> wanted = new HashSet<>(Arrays.asList("entry.qty", "entryentity.price"));
        // Both calls keep the config entries whose destentityflag is in the wanted set.
        assertEquals(2, TransferFieldUtils.getFieldObjSet(cfg, wanted).size());
        assertEquals(wanted, TransferFieldUtils.getFieldObjMap(cfg, wanted).keySet());
        // Keeps the rows whose converttype is 1 or 3, keyed by destination flag.
        Map<String, DynamicObject> byType = TransferFieldUtils.getFieldObjMapByType(cfg, new HashSet<>(Arrays.asList("1", "3")));
        assertEquals(new HashSet<>(Arrays.asList("entry.qty", "remark")), byType.keySet());

        Set<DynamicObject> qty = Collections.singleton(byType.get("entry.qty"));
        // Each select string pairs the expression with an alias: the full flag, or, when an entry
        // is given, the flag without that entry's prefix.
        assertEquals("a+b as entry.qty", TransferFieldUtils.getFieldStr(qty));
        assertEquals("a+b as qty", TransferFieldUtils.getFieldStr(qty, "entry"));
        // entryentity.price is not under entry, so its full flag stays as the alias even though
        // entry is passed.
        assertEquals("p as entryentity.price", TransferFieldUtils.getFieldStr(
                TransferFieldUtils.getFieldObjSet(cfg, Collections.singleton("entryentity.price")), "entry"));
        // An empty set gives an empty string, not null.
        assertEquals("", TransferFieldUtils.getFieldStr(new HashSet<>()));
    }
}
