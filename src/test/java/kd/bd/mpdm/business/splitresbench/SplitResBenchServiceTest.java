/*
 * Tests static helpers of SplitResBenchService used while preparing split and restructure bills.
 * changeUntAndQty converts a base quantity into a material's auxiliary unit, writes it to the
 * entry and returns it. showPageLotMainfileList opens a lot picker only when the lot main file
 * parameter is on and the field has a configuration. The other helpers pick field keys per target
 * entity, decide whether a transaction type needs a route, find an org's production departments
 * and build an auxiliary property record for a material.
 */
package kd.bd.mpdm.business.splitresbench;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.FormView;
import standin.Host;

class SplitResBenchServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void baseQtyIsConvertedToTheAuxUnitWhenTheMaterialConvertsToIt() {
        // Pieces and boxes share group 1 with rates 1 and 12; material 200 converts in direction
        // "A" and material 201 in direction "C".
        DynamicObject pcs = save("bd_measureunits", "id", 11L, "group", 1L, "convrate", BigDecimal.ONE, "precision", 0);
        DynamicObject box = save("bd_measureunits", "id", 12L, "group", 1L, "convrate", new BigDecimal("12"), "precision", 2);
        save("bd_material", "id", 200L, "auxptyunit", 12L, "unitconvertdir", "A");
        save("bd_material", "id", 201L, "auxptyunit", 12L, "unitconvertdir", "C");
        // The material is passed as a query row, not a loaded bill, and the conversion still works
        // from it.
        DynamicObject material = QueryServiceHelper.query("bd_material", "id", new QFilter("id", "=", 200L).toArray()).get(0);
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("pom_mftorder").getDynamicObjectCollection("treeentryentity").addNew();
        set(entry, "baseqty", new BigDecimal("24"), "baseunit", pcs);

        // 24 pieces divided by 12 is 2, given at the box precision 2 as "2.00" and also written to
        // auxptyqty.
        assertEquals(new BigDecimal("2.00"), SplitResBenchService.changeUntAndQty(entry, material, box, "baseqty", "baseunit", "auxptyqty"));
        assertEquals(new BigDecimal("2.00"), entry.getBigDecimal("auxptyqty"));

        entry.set("baseqty", BigDecimal.ZERO);
        // A zero base quantity yields plain zero, both returned and stored.
        assertEquals(BigDecimal.ZERO, SplitResBenchService.changeUntAndQty(entry, material, box, "baseqty", "baseunit", "auxptyqty"));
        assertEquals(BigDecimal.ZERO, entry.getBigDecimal("auxptyqty"));

