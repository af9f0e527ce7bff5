/*
 * Checks StockCulUtils against an in-memory host that is reset before every test, so each case
 * starts from one fixed pair of orders and one component list. The main path splits old entry 11
 * into new entry 12 through the private split helper, then reads the lists back by order entry to
 * check the copied list and the reduced old one. Other cases cover failed saves and pushes,
 * re-expansion from a BOM on the schedule path, the split log, lookup by entry and the
 * replacement-group check. The helpers qty and q turn every quantity into plain text without
 * trailing zeros, so the assertions compare strings.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.mftorder.MftOrderData.d;
import static kd.bd.mpdm.business.mftorder.MftOrderData.save;
import static kd.bd.mpdm.business.mftorder.MftOrderData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

class StockCulUtilsTest {

    /**
     * Both orders are rebuilt by seed before each test; a test may replace newOrder before it
     * calls split, and split reads these fields as they stand then.
     */
    private DynamicObject oldOrder;
    private DynamicObject newOrder;

    /**
     * Order 1 entry 11 (already reduced to 60) split into order 2 entry 12 (40), both of org 200
     * with inward org 300; component list 21 of entry 11: one row of 2 per unit, 200 demanded,
     * 50 issued.
     */
    @BeforeEach
    void seed() {
        // Clears every stored entity and recorded call, so saves made by one test cannot be found
        // by queries in the next.
        Host.reset();
        MftOrderData.seedOrgs();
        // Transaction type 10 is used by both orders and by the list; later tests save id 10 or 11
        // again to give it other flags.
        save("mpdm_transactiontype", "id", 10L, "stockmaterials", "A");
        save("bd_material", "id", 400L);
        save("bd_material", "id", 420L);
        oldOrder = order("pom_mftorder", 1L, 11L, 60);
        newOrder = order("pom_mftorder", 2L, 12L, 40);
        // The list belongs to old entry 11 only, so entry 12 has no list until split creates one.
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        set(stock, "id", 21L, "billno", "S21", "billstatus", "C", "org", 200L, "orderid", 1L, "orderentryid", 11L, "transactiontypeid", 10L);
        set(stock.getDynamicObjectCollection("stockentry").addNew(), "materialid", 410L, "qtytype", "A", "useratio",
                BigDecimal.valueOf(100), "qtynumerator", BigDecimal.valueOf(2), "qtydenominator", BigDecimal.ONE, "demandqty",
                BigDecimal.valueOf(200), "actissueqty", BigDecimal.valueOf(50));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{stock});
    }

    /**
     * Saves an approved order of org 200 with a single tree entry whose qty and base qty are
     * equal, so quantity ratios need no unit conversion.
     */
    private static DynamicObject order(String entity, long id, long entryId, int qty) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        set(order, "id", id, "billno", "MO" + id, "billstatus", "C", "org", 200L, "transactiontype", 10L);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        set(entry, "id", entryId, "qty", BigDecimal.valueOf(qty), "baseqty", BigDecimal.valueOf(qty));
        set(entry, "auxptyqty", BigDecimal.ZERO, "inwardept", 300L, "producttype", "C");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    /**
     * Always returns the first tree entry, since order builds exactly one.
     */
    private static DynamicObject entry(DynamicObject order) {
        return order.getDynamicObjectCollection("treeentryentity").get(0);
    }

    private void split(boolean mps) {
        split(mps, null);
    }

    /**
     * The maps are keyed the way the utility reads them: new entries and old orders by old entry
     * id 11, new orders by the primary key of the new entry (12).
     */
    private void split(boolean mps, SplitModel model) {
        Set<Object> old = Collections.singleton(11L);
        Map<Object, List<DynamicObject>> newEntries = Collections.singletonMap(11L, Collections.singletonList(entry(newOrder)));
        Map<Object, DynamicObject> newOrders = Collections.singletonMap(entry(newOrder).getPkValue(), newOrder);
        Map<Object, DynamicObject> oldOrders = Collections.singletonMap(11L, oldOrder);
        // A given SplitModel takes precedence over the mps flag, so the push-failure test always
        // goes through the model overload.
        if (model != null) {
            StockCulUtils.generateStockByOrder(old, newEntries, newOrders, oldOrders, Collections.emptyList(), model);
        } else if (mps) {
            StockCulUtils.generateStockByOrderMps(old, newEntries, newOrders, oldOrders, Collections.emptyList());
        } else {
            StockCulUtils.generateStockByOrder(old, newEntries, newOrders, oldOrders, Collections.emptyList());
        }
    }

    private static DynamicObject stockOf(long entryId) {
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter("orderentryid", "=", entryId).toArray());
        // Fails the test unless exactly one list exists for the entry, which also shows that a
        // split adds no second list to entry 11.
        assertEquals(1, stocks.length);
        return stocks[0];
    }

    /**
     * Reads only the first list row; every list in these tests has one row.
     */
    private static String qty(DynamicObject stock, String field) {
        return q(stock.getDynamicObjectCollection("stockentry").get(0).getBigDecimal(field));
    }

    /**
     * Stripping zeros makes 80 and 80.0000 both read "80"; toPlainString keeps 100, which would
     * strip to 1E+2, from printing in exponent form.
     */
    private static String q(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * The list copied to the new entry follows the new quantity and the old list follows the
     * reduced one.
     */
    @Test
    void aSplitOrderGetsANewListFromTheOldOneAndTheOldListFollowsTheReducedQuantity() {
        split(false);
        DynamicObject created = stockOf(12L);
        assertEquals("A", created.getString("billstatus"));
        assertEquals(2L, created.getLong("orderid"));
        // The new list's bill number is built from the new entry id 12, not from the old list's
        // number S21.
        assertEquals("mo_12", created.getString("billno"));
        assertEquals("0", qty(created, "actissueqty"));
        // 40 units on entry 12 times 2 per unit gives 80; nothing is issued yet, so unissued
        // equals demand.
        assertEquals("80", qty(created, "demandqty"));
        assertEquals("80", qty(created, "unissueqty"));
        DynamicObject link = created.getDynamicObjectCollection("stockentry").get(0).getDynamicObjectCollection("stockentry_lk").get(0);
        assertEquals(12L, link.getLong("stockentry_lk_sid"));
        assertEquals(2L, link.getLong("stockentry_lk_sbillid"));
        DynamicObject old = stockOf(11L);
        // The old entry is now 60, and 60 × 2 gives 120; the 50 already issued stays on the old
        // list.
        assertEquals("120", qty(old, "demandqty"));
        // Unissued is the new demand less what was issued: 120 − 50 = 70.
        assertEquals("70", qty(old, "unissueqty"));
        assertEquals("50", qty(old, "actissueqty"));
    }

    /**
     * When the new order is an outsourcing order, the new list goes to the outsourcing stock
     * entity instead of pom_mftstock.
     */
    @Test
    void anOutsourcingOrderSplitOffGetsAnOutsourcingListOfItsOwnTransactionType() {
        save("mpdm_transactiontype", "id", 11L, "stockmaterials", "A");
        // Replacing newOrder before split makes the helper pass this outsourcing order as the
        // owner of entry 12.
        newOrder = order("om_mftorder", 2L, 12L, 40);
        set(newOrder, "transactiontype", 11L);
        split(false);
        DynamicObject[] created = StockCulUtils.queryOmStocks(Collections.singleton(12L));
        assertEquals(1, created.length);
        DynamicObject stock = BusinessDataServiceHelper.loadSingle(created[0].getPkValue(), "om_mftstock");
        assertEquals(Arrays.asList("mo_12", 11L, 2L, "80", "0"), Arrays.asList(stock.getString("billno"),
                stock.get("transactiontypeid_id"), stock.getLong("orderid"), qty(stock, "demandqty"), qty(stock, "actissueqty")));
        assertEquals(0, BusinessDataServiceHelper.load("pom_mftstock", "id", new QFilter("orderentryid", "=", 12L).toArray()).length);
        assertEquals("120", qty(stockOf(11L), "demandqty"));
    }

    /**
     * A failing save of the new list throws, and the old list keeps its demand of 200.
     */
    @Test
    void aSaveThatFailsThrowsAndLeavesTheOldListUnchanged() {
        // A list that already holds bill number mo_12, the number the split would give, makes
        // saving the new list fail.
        save("pom_mftstock", "billno", "mo_12");
        KDBizException e = assertThrows(KDBizException.class, () -> split(false));
        // The check matches part of the business message only.
        assertTrue(e.getMessage().contains("保存组件清单异常"));
        // 200 is the seeded demand, so the old list was not reduced to 120.
        assertEquals("200", qty(stockOf(11L), "demandqty"));
    }

    /**
     * A SplitModel naming a rule that does not exist makes the push fail; the old list must again
     * keep its 200.
     */
    @Test
    void aPushThatFailsThrows() {
        SplitModel model = new SplitModel("pom_mftorder", "pom_mftstock", "no-such-rule", null, "pom_splitlog");
        assertThrows(KDBizException.class, () -> split(false, model));
        assertEquals("200", qty(stockOf(11L), "demandqty"));
    }

    /**
     * On the schedule path, with a transaction type that requires a version, a BOM on the new
     * entry replaces the copied rows.
     */
    @Test
    void fromTheScheduleAChangedBomOfAVersionRequiredTypeReExpandsTheRows() {
        // Saving id 10 again adds versionreq to the transaction type both orders use.
        save("mpdm_transactiontype", "id", 10L, "stockmaterials", "A", "versionreq", true);
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        set(bom, "id", 950L);
        set(bom.getDynamicObjectCollection("entry").addNew(), "entrymaterial", 420L, "entryqtynumerator", BigDecimal.valueOf(3),
                "entryqtydenominator", BigDecimal.ONE);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bom});
        // The BOM is set only on the in-memory new entry that split hands to the utility; it is
        // not saved.
        entry(newOrder).set("bomid", 950L);
        split(true);
        DynamicObjectCollection rows = stockOf(12L).getDynamicObjectCollection("stockentry");
        // Exactly one row of BOM material 420 remains; the copied row of material 410 is gone.
        assertEquals(1, rows.size());
        assertEquals(420L, rows.get(0).get("materialid_id"));
        // 40 units × 3 per unit from the BOM row gives 120.
        assertEquals("120", qty(stockOf(12L), "demandqty"));
    }

    /**
     * Writes a split log for old entry 11 and checks that exactly one log exists. The split reason
     * is keyed by new entry id 12 and links to reason 5.
     */
    private DynamicObject splitLog() {
        Map<Object, Map<String, Object>> reasons = new HashMap<>();
        reasons.put(12L, Collections.singletonMap("splitreason", save("pom_splitreason", "id", 5L)));
        StockCulUtils.splitLog(Collections.singleton(11L), Collections.singletonMap(11L, Collections.singletonList(entry(newOrder))),
                Collections.singletonMap(12L, newOrder), Collections.singletonMap(11L, oldOrder), reasons);
        // A null filter loads every stored log, so the count of 1 holds only because Host.reset
        // empties the store first.
        DynamicObject[] logs = BusinessDataServiceHelper.load("pom_splitlog", "id", null);
        assertEquals(1, logs.length);
        return logs[0];
    }

    /**
     * One log row per new entry, with the old entry's quantity before and after the split.
     */
    @Test
    void aSplitLogHoldsTheQuantitiesBeforeAndAfterAndOneRowPerNewEntry() {
        DynamicObject log = splitLog();
        assertEquals("60", q(log.getBigDecimal("aftsplitqty")));
        // The quantity before the split is the reduced 60 plus the 40 split off.
        assertEquals("100", q(log.getBigDecimal("befsplitqty")));
        assertEquals("MO1", log.getString("orderno"));
        DynamicObject row = log.getDynamicObjectCollection("billentry").get(0);
        assertEquals(2L, row.getLong("torderid"));
        assertEquals(12L, row.getLong("torderentryid"));
        assertEquals("40", q(row.getBigDecimal("splitqty")));
        assertEquals(5L, row.get("splitreason_id"));
        // With no inventory close record, the row gets no begin book date.
        assertNull(row.getDate("beginbookdate"));
    }

    /**
     * A close record of org 300, the inward org of the entries, moves the row's begin book date to
     * the day after the close date, because that is later than the old entry's date.
     */
    @Test
    void theBeginBookDateOfASplitLogRowFollowsTheLaterInventoryClose() {
        // The close date is well after the old entry's begin book date, so the close record
        // decides the result.
        save("im_closeaccountrecord", "org", 300L, "closedate", "2099-01-31");
        entry(oldOrder).set("beginbookdate", d("2024-02-01"));
        DynamicObject row = splitLog().getDynamicObjectCollection("billentry").get(0);
        assertEquals(d("2099-02-01"), row.getDate("beginbookdate"));
    }

    /**
     * The lookup helpers find list 21 by order entry id.
     */
    @Test
    void componentListsAreFoundByOrderEntry() {
        assertEquals(Collections.singleton(11L), StockCulUtils.getStockMap(Collections.singleton(11L), "pom_mftstock").keySet());
        DynamicObject[] stocks = StockCulUtils.queryStocks(Collections.singleton(11L));
        assertEquals(21L, stocks[0].getPkValue());
        // The null first element is skipped, and the very same object is returned, not a copy.
        assertSame(stocks[0], StockCulUtils.matchStockBill(new DynamicObject[]{null, stocks[0]}, 11L));
        // An entry id with no list gives null, not an exception.
        assertNull(StockCulUtils.matchStockBill(stocks, 99L));
    }

    /**
     * Builds an unsaved list from rows of values: group id, pid, is-main flag, priority, use
     * ratio, parent material and material. It returns what getReplaceList reports for a form model
     * over that list. Seq numbers start at 1, so the main row built first has seq 1.
     */
    private static List<Integer> replaceList(Object[][] rows) {
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        int seq = 1;
        for (Object[] values : rows) {
            set(stock.getDynamicObjectCollection("stockentry").addNew(), "seq", seq++, "newreplacegroupid", values[0], "pid", values[1],
                    "ismainreplace", values[2], "priority", values[3], "useratio", BigDecimal.valueOf((Integer) values[4]),
                    "parentmaterial", values[5], "materialid", values[6]);
        }
        // The empty anonymous subclass is only needed because AbstractFormDataModel is abstract.
        return StockCulUtils.getReplaceList(new AbstractFormDataModel(stock) { });
    }

    /**
     * getReplaceList reports groups whose ratios do not line up with the parent by the seq of the
     * group's main row.
     */
    @Test
    void replacementGroupsWhoseRatiosMissTheParentsAreReportedByTheirMainRow() {
        // Main row of group G for material 400 with ratio 40; first and second are replacements at
        // priorities 1 and 2 with ratio 30 each.
        Object[] main = {"G", 0L, true, 0, 40, 400L, null};
        Object[] first = {"G", 1L, false, 1, 30, 400L, null};
        Object[] second = {"G", 1L, false, 2, 30, 400L, null};
        Object[] samePriority = {"G", 1L, false, 2, 30, 400L, null};
        // A row with no group and ratio 70 that names 400 as its parent material.
        Object[] parent = {"", 0L, false, 0, 70, null, 400L};
        assertEquals(Collections.singletonList(1), replaceList(new Object[][]{main, first}));
        // Adding the second replacement, a duplicate priority 2 row and the parent row makes the
        // group pass under the default rule.
        assertEquals(Collections.emptyList(), replaceList(new Object[][]{main, first, second, samePriority, parent}));
        // Turning on the application parameter stock_enableNewUseratio changes the rule, and the
        // same group without the duplicate row is reported again.
        save("standin_appparam", "appid", "mmcconfig", "name", "stock_enableNewUseratio", "value", "true");
        assertEquals(Collections.singletonList(1), replaceList(new Object[][]{main, first, second, parent}));
        // A row without a group id is never reported.
        assertEquals(Collections.emptyList(), replaceList(new Object[][]{{"", 1L, false, 1, 30, null, null}}));
    }
}
