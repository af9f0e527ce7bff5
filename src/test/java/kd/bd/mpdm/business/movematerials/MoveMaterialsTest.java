/*
 * Checks the material-move helpers against a reset in-memory host holding one seeded component
 * list. QueryStockHelper reads list rows by entry id, either as a DataSet or as a map per entry.
 * MoveMaterialsNumHelper turns those rows into movable and move quantities. Other cases cover
 * saving move bills, filtering order entries, choosing entity names by production domain and
 * rebuilding a form's stock grid. Quantities are compared as plain strings without trailing zeros.
 */
package kd.bd.mpdm.business.movematerials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Database;
import standin.FormView;
import standin.Host;
import standin.Recorder;

class MoveMaterialsTest {

    /**
     * Aliases map each list-entry quantity to a short name; queryStockDataSet returns one column
     * per alias, which is why an empty result still has 7 fields.
     */
    private static final String QTY = "stockentry.wipqty wipqty,stockentry.actissueqty actissueqty,"
            + "stockentry.feedingqty feedingqty,stockentry.rejectedqty rejectedqty,stockentry.demandqty demandqty,"
            + "stockentry.unissueqty unissueqty,stockentry.extraratioqty extraratioqty";
    /**
     * The fields that the move-quantity rule reads: the stock's base quantity, the row's demand,
     * its operation keys and the order entry that finds the process plan.
     */
    private static final String RATIO = "baseqty productbaseqty,stockentry.demandqty demandqty,"
            + "stockentry.processseq processseq,stockentry.oprno oprno,orderentryid";

