package kd.bd.mpdm.business.ordersplit;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;

/**
 * The split model of each source order entity, from splitmodel.properties.
 */
public class OrderSplitFactory {

    /** The split model configured for the order entity, or null when there is none. */
    public static SplitModel getSplitModel(String orderEntity) {
        Properties models = new Properties();
        try (InputStream in = OrderSplitFactory.class.getClassLoader().getResourceAsStream("splitmodel.properties")) {
            if (in != null) {
                models.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!models.containsKey(orderEntity + ".mftstock")) {
            return null;
        }
        return new SplitModel(orderEntity, models.getProperty(orderEntity + ".mftstock"), models.getProperty(orderEntity + ".pushpomrule"),
                models.getProperty(orderEntity + ".pushomrule"), models.getProperty(orderEntity + ".splitlog"));
    }
}
