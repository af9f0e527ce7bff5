/*
 * Each constant carries its lower-case name as a key, read through getName.
 */
package kd.bd.mpdm.common.enums;

/**
 * 工艺单下推入库的校验项
 */
public enum MftOrderTechnicsCreateBillEnum {

    BFTVAL("bftval"),
    BFTUNVAL("bftunval"),
    BFTROWUNVAL("bftrowunval");

    private final String name;

    MftOrderTechnicsCreateBillEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
