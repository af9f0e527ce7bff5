/*
 * Checks CheckMaterialInvBeforeOrderIssueHelper, which reads component-list ids through the
 * QFilter passed under the "qfilter" key. For each list of an order at bill status C, it maps the
 * list id to an error text when the material inventory info of its stock entry is missing or not
 * usable. The seed saves order 1 at status C and order 2 at status A. It also saves inventory rows
 * 50 (status B), 60 (status C, enabled) and 70 (status C, enable "0"), and lists 10 to 14 that
 * point at them. Every test resets the host and reseeds before it runs.
 */
package kd.bd.mpdm.business.resourcecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class CheckMaterialInvBeforeOrderIssueHelperTest {

    // the helper's own texts, as its source writes them
    private static final String NOT_FOUND = "\u7269\u6599\u5e93\u5b58\u4fe1\u606f\u4e0d\u5b58\u5728\u3002";
    /**
     * Both texts are compared verbatim with the helper's output, so any change to its messages
     * must be copied here.
     */
    private static final String NOT_USABLE = "\u7269\u6599\u5e93\u5b58\u4fe1\u606f\u6570\u636e\u72b6\u6001\u4e0d\u4e3a\u5df2\u5ba1\u6838\u6216\u4f7f\u7528\u72b6\u6001\u4e0d\u4e3a\u53ef\u7528\u3002";

    /**
     * The first argument names the component-list entity and the second names the order entity
     * whose bill status is checked.
     */
    private final CheckMaterialInvBeforeOrderIssueHelper helper =
            new CheckMaterialInvBeforeOrderIssueHelper("pom_mftstock", "pom_mftorder");

    @BeforeEach
    void seed() {
        Host.reset();
        save(object("pom_mftorder", 1L, "billstatus", "C"), object("pom_mftorder", 2L, "billstatus", "A"),
                inv(50L, "B", "1"), inv(60L, "C", "1"), inv(70L, "C", "0"),
                stock(10L, 1L, 0L), stock(11L, 1L, 50L), stock(12L, 1L, 60L), stock(13L, 1L, 70L), stock(14L, 2L, 80L));
    }

    private static DynamicObject object(String entity, long id, String field, Object value) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        object.set(field, value);
        return object;
    }

    private static DynamicObject inv(long id, String status, String enable) {
        DynamicObject inv = object("bd_materialinventoryinfo", id, "status", status);
        inv.set("enable", enable);
        return inv;
    }

    private static DynamicObject stock(long id, long orderId, long invId) {
        DynamicObject stock = object("pom_mftstock", id, "orderid", orderId);
        // Each list gets one stockentry row whose materielinv_id points at an inventory row. Id 0
        // points at none, and 80 at an id that is never saved.
        stock.getDynamicObjectCollection("stockentry").addNew().set("materielinv_id", invId);
        return stock;
    }

    private static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    private Map<Object, Object> check(QFilter filter) {
        return check(helper, filter);
    }

    /**
     * This static form lets a test run a helper that was built with other entity names. The filter
     * travels in a plain parameter map.
     */
    private static Map<Object, Object> check(CheckMaterialInvBeforeOrderIssueHelper helper, QFilter filter) {
        Map<String, Object> params = new HashMap<>();
        params.put("qfilter", filter);
        return helper.getBizQueryBizIdMap(params);
    }

    @Test
    void reportsMissingAndUnusableInventoryOfReleasedOrders() {
        // Only lists of order 1 are checked. List 10 has no inventory, 11 points at status B and
        // 13 at the disabled row 70. List 12 (row 60, status C, enabled) passes, and 14 belongs to
        // order 2 at status A, so its missing row 80 is never reported.
        Map<Object, Object> errors = check(new QFilter("id", "in", Arrays.asList(10L, 11L, 12L, 13L, 14L)));

        Map<Object, Object> expected = new HashMap<>();
        expected.put(10L, NOT_FOUND);
        expected.put(11L, NOT_USABLE);
        expected.put(13L, NOT_USABLE);
        assertEquals(expected, errors);
    }

    @Test
    void listsOfOtherOrdersSharingTheBatchAreNotReported() {
        // Order 3 is at status B. Its list 15 has no inventory, and list 16 of order 2 points at
        // the disabled row 70; neither is reported, because their orders are not at status C.
        save(object("pom_mftorder", 3L, "billstatus", "B"), stock(15L, 3L, 0L), stock(16L, 2L, 70L));
        Map<Object, Object> errors = check(new QFilter("id", "in", Arrays.asList(10L, 13L, 15L, 16L)));

        assertEquals(new HashSet<>(Arrays.asList(10L, 13L)), errors.keySet());
    }

    @Test
    void nothingIsCheckedWithoutFilterOrReleasedOrder() {
        // Without a "qfilter" entry nothing is queried and the map is empty.
        assertTrue(helper.getBizQueryBizIdMap(new HashMap<>()).isEmpty());
        // With an empty list entity name, the helper returns an empty map even for list 10, which
        // would otherwise fail.
        assertTrue(check(new CheckMaterialInvBeforeOrderIssueHelper("", "pom_mftorder"),
                new QFilter("id", "=", 10L)).isEmpty());
        // Saving order 1 again with status B leaves no order at C, so lists 10 and 11 go
        // unreported.
        save(object("pom_mftorder", 1L, "billstatus", "B"));
        assertTrue(check(new QFilter("id", "in", Arrays.asList(10L, 11L))).isEmpty());
    }
}
