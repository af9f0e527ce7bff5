/*
 * Shared seed and run helpers for the split/restructure tests. save and set build a row from
 * alternating field names and values and store it with SaveServiceHelper, while link writes a BOTP
 * link row straight into its table. seedOrder builds a whole order with its component lists, and
 * segRes adds segment bills against order 500. run and batch call SplitAndRestructHelper on such
 * bills. Callers reset the host first, as the tests do before seedOrder.
 */
package kd.bd.mpdm.business.splitandrestruct;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Database;

/**
 * Test data of the split/restructure tests, written through the host API.
 */
public final class SplitResTestData {

    /**
     * Only static helpers live here, so no instance is ever needed.
     */
    private SplitResTestData() {
    }

    /**
     * The row is saved at once and the same instance is returned, so callers can read ids or
     * fields they set.
     */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        set(object, nameValues);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject set(DynamicObject object, Object... nameValues) {
        // The pairs must alternate a String name and a value. An odd count fails at nameValues[i +
        // 1], and a non-String name fails on the cast. Later pairs overwrite earlier ones for the
        // same field, so ("qty", 1, "qty", 2) leaves 2.
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /**
     * The tests use this to see whether a bill still exists after a rollback; order 599 is
     * expected to come back as null.
     */
    public static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** A BOTP link from the source bill to the target bill. */
    public static void link(String srcEntity, long srcId, String tgtEntity, long tgtId) {
        // The link gets a fresh id from Database.newIds(1). It is inserted directly rather than
        // saved as an entity, so that rollbacks later find the target bill from the source bill.
        Database.update("INSERT INTO t_standin_botplink (fid, fsbillentity, fsbillid, ftbillentity, ftbillid) VALUES (?, ?, ?, ?, ?)",
                Database.newIds(1)[0], srcEntity, srcId, tgtEntity, tgtId);
    }

    /** The require type of material 2005 in org 100: 77. */
    public static void registerRequireType() {
        // This is saved last by seedOrder, so it sits on top of the order data it refers to.
        save("standin_requiretype", "org", 100L, "material", 2005L, "requiretype", 77L);
    }

    /**
     * Org 100; materials 2005 (a joint product) and 2006 with lots, production info 3005 and 3006 (unit
     * 12 = 12 x unit 11); order 500 (transaction type 10) with main-product entries 9 and 10 of 40 of 2005,
     * each with a component list (70x) of one row issued in full and one still to issue (operation
     * 801); the require-type service.
     */
    public static void seedOrder() {
        // These are the entity names the batch and run helpers work on.
        seedOrder("pom_mftorder", "pom_mftstock");
    }

    /** As {@link #seedOrder()}, the order and its component lists of the given entities. */
    public static void seedOrder(String orderEntity, String stockEntity) {
        // Reference data is saved first (org, units, unit conversion, materials), before the order
        // and lists that point at it.
        save("bos_org", "id", 100L, "fisaccounting", true);
        // The base unit 11 is kept at precision 0 and the production unit 12 at precision 2.
        save("bd_measureunits", "id", 11L, "precision", 0);
        save("bd_measureunits", "id", 12L, "precision", 2);
        save("bd_multimeasureunit", "materialid", 2005L, "measureunitid", 12L, "desmuid", 11L, "numerator", 12, "denominator", 1);
        for (long material = 2005L; material <= 2006L; material++) {
            save("bd_material", "id", material, "baseunit", 11L, "enablelot", true);
            // Production info ids are the material id plus 1000, so 2005 gives 3005 and 2006 gives
            // 3006. Only 2005 is flagged as a joint product.
            save("bd_materialmftinfo", "id", material + 1000L, "masterid", material, "createorg", 100L, "mftunit", 12L,
                    "isjointproduct", material == 2005L);
            save("bd_materialinventoryinfo", "masterid", material, "enablelot", true);
        }
        save("mpdm_transactiontype", "id", 10L);
        save("pom_manftech_f7", "id", 801L, "oprno", "0010", "oprparent", "1", "oprstatus", "A");
        // The order is only built here. Its entries are added in the loop, and it is saved after
        // both component lists.
        DynamicObject order = set(BusinessDataServiceHelper.newDynamicObject(orderEntity), "id", 500L, "billno", "MO-500",
                "billstatus", "C", "org", 100L, "transactiontype", 10L);
        for (long entry = 9L; entry <= 10L; entry++) {
            set(order.getDynamicObjectCollection("treeentryentity").addNew(), "id", entry, "producttype", "C", "bizstatus", "A",
                    "planstatus", "B", "material", 3005L, "materielmasterid", 2005L, "qty", new BigDecimal(40), "baseqty",
                    new BigDecimal(40));
            // The list id is the entry id plus 700, so entries 9 and 10 get lists 709 and 710,
            // numbered S9 and S10. orderid and orderentryid tie each list back to its entry.
            DynamicObject stock = set(BusinessDataServiceHelper.newDynamicObject(stockEntity), "id", entry + 700L, "billno",
                    "S" + entry, "billstatus", "C", "org", 100L, "orderid", 500L, "orderentryid", entry, "transactiontypeid", 10L,
                    "baseqty", new BigDecimal(40));
            // The first row has all 40 of its 40 issued and the second none, so each list has one
            // row still to issue.
            for (int issued : new int[] {40, 0}) {
                set(stock.getDynamicObjectCollection("stockentry").addNew(), "manftechentryid", 801L, "oprno", "0010",
                        "processseq", "1", "qtytype", "A", "useratio", new BigDecimal(100), "qtynumerator", BigDecimal.ONE,
                        "qtydenominator", BigDecimal.ONE, "standqty", new BigDecimal(40), "demandqty", new BigDecimal(40),
                        "actissueqty", new BigDecimal(issued));
            }
            // Each list is saved inside the loop, while it still holds only its own entry's rows.
            SaveServiceHelper.save(new DynamicObject[] {stock});
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        registerRequireType();
    }

    /** A segment bill of order 500 of the given type on an entry, for a quantity, with more fields. */
    public static DynamicObject segRes(long id, String type, long entryId, int qty, Object... nameValues) {
        // The order id is given as the String "500" while the entry id stays a long. The
        // restructure quantity and base quantity both take qty.
        DynamicObject segRes = set(BusinessDataServiceHelper.newDynamicObject("pom_segresbill"), "id", id, "segmentrestructurtype",
                type, "pborderid", "500", "pborderentryid", entryId, "org", 100L, "pbrestructurqty", new BigDecimal(qty),
                "pbrestructurbaseqty", new BigDecimal(qty));
        // The extra pairs are applied after the defaults, so they can add fields such as
        // remainingqtysr or override any default.
        SaveServiceHelper.save(new DynamicObject[] {set(segRes, nameValues)});
        return segRes;
    }

    /** Runs the split/restructure task of the given type on the example segres bills 1001, 1002 and 1003. */
    public static SplitAndRestructResponse run(String type) {
        // Bills 1001, 1002 and 1003 must already exist; the tests that call this load them with
        // Host.loadExample() first.
        return new SplitAndRestructHelper().runTask("pom_mftorder", type, "pom_segresbill", new Object[] {1001L, 1002L, 1003L});
    }

    /** Runs the split/restructure batch on the given segres bills, as product type A. */
    public static Map<String, SplitAndRestructResponse> batch(Object... segResIds) {
        // Product type A is the default for callers that do not name one.
        return batch("A", segResIds);
    }

    /** Runs the split/restructure batch on the given segres bills, as the given product type. */
    public static Map<String, SplitAndRestructResponse> batch(String productType, Object... segResIds) {
        // All the given bills are loaded in one call, using the type of a new pom_segresbill row.
        // The tests read the resulting map by segment restructure type, for example "D" or "C".
        DynamicObject[] rows = BusinessDataServiceHelper.load(segResIds,
                BusinessDataServiceHelper.newDynamicObject("pom_segresbill").getDynamicObjectType());
        return new SplitAndRestructHelper().batchSplitAndRestruct(productType, Arrays.asList(rows), "pom_segresbill");
    }
}
