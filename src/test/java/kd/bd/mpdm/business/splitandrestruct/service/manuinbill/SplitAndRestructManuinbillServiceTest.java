/*
 * Shows that an order entry added during a restructure run is removed again when a later service
 * fails the source entry. FailAll marks every entry id still in the biz data as FALSE on the
 * forward pass. The seed places type "B" bill 501 of 30 on entry 9, with cost material 2005 and
 * batch L9. runTask then runs "T5" for that bill, and the test expects entry 9 failed and order
 * 500 back at its two seeded entries.
 */
package kd.bd.mpdm.business.splitandrestruct.service.manuinbill;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.segRes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.splitandrestruct.SplitResTestData;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import standin.Host;

class SplitAndRestructManuinbillServiceTest {

    /** Fails every entry still being handled, after the services before it ran. */
    public static class FailAll extends AbstractSplitAndRestructService {
        @Override
        public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                       SplitAndRestructArgs args) {
            SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
            // Only ids still in getOrderEntryIds are failed. Entries an earlier service already
            // removed from that set keep their result. No message is added.
            bizData.getOrderEntryIds().forEach(id -> response.getEntryResultMap().put(id, Boolean.FALSE));
            return response;
        }

        @Override
        public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                        SplitAndRestructArgs args) {
            return null;
        }
    }

    @BeforeEach
    void seed() {
        Host.reset();
        SplitResTestData.seedOrder();
        // The trailing name/value pairs set extra fields on the bill, here the cost material and
        // its batch.
        segRes(501L, "B", 9L, 30, "pacostmaterial", 2005L, "pacostbatchno", "L9");
    }

    @Test
    void aLaterFailureTakesTheAddedEntryBackOut() {
        SplitAndRestructResponse response = new SplitAndRestructHelper().runTask("pom_mftorder", "T5", "pom_segresbill", new Object[]{501L});

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(9L));
        // Two entries means the by-product entry that the restructure adds to order 500 has been
        // taken back out.
        assertEquals(2, load("pom_mftorder", 500L).getDynamicObjectCollection("treeentryentity").size());
    }
}