        // Material 201 with direction "C", or no material at all, gives null.
        assertNull(SplitResBenchService.changeUntAndQty(entry, load("bd_material", 201L), box, "baseqty", "baseunit", "auxptyqty"));
        assertNull(SplitResBenchService.changeUntAndQty(entry, null, box, "baseqty", "baseunit", "auxptyqty"));
    }

    @Test
    void baseQtyIsConvertedThroughTheMaterialsOwnConversionAcrossUnitGroups() {
        // Kilograms and bags are in different groups, so the group rates cannot be used; material
        // 200's own row, 25 kg per bag, gives 50 / 25 = 2.00.
        DynamicObject kg = save("bd_measureunits", "id", 21L, "group", 2L, "convrate", BigDecimal.ONE, "precision", 2);
        DynamicObject bag = save("bd_measureunits", "id", 22L, "group", 3L, "convrate", BigDecimal.ONE, "precision", 2);
        save("bd_multimeasureunit", "materialid", 200L, "measureunitid", 22L, "desmuid", 21L, "numerator", 25, "denominator", 1);
        DynamicObject material = save("bd_material", "id", 200L, "auxptyunit", 22L, "unitconvertdir", "A");
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("pom_mftorder").getDynamicObjectCollection("treeentryentity").addNew();
        set(entry, "baseqty", new BigDecimal("50"), "baseunit", kg);

        assertEquals(new BigDecimal("2.00"), SplitResBenchService.changeUntAndQty(entry, material, bag, "baseqty", "baseunit", "auxptyqty"));
    }

    @Test
    void lotPickerOpensOnlyWithTheLotMainFileAndAConfiguration() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        set(order.getDynamicObjectCollection("treeentryentity").addNew(), "batchno", "L1");
        AbstractFormDataModel model = new AbstractFormDataModel(order) { };
        IFormPlugin form = new IFormPlugin() { };
        // Configuration for pom_mftorder: the lot number sits in treeentryentity.batchno and the
        // lot id in field lot.
        save("standin_lotmainfilecfg", "billtype", "pom_mftorder", "lotnumfield", "treeentryentity.batchno", "lotidfield", "lot");

        FormView view = new FormView("pom_mftorder", model);
        SplitResBenchService.showPageLotMainfileList(form, view, model, "treeentryentity", "batchno");
        // Without the INV0003 parameter, the picker stays closed and a single tip is shown
        // instead.
        assertEquals(Collections.singletonList("未启用批号主档。"), view.getTips());

        save("standin_appparam", "appid", "sbs_scmcapplevelparam", "name", "INV0003", "value", "true");
        SplitResBenchService.showPageLotMainfileList(form, view, model, "treeentryentity", "batchno");
        // With INV0003 set to "true" under sbs_scmcapplevelparam, one modal mpdm_selectlot form
        // opens.
        assertEquals(1, view.getShown().size());
        FormShowParameter shown = view.getShown().get(0);
        assertEquals("mpdm_selectlot", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("lot", shown.getCustomParams().get("lotidfield"));
        assertEquals("treeentryentity.batchno", shown.getCustomParams().get("lotnumField"));
        // The filter selects lots numbered "L1", the batchno of the model's current entry.
        assertEquals(new QFilter("number", "=", "L1").toSerializedString(), shown.getCustomParams().get("filter"));
        assertEquals("1", shown.getCustomParams().get("showdata"));

        // No configuration of the field lot: nothing more is shown.
        SplitResBenchService.showPageLotMainfileList(form, view, model, "treeentryentity", "lot");
        // The view is reused, so its shown list still holds the earlier picker; the count staying
        // at 1 means nothing new opened.
        assertEquals(1, view.getShown().size());
    }

    @Test
    void changeFieldsFollowTheTargetEntity() {
        // pom_splitbill and beforesegmentrestruc name the org, material and route fields
        // differently, yet both maps share one key set, so callers can read either with the same
        // keys.
        Map<String, String> split = SplitResBenchService.getChangeFields("pom_splitbill");
        Map<String, String> segment = SplitResBenchService.getChangeFields("beforesegmentrestruc");
        assertEquals(Arrays.asList("org", "splitmaterial", "splitprocessroute"),
                Arrays.asList(split.get("orgKey"), split.get("materialKey"), split.get("processRouteKey")));
        assertEquals(Arrays.asList("org", "mftmaterial", "processroute"),
                Arrays.asList(segment.get("orgKey"), segment.get("materialKey"), segment.get("processRouteKey")));
        assertEquals(split.keySet(), segment.keySet());
    }

    @Test
    void routeIsRequiredOnlyWhenTheTransactionTypeAsksForIt() {
        // A null transaction type counts as not needing a route.
        assertTrue(SplitResBenchService.checkProcessRoute(save("mpdm_transactiontype", "isprocedure", true)));
        assertFalse(SplitResBenchService.checkProcessRoute(save("mpdm_transactiontype", "isprocedure", false)));
        assertFalse(SplitResBenchService.checkProcessRoute(null));
    }

    @Test
    void productionDepartmentsAreTheOrgsDepartmentsWithTheProductionDuty() {
        // Departments 301 and 302 sit under org 100, but only 301 has duty 4; 303 has duty 4
        // without being under org 100, so the set is just 301.
        DynamicObject org = save("bos_org", "id", 100L);
        save("bos_org", "id", 301L, "parent", 100L);
        save("bos_org", "id", 302L, "parent", 100L);
        save("bos_org_dutyrelation", "org", 301L, "orgduty", 4L);
        save("bos_org_dutyrelation", "org", 302L, "orgduty", 1L);
        save("bos_org_dutyrelation", "org", 303L, "orgduty", 4L);

        assertEquals(Collections.singleton(301L), SplitResBenchService.queryProduceDeptList(org));
        assertTrue(SplitResBenchService.queryProduceDeptBoolean(301L, org));
        assertFalse(SplitResBenchService.queryProduceDeptBoolean(302L, org));
    }

    @Test
    void auxPropertyIsTheSavedFlexRecordOfTheMaterialsProperties() {
        // Material 200 gets one auxpty entry with base data 7001 and is saved before the lookups.
        DynamicObject material = save("bd_material", "id", 200L);
        material.getDynamicObjectCollection("auxpty").addNew().set("fbasedataid", 7001L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{material});

        DynamicObject auxProperty = SplitResBenchService.getAuxProperty(EntityMetadataCache.getDataEntityType("test_auxbill"),
                material, "auxproperty");
        DynamicObject again = SplitResBenchService.getAuxProperty(EntityMetadataCache.getDataEntityType("test_auxbill"),
                material, "auxproperty");

        // The record is a saved standin_flexdata with value "{}" and flextype 1, and the second
        // call returns the same pk, so repeating the lookup adds no new record.
        assertEquals("standin_flexdata", auxProperty.getDataEntityType().getName());
        assertEquals("{}", auxProperty.getString("value"));
        assertEquals(1, load("standin_flexdata", auxProperty.getPkValue()).getInt("flextype"));
        assertEquals(auxProperty.getPkValue(), again.getPkValue());
    }
}
