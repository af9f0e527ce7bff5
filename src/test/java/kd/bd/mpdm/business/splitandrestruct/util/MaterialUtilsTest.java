/*
 * Tests two MaterialUtils lookups. calculateQtyByBaseQty turns a base quantity into a quantity of
 * another unit through the material's bd_multimeasureunit row and rounds it to the given
 * precision. getOrgMaterialAndDyn maps each bill's org and cost material to that material's
 * production info record created by the same org.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

class MaterialUtilsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void qtyFromBaseQtyFollowsTheMaterialsUnitConversion() {
        // Material 200 converts unit 11 to 12 at 12/1, so 30 divided by 12 is 2.5, shown as "2.50"
        // at precision 2.
        save("bd_multimeasureunit", "materialid", 200L, "measureunitid", 11L, "desmuid", 12L, "numerator", 12, "denominator", 1);
        assertEquals(new BigDecimal("2.50"), MaterialUtils.calculateQtyByBaseQty(new BigDecimal("30"), 200L, 11L, 12L, 2));
        // When the unit equals the base unit, the base quantity 30 comes back unchanged.
        assertEquals(new BigDecimal("30"), MaterialUtils.calculateQtyByBaseQty(new BigDecimal("30"), 200L, 12L, 12L, 0));
        // Material 201 has no conversion row, so the result is zero.
        assertEquals(BigDecimal.ZERO, MaterialUtils.calculateQtyByBaseQty(new BigDecimal("30"), 201L, 11L, 12L, 2));
    }

    @Test
    void productionInfoIsKeyedByOrgAndMaterialAndLimitedToTheOrgsRecords() {
        save("bos_org", "id", 100L);
        save("bos_org", "id", 101L);
        save("bd_material", "id", 200L);
        // Material 200 has production info in orgs 100 and 101, but both bills belong to org 100,
        // so only record 300 appears, under key "100-200"; two bills with the same pair yield one
        // entry.
        DynamicObject info = save("bd_materialmftinfo", "id", 300L, "masterid", 200L, "createorg", 100L);
        save("bd_materialmftinfo", "id", 301L, "masterid", 200L, "createorg", 101L);
        save("pom_segresbill", "id", 501L, "org", 100L, "pacostmaterial", 200L);
        save("pom_segresbill", "id", 502L, "org", 100L, "pacostmaterial", 200L);

        Map<String, DynamicObject> byOrgMaterial = MaterialUtils.getOrgMaterialAndDyn(
                Collections.singletonMap(9L, Arrays.asList(load("pom_segresbill", 501L), load("pom_segresbill", 502L))));

        assertEquals(Collections.singleton("100-200"), byOrgMaterial.keySet());
        assertEquals(info.getPkValue(), byOrgMaterial.get("100-200").getPkValue());
    }
}
