/*
 * Checks that both create-bill service extensions set a flag for every
 * MftOrderTechnicsCreateBillEnum name, one with all flags true and the other with all false.
 */
package kd.bd.mpdm.business.ext.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.enums.MftOrderTechnicsCreateBillEnum;

class MftOrderTechCreateBillServiceImplTest {

    /**
     * Builds the expected map, keyed by each enum constant's getName().
     */
    private static Map<String, Boolean> all(boolean value) {
        Map<String, Boolean> flags = new HashMap<>();
        for (MftOrderTechnicsCreateBillEnum flag : MftOrderTechnicsCreateBillEnum.values()) {
            flags.put(flag.getName(), value);
        }
        return flags;
    }

    @Test
    void extensionsSetEveryFlag() {
        assertEquals(all(true), new MftOrderTechCreateBillServiceImpl().manuInBillVal());
        assertEquals(all(false), new MftOrderTechCreateBillServiceImpl_1().manuInBillVal());
    }
}
