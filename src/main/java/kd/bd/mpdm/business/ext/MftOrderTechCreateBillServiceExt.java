/*
 * Declares one hook that returns a map from bill-check names to boolean switches.
 */
package kd.bd.mpdm.business.ext;

import java.util.Map;

/**
 * 工艺单下推入库扩展
 */
public interface MftOrderTechCreateBillServiceExt {

    Map<String,Boolean> manuInBillVal();
}
