/*
 * Builds the records that manufacturing-order tests read. Each helper creates a DynamicObject
 * through BusinessDataServiceHelper, fills it from name/value pairs and saves it with
 * SaveServiceHelper. seedOrgs writes the orgs and close records, and seedOrder writes the order
 * with its two entries. invBill and report add bills whose rows point back at an order entry by id
 * and at bill number MO-001. order, entry and setEntry reload order 100 on every call, so they see
 * the saved state and must follow seedOrder.
 */
package kd.bd.mpdm.business.mftorder;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data: production org 200 (accounting org 201, closed to 2024-01-31 15:00), inventory org 300
 * (closed to 2024-01-31 and 2024-02-29, a deleted record 2024-03-31), and order 100 "MO-001" with
 * main product entry 1 and its by-product entry 2.
 */
final class MftOrderData {

    private MftOrderData() {
    }

    static Date d(String text) {
        // Ten-character date-only text gets midnight appended before Timestamp.valueOf parses it.
        // Longer text must already carry a time of day, or valueOf throws.
        return new Date(Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text).getTime());
    }

    static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        set(object, nameValues);
        // Saves at once and returns the same object, so callers can read its pk, as invBill does
        // with the bill type.
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    static void set(DynamicObject object, Object... nameValues) {
        // Pairs are read two at a time, so nameValues needs an even length; an odd length ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            Object value = nameValues[i + 1];
            // Any String beginning with "20" is parsed as a date, so such text cannot be stored as
            // a plain string through this helper. All other values pass through unchanged.
            object.set((String) nameValues[i], value instanceof String && ((String) value).startsWith("20") ? d((String) value) : value);
        }
    }

    static void seedOrgs() {
        save("bos_org", "id", 200L, "company", 201L);
        save("bos_org", "id", 300L);
        // Company 201 of org 200 owns the accounting close period.
        save("standin_calcloseperiod", "owner", 201L, "startdate", "2024-01-01", "closedate", "2024-01-31 15:00:00");
        save("im_closeaccountrecord", "org", 300L, "closedate", "2024-01-31");
        save("im_closeaccountrecord", "org", 300L, "closedate", "2024-02-29");
        // The third close record of org 300 is saved with isdelete set.
        save("im_closeaccountrecord", "org", 300L, "closedate", "2024-03-31", "isdelete", true);
    }

    static DynamicObject seedOrder(boolean initBill) {
        return seedOrder("pom_mftorder", initBill);
    }

    /** Order 100 as stored; entry 1 (main, planstatus C, bizstatus A) and by-product entry 2 (pid 1). */
    static DynamicObject seedOrder(String entity, boolean initBill) {
        // Saved so that transaction type 10, named by the order, exists as a record.
        save("mpdm_transactiontype", "id", 10L);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        set(order, "id", 100L, "billno", "MO-001", "billstatus", "C", "org", 200L, "transactiontype", 10L, "isinitbill", initBill);
        set(order.getDynamicObjectCollection("treeentryentity").addNew(), "id", 1L, "producttype", "C", "planstatus", "C",
                "bizstatus", "A", "transmittime", "2024-01-10 08:00:00", "startworktime", "2024-01-12 08:00:00",
                "endworktime", "2024-01-15 18:00:00", "closetime", "2024-02-20 10:00:00", "inwardept", 300L);
        set(order.getDynamicObjectCollection("treeentryentity").addNew(), "id", 2L, "producttype", "B", "pid", 1L,
                "planstatus", "A", "bizstatus", "A", "inwardept", 300L);
        SaveServiceHelper.save(new DynamicObject[]{order});
        // Reloads rather than returning the built object, so the caller gets the order as stored.
        return BusinessDataServiceHelper.loadSingle(100L, entity);
    }

    static DynamicObject order() {
        return BusinessDataServiceHelper.loadSingle(100L, "pom_mftorder");
    }

    static DynamicObject entry(long id) {
        for (DynamicObject entry : order().getDynamicObjectCollection("treeentryentity")) {
            if (entry.getLong("id") == id) {
                return entry;
            }
        }
        // Null when order 100 has no entry with that id.
        return null;
    }

    /** Changes entry fields of order 100 and saves it. */
    static void setEntry(long id, Object... nameValues) {
        DynamicObject order = order();
        for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
            if (entry.getLong("id") == id) {
                set(entry, nameValues);
            }
        }
        // The order is saved even when no entry matched.
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    /** An inventory bill of the given type with one billentry row for an order entry. */
    static void invBill(String entity, String billNo, String status, long entryId, String date) {
        // Each call saves a new bos_billtype for the bill entity, and the bill points at it by pk.
        // The one date value fills both biztime and bookdate.
        DynamicObject billType = save("bos_billtype", "billformid", entity);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, "billno", billNo, "billstatus", status, "billtype", billType.getPkValue(), "biztime", date, "bookdate", date);
        set(bill.getDynamicObjectCollection("billentry").addNew(), "manuentryid", entryId, "manubill", "MO-001");
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** A report bill with one sumentry row whose entry field (mftentryid or manufactureentryid) names an order entry. */
    static void report(String entity, String billNo, String status, String entryField, Object entryId, String date) {
        // The one date value fills both reportdate and bookdate. entryId is an Object, so the
        // caller picks its type for whichever entry field is named.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, "billno", billNo, "billstatus", status, "reportdate", date, "bookdate", date);
        set(bill.getDynamicObjectCollection("sumentry").addNew(), entryField, entryId, "manufacturenun", "MO-001");
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
