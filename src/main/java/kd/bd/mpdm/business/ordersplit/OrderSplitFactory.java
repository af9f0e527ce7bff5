/*
 * Builds a SplitModel for an order entity from the class-path file splitmodel.properties, which is
 * read again on every call.
 */
package kd.bd.mpdm.business.ordersplit;

import java.util.Properties;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;

/**
 * The split model of each source order entity, from splitmodel.properties.
 */
public class OrderSplitFactory {

    /** The split model configured for the order entity, or null when there is none. */
    public static SplitModel getSplitModel(String orderEntity) {
        Properties models = ManuSysParameterUtil.getClassPathProperties("splitmodel.properties");
        // Only the .mftstock key decides whether a model exists; the other keys may be missing and
        // then come through as null.
        if (!models.containsKey(orderEntity + ".mftstock")) {
            return null;
        }
        return new SplitModel(orderEntity, models.getProperty(orderEntity + ".mftstock"), models.getProperty(orderEntity + ".pushpomrule"),
                models.getProperty(orderEntity + ".pushomrule"), models.getProperty(orderEntity + ".splitlog"));
    }
}
