/*
 * Holds one line of an offset log: the offset bill id, its entry id, the quantity and a lock key,
 * exposed through plain getters and setters. Unset fields read as null.
 */
package kd.bd.mpdm.business.pmroffset;

import java.math.BigDecimal;

public class PMROffSetLogEntry {
	private Long offsetBillId;
	private Long offsetBillEid;
	/**
	 * The quantity is a BigDecimal so that decimal quantities keep their exact scale.
	 */
	private BigDecimal qty;
	private String lockKey;

	public Long getOffsetBillId() {
		return this.offsetBillId;
	}

	public void setOffsetBillId(Long offsetBillId) {
		this.offsetBillId = offsetBillId;
	}

	public Long getOffsetBillEid() {
		return this.offsetBillEid;
	}

	public void setOffsetBillEid(Long offsetBillEid) {
		this.offsetBillEid = offsetBillEid;
	}

	public BigDecimal getQty() {
		return this.qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public String getLockKey() {
		return this.lockKey;
	}

	public void setLockKey(String lockKey) {
		this.lockKey = lockKey;
	}
}
