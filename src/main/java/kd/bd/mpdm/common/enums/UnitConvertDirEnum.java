/*
 * Each direction carries a one-letter code, A or B, read through getValue.
 */
package kd.bd.mpdm.common.enums;

/**
 * 物料的单位换算方向
 */
public enum UnitConvertDirEnum {

    /* 库存单位换算辅助单位 */
    UINV_U2ND("A"),
    /* 库存单位与辅助单位互相换算 */
    UINVANDU2ND("B");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
