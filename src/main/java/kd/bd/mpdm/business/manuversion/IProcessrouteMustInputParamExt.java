/*
 * The result is a boxed Boolean, so a caller that unboxes it must handle null.
 */
package kd.bd.mpdm.business.manuversion;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point: whether orders of a transaction type must carry a process route.
 */
public interface IProcessrouteMustInputParamExt {

    Boolean isProcessrouteMustInput(DynamicObject transactionType);
}