    /**
     * Stock 500 "S001" (base qty 3, order entry 700): entry 1001 (material 77, demand 8, wip 5,
     * issued 10, fed 2, rejected 1, unissued 4, extra-ratio 12, process 1/0020) and entry 1002
     * (demand 6, the rest empty). Process plan of order entry 700: operation 1/0020 with 6 planned,
     * 1 finished.
     */
    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("id", 77L);
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        stock.set("id", 500L);
        stock.set("billno", "S001");
        stock.set("baseqty", new BigDecimal(3));
        stock.set("orderentryid", 700L);
        // Entry 1001 carries every quantity, so each case in the movable-quantity table can be
        // traced to one seeded number.
        DynamicObject line = stockLine(stock, 1001L, 8);
        line.set("materialid_id", 77L);
        String[] qtys = {"wipqty", "actissueqty", "feedingqty", "rejectedqty", "unissueqty", "extraratioqty"};
        int[] values = {5, 10, 2, 1, 4, 12};
        for (int i = 0; i < qtys.length; i++) {
            line.set(qtys[i], new BigDecimal(values[i]));
        }
        line.set("processseq", "1");
        line.set("oprno", "0020");
        // Entry 1002 has only a demand of 6, so its sums go below zero and it has no operation on
        // the plan.
        stockLine(stock, 1002L, 6);
        // The process plan is matched to the list through mftentryseq 700, the list's order entry
        // id; its one operation has the same keys 1/0020 as entry 1001.
        DynamicObject tech = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        tech.set("mftentryseq", 700L);
        DynamicObject opr = tech.getDynamicObjectCollection("oprentryentity").addNew();
        opr.set("oprparent", "1");
        opr.set("oprno", "0020");
        opr.set("oprbaseqty", new BigDecimal(6));
        opr.set("oprfinishbaseqty", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{material, stock, tech});
    }

    private static DynamicObject stockLine(DynamicObject stock, long id, int demand) {
        DynamicObject line = stock.getDynamicObjectCollection("stockentry").addNew();
        line.set("id", id);
        line.set("demandqty", new BigDecimal(demand));
        return line;
    }

    private static Row stockRow(long entryId, String fields) {
        // The DataSet is closed before the row is used; the assertions rely on the row staying
        // readable after that.
        try (DataSet dataSet = QueryStockHelper.queryStockDataSet("pom_mftstock", Collections.singletonList(entryId), fields)) {
            return dataSet.next();
        }
    }

    private static String qty(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Each line is given as "stock entry id:line type:movable qty", for example "1001:A:0". The
     * bill always carries 10 pairs, the amount that getMoveqty divides.
     */
    private static DynamicObject moveBill(long id, String type, String outType, String... lines) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_movebill");
        bill.set("id", id);
        bill.set("productiondomain", "A");
        bill.set("movematerialstype", type);
        bill.set("transferouttype", outType);
        bill.set("movematerialspairs", BigDecimal.TEN);
        for (String line : lines) {
            String[] parts = line.split(":");
            DynamicObject row = bill.getDynamicObjectCollection("moveentryentity").addNew();
            row.set("stockentryid", Long.valueOf(parts[0]));
            row.set("linetype", parts[1]);
            row.set("canmoveqty", new BigDecimal(parts[2]));
        }
        return bill;
    }

    /**
     * The movable quantity depends on the move type, the transfer-out type and the line type. The
     * Row overload and the Map overload must agree for every case.
     */
    @Test
    void canMoveQtyFollowsTypeTransferTypeAndLineType() {
        // Each case is move type, transfer-out type, line type and expected result. For A/B/A,
        // issued + fed − rejected − demand = 10 + 2 − 1 − 8 = 3.
        Row row = stockRow(1001L, QTY);
        String[][] cases = {
                {"A", "A", "A", "5"}, {"A", "C", "A", "5"}, {"A", "B", "A", "3"}, {"A", "D", "A", "0"},
                {"A", "A", "B", "4"}, {"B", "A", "B", "1"}, {"B", "C", "B", "1"}, {"B", "B", "B", "5"},
                {"B", "A", "A", "5"}};
        // 1001 is asked for twice; the map still has one entry for it.
        Map<Long, Map<String, BigDecimal>> maps = QueryStockHelper.getEntryIdAndMap("pom_mftstock",
                Arrays.asList(1001L, 1002L, 1001L));
        for (String[] c : cases) {
            String name = String.join("/", c);
            assertEquals(c[3], qty(MoveMaterialsNumHelper.getCanmoveqty(c[0], c[1], row, c[2])), name);
            assertEquals(c[3], qty(MoveMaterialsNumHelper.getCanmoveqty(c[0], c[1], maps.get(1001L), c[2])), name);
        }
        // entry 1002: 0 + 0 - 0 - 6 is below zero; entry 4040 does not exist
        assertEquals(BigDecimal.ZERO, MoveMaterialsNumHelper.getCanmoveqty("A", "B", maps.get(1002L), "A"));
        // An entry id that has no stored row gives a null map, and the result is zero.
        assertEquals(BigDecimal.ZERO, MoveMaterialsNumHelper.getCanmoveqty("A", "A", maps.get(4040L), "A"));
    }

    /**
     * With null fields, queryStockDataSet returns default columns joined from the order entry, the
     * material master and the list header.
     */
    @Test
    void theDefaultColumnsReadTheOrderEntryAndTheMaterialsMasters() {
        // The raw SQL writes order-entry seq 3, master id 70 and the order number straight into
        // the tables, since nothing else in the seed sets them.
        Database.update("INSERT INTO t_pom_mftorderentry (fentryid, fseq) VALUES (700, 3)");
        Database.update("UPDATE t_bd_material SET fmasterid = 70 WHERE fid = 77");
        Database.update("UPDATE t_pom_mftstock SET forderno = 'MO-7', fproductid = 77 WHERE fid = 500");
        Row row = stockRow(1001L, null);
        assertEquals(Arrays.asList("MO-7", 3, 70L, 70L, "S001", 1, 1001L, 500L), Arrays.asList(row.get("orderbillno"),
                row.get("orderseq"), row.get("productmasterid"), row.get("materialmasterid"), row.get("stockbillno"),
                row.get("stockseq"), row.get("stockentryid"), row.get("stockid")));
    }

    /**
     * Move quantity = pairs ÷ remaining base quantity × row demand; it applies only for line type
     * B with transfer-out type C.
     */
    @Test
    void moveQtyIsPairsOverRemainingBaseQtyTimesDemand() {
        DynamicObject bill = moveBill(9L, "A", "C");
        AbstractFormDataModel model = new AbstractFormDataModel(bill) { };
        BigDecimal can = new BigDecimal(99);
        // the process plan leaves 6 - 1 = 5 of operation 1/0020: 10 / 5 * 8
        assertEquals("16", qty(MoveMaterialsNumHelper.getMoveqty(model, stockRow(1001L, RATIO), "B", can)));
        // no operation on the line: the stock's base quantity 3, 10 / 3 = 3.33, times 6
        assertEquals("19.98", qty(MoveMaterialsNumHelper.getMoveqty(model, stockRow(1002L, RATIO), "B", can)));
        // Line type A gives back the passed movable quantity unchanged.
        assertEquals(can, MoveMaterialsNumHelper.getMoveqty(model, stockRow(1002L, RATIO), "A", can));
        // Transfer-out type A also gives back the passed movable quantity, even for line type B.
        bill.set("transferouttype", "A");
        assertEquals(can, MoveMaterialsNumHelper.getMoveqty(model, stockRow(1002L, RATIO), "B", can));

        DynamicObject stock = BusinessDataServiceHelper.loadSingle(500L, "pom_mftstock");
        // A base quantity of zero gives 0 and does not divide by zero.
        stock.set("baseqty", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{stock});
        bill.set("transferouttype", "C");
        assertEquals("0", qty(MoveMaterialsNumHelper.getMoveqty(model, stockRow(1002L, RATIO), "B", can)));
    }

    /**
     * updateCanMoveQty recomputes each line and saves only bills whose lines changed. A bill with
     * id 0 is treated as new and saved with a generated id.
     */
    @Test
    void updateCanMoveQtySavesOnlyChangedBills() {
        // Bill 9 starts with 0 on entry 1001 and 2 on entry 4040, which has no list row; the
        // recomputed values are 5 and 0.
        DynamicObject stored = moveBill(9L, "A", "A", "1001:A:0", "4040:A:2");
        // Line type B takes 4 here, entry 1001's unissued quantity.
        DynamicObject fresh = moveBill(0L, "A", "A", "1001:B:0");
        // This bill already holds the 5 that would be computed, so it is never saved and loading
        // id 11 finds nothing.
        DynamicObject unchanged = moveBill(11L, "A", "A", "1001:A:5");
        MoveMaterialsNumHelper.updateCanMoveQty(Arrays.asList(stored, fresh, unchanged));

        DynamicObjectCollection lines = BusinessDataServiceHelper.loadSingle(9L, "demo_movebill")
                .getDynamicObjectCollection("moveentryentity");
        assertEquals("5", qty(lines.get(0).getBigDecimal("canmoveqty")));
        assertEquals("0", qty(lines.get(1).getBigDecimal("canmoveqty")));
        assertNotEquals(0L, fresh.getLong("id"));
        assertEquals("4", qty(BusinessDataServiceHelper.loadSingle(fresh.getPkValue(), "demo_movebill")
                .getDynamicObjectCollection("moveentryentity").get(0).getBigDecimal("canmoveqty")));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(11L, "demo_movebill"));
    }

    /**
     * Only entries with plan status C and business status A are kept; id 14 is not stored at all
     * and is dropped too.
     */
    @Test
    void onlyReleasedNormalOrderEntriesPass() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        String[][] entries = {{"11", "C", "A"}, {"12", "B", "A"}, {"13", "C", "B"}};
        for (String[] e : entries) {
            DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
            entry.set("id", Long.valueOf(e[0]));
            entry.set("planstatus", e[1]);
            entry.set("bizstatus", e[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        assertEquals(Collections.singleton(11L), QueryOrderHelper.filterOrderEntryIds(
                new HashSet<>(Arrays.asList(11L, 12L, 13L, 14L)), "pom_mftorder"));
    }

    /**
     * The 120 ids plus the first 30 again make 150 ids. Every row must still come back exactly
     * once.
     */
    @Test
    void stockEntriesAreReadInBatchesAndOnceEach() {
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        List<Long> ids = new ArrayList<>();
        for (long id = 5001L; id <= 5120L; id++) {
            stockLine(stock, id, 1);
            ids.add(id);
        }
        SaveServiceHelper.save(new DynamicObject[]{stock});
        ids.addAll(ids.subList(0, 30));
        List<Long> read = new ArrayList<>();
        try (DataSet dataSet = QueryStockHelper.queryStockDataSet("pom_mftstock", ids, "stockentry.id stockentryid")) {
            dataSet.forEach(row -> read.add(row.getLong("stockentryid")));
        }
        assertEquals(120, read.size());
        assertEquals(new HashSet<>(ids), new HashSet<>(read));
        // An empty id list returns an empty DataSet whose columns still follow the field list, so
        // callers can read its metadata.
        try (DataSet none = QueryStockHelper.queryStockDataSet("pom_mftstock", new ArrayList<>(), QTY)) {
            assertTrue(none.isEmpty());
            assertEquals(7, none.getRowMeta().getFieldCount());
        }
    }

    /**
     * The production domain on the first data entity decides the order entity, and an empty array
     * falls back to pom_mftorder. A null domain gives pom_mftstock.
     */
    @Test
    void productionDomainChoosesTheEntities() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_movebill");
        bill.set("productiondomain", "c");
        assertEquals("om_mftorder", GetEntityNameHelper.getOrderEntityNameByDataEntities(
                new ExtendedDataEntity[]{new ExtendedDataEntity(bill, 0, 0)}));
        assertEquals("pom_mftorder", GetEntityNameHelper.getOrderEntityNameByDataEntities(new ExtendedDataEntity[0]));
        assertEquals("prop_mftstock", GetEntityNameHelper.getStockEntityNameByDomain("e"));
        assertEquals("pom_mftstock", GetEntityNameHelper.getStockEntityNameByDomain(null));
    }

    /**
     * The grid is cleared and refilled in the order of the given ids; ids without a list row are
     * skipped and the view is updated once.
     */
    @Test
    void stockGridIsRebuiltInTheGivenOrder() {
        DynamicObject bill = moveBill(9L, "A", "A");
        // This row must be removed, which is why the grid ends with exactly two rows.
        bill.getDynamicObjectCollection("stockentry").addNew().set("estockbillno", "OLD");
        ShowStockEntryHelper.showStockEntryByEntryIds(new FormView("demo_movebill", new AbstractFormDataModel(bill) { }),
                Arrays.asList(1002L, 9999L, 1001L));

        DynamicObjectCollection grid = bill.getDynamicObjectCollection("stockentry");
        assertEquals(2, grid.size());
        // Entry 1002 comes first, with seq 2 and no material (0); entry 1001 follows with material
        // 77. Demand is read as a string.
        Object[][] expected = {{"S001", 2, 500L, 0L, "6"}, {"S001", 1, 500L, 77L, "8"}};
        for (int i = 0; i < expected.length; i++) {
            DynamicObject row = grid.get(i);
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(row.get("estockbillno"), row.get("estockseq"),
                    row.get("estockid"), row.get("ematerialid_id"), row.getString("edemandqty")));
        }
        // Recorder lists the view calls; exactly one grid refresh must happen.
        assertEquals(Collections.singletonList("updateView demo_movebill stockentry"), Recorder.calls());
    }
}
