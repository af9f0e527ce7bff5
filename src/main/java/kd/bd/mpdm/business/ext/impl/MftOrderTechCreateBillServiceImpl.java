/*
 * Implements the hook with all three bill-check switches on. It returns a fresh map each call,
 * with the BFTVAL, BFTUNVAL and BFTROWUNVAL names from MftOrderTechnicsCreateBillEnum each mapped
 * to true.
 */
package kd.bd.mpdm.business.ext.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.ext.MftOrderTechCreateBillServiceExt;
import kd.bd.mpdm.common.enums.MftOrderTechnicsCreateBillEnum;

public class MftOrderTechCreateBillServiceImpl implements MftOrderTechCreateBillServiceExt {

    public MftOrderTechCreateBillServiceImpl(){}

    /**
     * Keys are the enum constants' getName() values, so callers look up flags by those names
     * rather than by the constants themselves.
     */
    public Map<String,Boolean> manuInBillVal(){
        Map<String, Boolean> mesMaps = new HashMap<>(16);
        mesMaps.put(MftOrderTechnicsCreateBillEnum.BFTVAL.getName(),true);
        mesMaps.put(MftOrderTechnicsCreateBillEnum.BFTUNVAL.getName(),true);
        mesMaps.put(MftOrderTechnicsCreateBillEnum.BFTROWUNVAL.getName(),true);
        return mesMaps;
    }
}
