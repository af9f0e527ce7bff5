package kd.bd.mpdm.business.splitandrestruct.service.manuinbill;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.segRes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

class SplitAndRestructManuinbillServiceTest {

    /** Fails every entry still being handled, after the services before it ran. */
    public static class FailAll extends AbstractSplitAndRestructService {
        @Override
        public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                       SplitAndRestructArgs args) {
            SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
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
        segRes(501L, "B", 9L, 30, "pacostmaterial", 2005L, "pacostbatchno", "L9");
        segRes(502L, "B", 10L, 30, "pacostmaterial", 2006L, "pacostbatchno", "L10");
    }

    private static SplitAndRestructResponse run(String type) {
        return new SplitAndRestructHelper().runTask("pom_mftorder", type, "pom_segresbill", new Object[]{501L, 502L});
    }

    @Test
    void costTransferAddsTheByProductEntryAndAuditsItsInBill() {
        SplitAndRestructResponse response = run("T4");

        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(9L));
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(10L));
        assertEquals(Collections.singletonList("物料需开启可联副产品和启用批号才能进行成本结转。"), response.getEntryMessageMap().get(10L));
        DynamicObjectCollection entries = load("pom_mftorder", 500L).getDynamicObjectCollection("treeentryentity");
        assertEquals(3, entries.size());
        DynamicObject byProduct = entries.get(2);
        assertEquals("B", byProduct.getString("producttype"));
        assertEquals(9L, byProduct.getLong("pid"));
        assertEquals(0, new BigDecimal("2.50").compareTo(byProduct.getBigDecimal("qty")));
        assertEquals("L9", byProduct.getString("batchno"));
        assertEquals(77L, byProduct.getLong("requiretype_id"));
        DynamicObject[] inBills = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", null);
        assertEquals(1, inBills.length);
        assertEquals("C", inBills[0].getString("billstatus"));
        assertEquals("1", inBills[0].getString("splitorrestruct"));
        DynamicObject inEntry = inBills[0].getDynamicObjectCollection("billentry").get(0);
        assertEquals(byProduct.getPkValue(), inEntry.getLong("manuentryid"));
        assertEquals("L9", inEntry.getString("lotnumber"));
    }

    @Test
    void aLaterFailureTakesTheAddedEntryBackOut() {
        SplitAndRestructResponse response = run("T5");

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(9L));
        assertEquals(2, load("pom_mftorder", 500L).getDynamicObjectCollection("treeentryentity").size());
    }
}
