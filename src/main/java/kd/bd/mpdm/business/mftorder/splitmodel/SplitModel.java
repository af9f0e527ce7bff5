/*
 * An immutable holder, filled by OrderSplitFactory from splitmodel.properties, for the keys a
 * split needs for one source order entity.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

/**
 * The entities and conversion rules an order split works with, for one kind of source order.
 */
public class SplitModel {

    /**
     * The source order entity key this model was looked up by.
     */
    private final String mforder;
    /**
     * From <entity>.mftstock; without that key the factory returns no model.
     */
    private final String mftStockEntity;
    /**
     * From <entity>.pushpomrule, and the next field from <entity>.pushomrule; each is null when
     * its property is absent.
     */
    private final String pushPomMfStockRuleId;
    private final String pushOmMfStockRuleId;
    /**
     * From <entity>.splitlog, and null when that property is absent.
     */
    private final String splitLogName;

    public SplitModel(String mforder, String mftStockEntity, String pushPomMfStockRuleId, String pushOmMfStockRuleId, String splitLogName) {
        this.mforder = mforder;
        this.mftStockEntity = mftStockEntity;
        this.pushPomMfStockRuleId = pushPomMfStockRuleId;
        this.pushOmMfStockRuleId = pushOmMfStockRuleId;
        this.splitLogName = splitLogName;
    }

    public String getMforder() {
        return mforder;
    }

    public String getMftStockEntity() {
        return mftStockEntity;
    }

    public String getPushPomMfStockRuleId() {
        return pushPomMfStockRuleId;
    }

    public String getPushOmMfStockRuleId() {
        return pushOmMfStockRuleId;
    }

    public String getSplitLogName() {
        return splitLogName;
    }
}
