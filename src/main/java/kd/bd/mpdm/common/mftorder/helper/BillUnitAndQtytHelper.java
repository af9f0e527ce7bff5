package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单位数量换算
 */
public class BillUnitAndQtytHelper {

    /**
     * Converts a quantity from one unit to another of the same group through each unit's rate to
     * the group's base unit (convrate), rounded half-up to the target unit's precision. Units of
     * different groups or without a rate leave the quantity as it is.
     */
    public static BigDecimal getDesQtyConv(DynamicObject mftMaterial, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (srcQty == null || srcUnit == null || desUnit == null) {
            return srcQty;
        }
        BigDecimal srcRate = srcUnit.getBigDecimal("convrate");
        BigDecimal desRate = desUnit.getBigDecimal("convrate");
        if (srcUnit.getPkValue().equals(desUnit.getPkValue()) || srcUnit.getLong("group") != desUnit.getLong("group")
                || srcRate.signum() == 0 || desRate.signum() == 0) {
            return srcQty;
        }
        return srcQty.multiply(srcRate).divide(desRate, desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
