/*
 * Converts quantities between measure units for a material, falling back to the input quantity
 * whenever a rate is missing.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单位数量换算
 */
public class BillUnitAndQtytHelper {

    /**
     * Converts a quantity from one unit to another, rounded half-up to the target unit's precision:
     * within one group through each unit's rate to the group's base unit (convrate), across groups
     * through the material's own conversion of the target unit into the source unit
     * (bd_multimeasureunit). Units without a rate or conversion leave the quantity as it is.
     */
    public static BigDecimal getDesQtyConv(DynamicObject mftMaterial, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // A null quantity or unit returns the quantity untouched, which may itself be null.
        if (srcQty == null || srcUnit == null || desUnit == null) {
            return srcQty;
        }
        BigDecimal srcRate = srcUnit.getBigDecimal("convrate");
        BigDecimal desRate = desUnit.getBigDecimal("convrate");
        // Same group: the rates stay each unit's convrate, e.g. 2 units at convrate 1000 into a
        // unit at convrate 1 give 2000 at the target unit's precision.
        if (srcUnit.getLong("group") != desUnit.getLong("group")) {
            // One target unit is numerator/denominator source units; production info names the
            // material through masterid, a material without a master is its own.
            DynamicObject master = mftMaterial != null && mftMaterial.containsProperty("masterid") ? mftMaterial.getDynamicObject("masterid") : null;
            DynamicObject muConv = mftMaterial == null ? null : BaseDataServiceHelper.getMUConv(
                    (master == null ? mftMaterial : master).getLong("id"), desUnit.getLong("id"), srcUnit.getLong("id"));
            // Conversion numerator 3 and denominator 2 give srcRate 2 and desRate 3, so 6 source
            // units become 4; no material or no conversion gives zero rates.
            srcRate = muConv == null ? BigDecimal.ZERO : new BigDecimal(muConv.getInt("denominator"));
            desRate = muConv == null ? BigDecimal.ZERO : new BigDecimal(muConv.getInt("numerator"));
        }
        // Zero rates and identical units return the quantity unrounded, so only real conversions
        // reach the division.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue()) || srcRate.signum() == 0 || desRate.signum() == 0) {
            return srcQty;
        }
        return srcQty.multiply(srcRate).divide(desRate, desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
