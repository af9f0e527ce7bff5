/*
 * Tests ManufstockPropertyChangeUtils, which reacts to field edits on the stock-entry rows of a
 * pom_mftstocktpl bill through an IDataModel, a FormView and a page cache. Setup saves an
 * accounting org, unit 5 with two decimals, transaction type 50 that considers loss, plan and
 * inventory info for master 1001, and an order entry with base quantity 50 of which 10 is stocked
 * in. It also saves warehouse 3001, which has locations, warehouse 3002, which has none, and mft
 * info 2001 to 2006 on material 1001, except 2006, which is on 1002 with no base unit. Tests add
 * rows with row(), change them through the model or directly on the bill, and read results back as
 * text.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FormView;
import standin.Host;
import standin.PageCache;

class ManufstockPropertyChangeUtilsTest {

    /**
     * The tip expected when a row has no base unit; several tests compare view tips against it.
     */
    private static final String NO_UNIT = "分录的“基本单位”为空。";

    private DynamicObject bill;
    private IDataModel model;
    private FormView view;
    /**
     * One cache shared by every call within a test.
     */
    private final PageCache cache = new PageCache();

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject org = object("bos_org", 1, "fisaccounting", true);
        DynamicObject unit = object("bd_measureunits", 5, "precision", 2);
        unit.set("precisionaccount", "1");
        DynamicObject type = object("mpdm_transactiontype", 50, "isconsiderloss", true);
        type.set("backflushtime", "");
        DynamicObject plan = object("bd_materialplaninfo", 70, "masterid_id", 1001L);
        plan.set("createorg_id", 1L);
        plan.set("status", "C");
        plan.set("enable", "1");
        plan.set("wastagerateformula", "A");
        DynamicObject inv = object("bd_materialinventoryinfo", 80, "masterid_id", 1001L);
        inv.set("createorg_id", 1L);
        inv.set("status", "C");
        inv.set("enable", "1");
        DynamicObject order = object("pom_mftorder", 90, "org_id", 1L);
        DynamicObject orderEntry = order.getDynamicObjectCollection("treeentryentity").addNew();
        orderEntry.set("id", 91L);
        orderEntry.set("baseqty", new BigDecimal(50));
        orderEntry.set("stockinbaseqty", new BigDecimal(10));
        SaveServiceHelper.save(new DynamicObject[] {org, unit, type, plan, inv, order,
            object("bd_material", 1001, "baseunit_id", 5L), object("bd_material", 1002, "number", "no unit"),
            object("bd_warehouse", 3001, "isopenlocation", true), object("bd_warehouse", 3002, "isopenlocation", false),
            object("pdm_replaceplan", 600, "number", "RP")});
        // Each mft-info record allows 5% over-issue and has backflush B, issue mode B and
        // warehouse 3001; row() uses these ids as the row's material.
        for (long id = 2001; id <= 2006; id++) {
            DynamicObject mft = object("bd_materialmftinfo", id, "masterid_id", id == 2006 ? 1002L : 1001L);
            mft.set("issinhighlimit", new BigDecimal(5));
            mft.set("isbackflush", "B");
            mft.set("issuemode", "B");
            mft.set("issuewarehouse_id", 3001L);
            SaveServiceHelper.save(new DynamicObject[] {mft});
        }
        // The bill under edit; the model wraps it, so sets made directly on its rows show up in
        // model reads.
        bill = BusinessDataServiceHelper.newDynamicObject("pom_mftstocktpl");
        bill.set("org_id", 1L);
        model = new AbstractFormDataModel(bill) { };
        view = new FormView("pom_mftstocktpl", model);
    }

    private static DynamicObject object(String entity, long id, String field, Object value) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        object.set(field, value);
        return object;
    }

    /** A row of material 200n with unit, type "A", base quantity 50, ratio 100%, 1/1. A cleared decimal reads 0. */
    private DynamicObject row(long material) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        // The row id is the material minus 2000, so material 2001 becomes row id 1.
        row.set("id", material - 2000);
        row.set("materialid_id", material);
        row.set("materialunitid_id", 5L);
        row.set("transactiontypeid_id", 50L);
        row.set("qtytype", "A");
        row.set("baseqty", new BigDecimal(50));
        row.set("useratio", new BigDecimal(100));
        row.set("qtynumerator", BigDecimal.ONE);
        row.set("qtydenominator", BigDecimal.ONE);
        row.set("supplymode", "bos_org");
        row.set("targetbillid", 1L);
        return row;
    }

    private String value(String field, int row) {
        Object value = model.getValue(field, row);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        // Base data prints as its key and decimals without trailing zeros, so a value reads like
        // standqty=100.
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    private String values(int row, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Fields are joined as name=value, separated by single spaces.
            text.append(text.length() == 0 ? "" : " ").append(field).append('=').append(value(field, row));
        }
        return text.toString();
    }

    @Test
    void materialChangeFillsTheRowAndAClearedMaterialResetsIt() {
        // Numerator 2 over denominator 1 with base quantity 50 gives standqty 100, and the 5%
        // over-issue raises extraratioqty and cansendqty to 105.
        row(2001).set("qtynumerator", new BigDecimal(2));
        ManufstockPropertyChangeUtils.changeMaterial(model.getValue("materialid", 0), 0, 0, model, view, cache);
        assertEquals("materialunitid=5 materielmasterid=1001 wastagerateformula=A issuemode=B isbackflush=B "
            + "backflushtime=A supplyorgid=1 supplierid=1 warehouseid=3001 materielinv=80 rework=false "
            + "overissuecontrl=A standqty=100 demandqty=100 extraratioqty=105 cansendqty=105",
            values(0, "materialunitid", "materielmasterid", "wastagerateformula", "issuemode", "isbackflush",
                "backflushtime", "supplyorgid", "supplierid", "warehouseid", "materielinv", "rework",
                "overissuecontrl", "standqty", "demandqty", "extraratioqty", "cansendqty"));
        // The aux property and the outgoing org stay off; backflush time is enabled, and so is
        // location, because warehouse 3001 has locations.
        assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(view.getEnable("childauxpropertyid", 0),
            view.getEnable("backflushtime", 0), view.getEnable("location", 0), view.getEnable("outorgunitid", 0)));

        // A material whose master has no base unit leaves the row without one: the tip, no numerator.
        row(2006).set("materialunitid_id", 0L);
        ManufstockPropertyChangeUtils.changeMaterial(model.getValue("materialid", 1), 1, 1, model, view, cache);
        assertEquals("qtynumerator=0 rework=false", values(1, "qtynumerator", "rework"));

        // A null material clears the row: no unit, isbackflush back to A, overissuecontrl to B,
        // and the limit and quantities to zero.
        ManufstockPropertyChangeUtils.changeMaterial(null, 0, 0, model, view, cache);
        assertEquals("materialunitid=null isbackflush=A overissuecontrl=B issinhighlimit=0 extraratioqty=0 "
            + "qtynumerator=0", values(0, "materialunitid", "isbackflush", "overissuecontrl", "issinhighlimit",
                "extraratioqty", "qtynumerator"));
        // One tip comes from row 1 and one from clearing row 0, both for the missing base unit.
        assertEquals(Arrays.asList(NO_UNIT, NO_UNIT), view.getTips());
    }

    @Test
    void quantityChainFollowsTheLossFormulaAndTheOrdersStockIn() {
        DynamicObject row = row(2001);
        row.set("qtynumerator", new BigDecimal(3));
        row.set("qtydenominator", new BigDecimal(2));
        row.set("wastagerateformula", "B");
        row.set("scraprate", new BigDecimal("0.05"));
        row.set("fixscrap", new BigDecimal(2));
        row.set("issinhighlimit", new BigDecimal(5));
        row.set("issinlowlimit", new BigDecimal(10));
        row.set("orderentryid_id", 91L);
        // standqty = 50 × 3/2 = 75; formula B gives demand 75 × 1.05 + 2 = 80.75; the 5% high
        // limit gives 84.7875 and the 10% low limit 72.675; the order stocked in 10 of 50, so
        // useqty = 80.75 × 0.2 = 16.15, and wipqty is its negative.
        ManufstockPropertyChangeUtils.changeScrap("qtynumerator", new BigDecimal(3), 0, 0, view, model, cache);
        assertEquals("standqty=75 demandqty=80.75 extraratioqty=84.7875 lackraitioqty=72.675 unissueqty=80.75 "
            + "cansendqty=84.7875 useqty=16.15 wipqty=-16.15", values(0, "standqty", "demandqty", "extraratioqty",
                "lackraitioqty", "unissueqty", "cansendqty", "useqty", "wipqty"));

        // The edited value counts before the model holds it; formula "A" divides by (1 - rate).
        ManufstockPropertyChangeUtils.changeScrap("fixscrap", new BigDecimal(5), 0, 0, view, model, cache);
        // 75 × 1.05 + 5 = 83.75, using the edited fixed scrap.
        assertEquals("83.75", value("demandqty", 0));
        model.setValue("wastagerateformula", "A", 0);
        ManufstockPropertyChangeUtils.changeScrap("wastagerateformula", "A", 0, 0, view, model, cache);
        // The row still holds fixed scrap 2, because the edit to 5 was never stored: 75 / 0.95 + 2
        // = 80.947, rounded to the unit's two decimals as 80.95.
        assertEquals("80.95", value("demandqty", 0));

        // A zero denominator is refused with an exception before any quantity is worked out.
        KDBizException zero = assertThrows(KDBizException.class, () -> ManufstockPropertyChangeUtils
            .changeScrap("qtydenominator", BigDecimal.ZERO, 0, 0, view, model, cache));
        assertEquals("“分母”不能为零。", zero.getMessage());
    }

    @Test
    void quantityChainNeedsMaterialUnitAndQuantityType() {
        // Row 0 has no material, row 1 no unit and row 2 no quantity type; each edit is refused
        // with its own tip.
        row(2001).set("materialid_id", 0L);
        row(2002).set("materialunitid_id", 0L);
        row(2003).set("qtytype", "");
        for (int i = 0; i < 3; i++) {
            ManufstockPropertyChangeUtils.changeScrap("useratio", new BigDecimal(50), i, i, view, model, cache);
        }
        assertEquals(Arrays.asList("请先录入“组件编码”。", NO_UNIT, "请填写“用量类型”。"), view.getTips());
        // Row 0 keeps its ratio, while rows 1 and 2 read 0.
        assertEquals("useratio=100 useratio=0 useratio=0",
            values(0, "useratio") + " " + values(1, "useratio") + " " + values(2, "useratio"));
    }

    /** Parent row 0 (60%), priority 1 rows 1 (30%) and 2 (5%), priority 2 row 3 (20%), row 4 below row 1's material. */
    private void replacementGroup(String newUseratio) {
        // stock_enableNewUseratio selects which sharing rule changeUseratio applies.
        save("standin_appparam", "appid", "mmcconfig", "name", "stock_enableNewUseratio", "value", newUseratio);
        // Columns are material, pid, priority and ratio.
        long[][] rows = {{2001, 0, 0, 60}, {2002, 1, 1, 30}, {2003, 1, 1, 5}, {2004, 1, 2, 20}};
        for (long[] r : rows) {
            DynamicObject row = row(r[0]);
            row.set("replaceplan_id", 600L);
            row.set("pid", r[1]);
            row.set("priority", (int) r[2]);
            row.set("useratio", new BigDecimal(r[3]));
        }
        // Row 4 is a child of row 1's material 2002, and its ratio of 10 is set through the model.
        row(2005).set("parentmaterial_id", 2002L);
        model.setValue("useratio", 10, 4);
    }

    private String ratios() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            text.append(i == 0 ? "" : " ").append(value("useratio", i));
        }
        return text.toString();
    }

    @Test
    void useratioIsSharedInTheGroupAndTheParentTakesTheRest() {
        replacementGroup("false");
        // Under the old rule, row 2 takes row 1's 30 because they share priority 1, row 0 reads
        // 100, and row 2's standqty is 50 × 30% = 15.
        ManufstockPropertyChangeUtils.changeUseratio(1, 1, model, view, cache);
        assertEquals("100 30 30 20 10", ratios());
        assertEquals("15", value("standqty", 2));
    }

    @Test
    void newUseratioLeavesTheParentItsLimitLessTheChildrenAndPushesRatiosDown() {
        replacementGroup("true");
        // Row 0 keeps 100 minus one ratio for each priority, 100 − 30 − 20 = 50, and row 4 takes
        // row 1's 30 as its material's child; row 0's standqty is 50 × 50% = 25.
        ManufstockPropertyChangeUtils.changeUseratio(1, 1, model, view, cache);
        assertEquals("50 30 30 20 30", ratios());
        assertEquals("25", value("standqty", 0));

        // A child of row 0's material may not exceed row 0's ratio.
        model.setValue("parentmaterial", 2001L, 3);
        model.setValue("productid", 2006L, 3);
        // 80 exceeds row 0's ratio of 50, so the change is refused.
        model.setValue("useratio", 80, 3);
        KDBizException error = assertThrows(KDBizException.class,
            () -> ManufstockPropertyChangeUtils.changeUseratio(3, 3, model, view, cache));
        assertEquals("子组件使用比例不能超过父项物料的使用比例。", error.getMessage());
    }

    @Test
    void newUseratioPassesRowsWithoutMaterialAndKeepsAPlanRowThatNoMainRowShares() {
        replacementGroup("true");
        DynamicObject unshared = row(2004);
        unshared.set("id", 6L);
        unshared.set("replaceplan_id", 600L);
        unshared.set("parentmaterial_id", 2002L);
        unshared.set("priority", 3);
        unshared.set("useratio", new BigDecimal(15));
        row(2007).set("materialid_id", 0L);
        model.setValue("parentmaterial", 2006L, 1);
        model.setValue("productid", 2001L, 1);
        ManufstockPropertyChangeUtils.changeUseratio(1, 1, model, view, cache);
        // Row 2 shares row 1's priority and row 4's parent is row 1's material, so both take 30;
        // the plan row 5 keeps 15, and the row without a material is passed over without error.
        assertEquals("30 30 15", value("useratio", 4) + " " + value("useratio", 2) + " " + value("useratio", 5));
    }

    @Test
    void overIssueControlSetsOrClearsTheLimitsAndTheLowLimitFollowsItsQuantity() {
        DynamicObject row = row(2001);
        row.set("demandqty", new BigDecimal(200));
        row.set("issinhighlimit", new BigDecimal(5));
        row.set("issinlowlimit", new BigDecimal(10));
        row.set("overissuecontrl", "B");
        // Control B applies both limits to the demand of 200: 200 × 1.05 = 210 and 200 × 0.90 =
        // 180.
        ManufstockPropertyChangeUtils.changeOverissueContrl(null, 0, 0, view, model, cache);
        assertEquals("extraratioqty=210 lackraitioqty=180 cansendqty=210",
            values(0, "extraratioqty", "lackraitioqty", "cansendqty"));
        // A lack quantity of 180 out of 200 keeps the low limit at (200 − 180) / 200 × 100 = 10.
        ManufstockPropertyChangeUtils.calLowLimit(0, model, view);
        assertEquals("10", value("issinlowlimit", 0));
        // A lack quantity above the demand is cut back to 200, which sets the low limit to 0.
        model.setValue("lackraitioqty", 250, 0);
        ManufstockPropertyChangeUtils.calLowLimit(0, model, view);
        assertEquals("issinlowlimit=0 lackraitioqty=200", values(0, "issinlowlimit", "lackraitioqty"));

        model.setValue("overissuecontrl", "A", 0);
        // Control A zeroes the high limit; with both limits at 0, all three quantities equal the
        // demand of 200.
        ManufstockPropertyChangeUtils.changeOverissueContrl(null, 0, 0, view, model, cache);
        assertEquals("issinhighlimit=0 extraratioqty=200 lackraitioqty=200 cansendqty=200",
            values(0, "issinhighlimit", "extraratioqty", "lackraitioqty", "cansendqty"));

        model.setValue("iscannegative", true, 0);
        // Allowing negatives issues the full demand, sets issue mode C and backflush A, zeroes the
        // sendable quantity, resets the control to A and locks issue mode.
        ManufstockPropertyChangeUtils.clearLimitQty(0, 0, "iscannegative", model, view);
        assertEquals("actissueqty=200 issuemode=C isbackflush=A cansendqty=0 overissuecontrl=A",
            values(0, "actissueqty", "issuemode", "isbackflush", "cansendqty", "overissuecontrl"));
        assertEquals(Boolean.FALSE, view.getEnable("issuemode", 0));

        model.setValue("demandqty", 0, 0);
        model.setValue("lackraitioqty", 0, 0);
        ManufstockPropertyChangeUtils.calLowLimit(0, model, view);
        // With zero demand the low limit cannot be worked out, so only a tip is shown.
        assertEquals(Arrays.asList("“需求基本数量”不能为零。"), view.getTips());
    }

    @Test
    void ownerWarehouseAndOutgoingFields() {
        DynamicObject relation = object("standin_orgrelation", 1, "fromview", "10");
        relation.set("fromorg", 7L);
        relation.set("toview", "05");
        relation.set("toorg", 1L);
        SaveServiceHelper.save(new DynamicObject[] {relation, object("bos_org", 7, "number", "owner")});
        row(2001).set("supplyorgid_id", 1L);
        // An empty owner type is refused with a tip; the row keeps bos_org and the supplier stays
        // empty.
        ManufstockPropertyChangeUtils.changeSupplymode(view, model, "", "bos_org", 0);
        assertEquals("supplymode=bos_org supplierid=null", values(0, "supplymode", "supplierid"));
        assertEquals(Arrays.asList("“货主类型”不允许清空。"), view.getTips());
        ManufstockPropertyChangeUtils.changeSupplymode(view, model, "bos_org", "bos_org", 0);
        // The supplier becomes org 7, which the relation links to supply org 1 from view 10.
        assertEquals("7", value("supplierid", 0));

        model.setValue("location", 1L, 0);
        ManufstockPropertyChangeUtils.changeWarehouse(BusinessDataServiceHelper.loadSingle(3001L, "bd_warehouse"), 0,
            model, view);
        // A new warehouse clears the old location, and location is enabled because 3001 has
        // locations.
        assertEquals("warehouseid=3001 location=null", values(0, "warehouseid", "location"));
        assertEquals(Boolean.TRUE, view.getEnable("location", 0));
        ManufstockPropertyChangeUtils.changeWarehouse(null, 0, model, view);
        ManufstockPropertyChangeUtils.changeOutWarehouse(BusinessDataServiceHelper.loadSingle(3002L, "bd_warehouse"),
            0, model, view);
        // With no warehouse, and an outgoing warehouse without locations, both location fields are
        // disabled.
        assertEquals(Arrays.asList(false, false), Arrays.asList(view.getEnable("location", 0),
            view.getEnable("outlocation", 0)));

        model.setValue("isstockallot", true, 0);
        ManufstockPropertyChangeUtils.isstockallotChange(0, 0, model, view);
        ManufstockPropertyChangeUtils.changeOutOrgunit(0, 0, model, view);
        // Stock allotment enables the outgoing org and warehouse and leaves the outgoing location
        // disabled, with no outgoing warehouse set.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(view.getEnable("outorgunitid", 0),
            view.getEnable("outwarehouseid", 0), view.getEnable("outlocation", 0)));
        assertEquals("outwarehouseid=null", values(0, "outwarehouseid"));
        model.setValue("outorgunitid", 1L, 0);
        model.setValue("isstockallot", false, 0);
        ManufstockPropertyChangeUtils.isstockallotChange(0, 0, model, view);
        // Turning allotment off clears the outgoing org and disables it.
        assertEquals("outorgunitid=null", values(0, "outorgunitid"));
        assertEquals(Boolean.FALSE, view.getEnable("outorgunitid", 0));
    }

    @Test
    void backflushQuantityTypeAndBatchNumber() {
        row(2001).set("batchno", "\u3000B01 ");
        ManufstockPropertyChangeUtils.setbackflush("B", 0, model, view, true);
        // Backflush B on a valid row sets backflush time A and enables it.
        assertEquals("A", value("backflushtime", 0));
        assertEquals(Boolean.TRUE, view.getEnable("backflushtime", 0));
        ManufstockPropertyChangeUtils.setbackflush("A", 0, model, view, true);
        ManufstockPropertyChangeUtils.setbackflush("B", -1, model, view, true);
        // The A call blanked and locked the field, and the call with row −1 left row 0 unchanged.
        assertEquals(" ", value("backflushtime", 0));
        assertEquals(Boolean.FALSE, view.getEnable("backflushtime", 0));
        row(2002).set("transactiontypeid_id", 0L);
        ManufstockPropertyChangeUtils.setbackflush("B", 1, model, view, true);
        // A row with no transaction type still gets backflush time A.
        assertEquals("A", value("backflushtime", 1));

        model.setValue("standqty", 9, 0);
        ManufstockPropertyChangeUtils.changeQtyType(model, 0);
        // Changing the quantity type resets the ratio to 0/1 and clears standqty.
        assertEquals("qtydenominator=1 qtynumerator=0 standqty=0", values(0, "qtydenominator", "qtynumerator", "standqty"));

        model.setValue("lot", 1L, 0);
        ManufstockPropertyChangeUtils.changeBatchNo("B01", 0, 0, model, view, cache);
        // The stored batch number has an ideographic space and a trailing space; after the change
        // it reads B01 and the lot is cleared.
        assertEquals("batchno=B01 lot=null", values(0, "batchno", "lot"));
    }

    @Test
    void onlyTheRowSelectedInTheGridIsShown() {
        row(2001);
        row(2002);
        // With no row selected in the grid, no row is shown.
        assertFalse(ManufstockPropertyChangeUtils.getIsShow(0, view));
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        assertTrue(ManufstockPropertyChangeUtils.getIsShow(1, view));
        assertFalse(ManufstockPropertyChangeUtils.getIsShow(0, view));
    }
}
