/*
 * Implements the hook with all three bill-check switches off. It returns a fresh map each call,
 * with the BFTVAL, BFTUNVAL and BFTROWUNVAL names from MftOrderTechnicsCreateBillEnum each mapped
 * to false.
 */
package kd.bd.mpdm.business.ext.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.ext.MftOrderTechCreateBillServiceExt;
import kd.bd.mpdm.common.enums.MftOrderTechnicsCreateBillEnum;

public class MftOrderTechCreateBillServiceImpl_1 implements MftOrderTechCreateBillServiceExt {

    public MftOrderTechCreateBillServiceImpl_1(){}

    /**
     * Same keys as MftOrderTechCreateBillServiceImpl, so a caller can swap the two implementations
     * and read the same names, getting false instead of true.
     */
    public Map<String,Boolean> manuInBillVal(){
        Map<String, Boolean> mesMaps = new HashMap<>(16);
        mesMaps.put(MftOrderTechnicsCreateBillEnum.BFTVAL.getName(),false);
        mesMaps.put(MftOrderTechnicsCreateBillEnum.BFTUNVAL.getName(),false);
        mesMaps.put(MftOrderTechnicsCreateBillEnum.BFTROWUNVAL.getName(),false);
        return mesMaps;
    }
}
