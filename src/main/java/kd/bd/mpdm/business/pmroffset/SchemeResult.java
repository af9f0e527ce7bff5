/*
 * Outcome of trying one scheme, with flag tests for matched and for deducted.
 */
package kd.bd.mpdm.business.pmroffset;

enum SchemeResult {
	/** 不符合方案-找下一个方案 */
	NOT_MATCHED,
	/** 符合方案-但是没有任何抵扣 */
	MATCHED_NOT_DEDUCTED,
	/** 符合方案-并且发生了抵扣 */
	MATCHED_DEDUCTED;

	boolean isMatched() {
		return this != NOT_MATCHED;
	}

	boolean isDeducted() {
		return this == MATCHED_DEDUCTED;
	}
}
