/*
 * Holds one offset operation's log as a plain bean: its id, the time and status of the forward and
 * backward steps, the offset bill lines it touched and rollback statements stored as string maps.
 * It also holds the entity, quantity-field and key-field names that those lines refer to. Setters
 * store the given values as they are, while the two list getters replace an unset list with an
 * empty one.
 */
package kd.bd.mpdm.business.pmroffset;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PMROffSetLog {
	private Long id;
	private Date forwardOperateTime;
	private String forwardStatus;
	private Date backwardOperateTime;
	private String backwardStatus;
	private List<PMROffSetLogEntry> entries;
	/**
	 * Each map is one rollback entry with string keys and values; the keys used are set by
	 * callers.
	 */
	private List<Map<String, String>> rollbackSqls;
	private String osEntity;
	private String osQuareqField;
	private String osPkField;

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getForwardOperateTime() {
		return this.forwardOperateTime;
	}

	public void setForwardOperateTime(Date forwardOperateTime) {
		this.forwardOperateTime = forwardOperateTime;
	}

	public String getForwardStatus() {
		return this.forwardStatus;
	}

	public void setForwardStatus(String forwardStatus) {
		this.forwardStatus = forwardStatus;
	}

	public Date getBackwardOperateTime() {
		return this.backwardOperateTime;
	}

	public void setBackwardOperateTime(Date backwardOperateTime) {
		this.backwardOperateTime = backwardOperateTime;
	}

	public String getBackwardStatus() {
		return this.backwardStatus;
	}

	public void setBackwardStatus(String backwardStatus) {
		this.backwardStatus = backwardStatus;
	}

	/**
	 * When unset, this returns Collections.emptyList(), which is immutable, so adding to the
	 * result throws UnsupportedOperationException until setEntries has supplied a real list.
	 */
	public List<PMROffSetLogEntry> getEntries() {
		return this.entries == null ? Collections.emptyList() : this.entries;
	}

	/**
	 * The list is stored by reference, so later changes the caller makes to it show through this
	 * getter.
	 */
	public void setEntries(List<PMROffSetLogEntry> entries) {
		this.entries = entries;
	}

	/**
	 * Follows the same rule as getEntries: it never returns null, and the empty fallback cannot be
	 * added to.
	 */
	public List<Map<String, String>> getRollbackSqls() {
		return this.rollbackSqls == null ? Collections.emptyList()
				: this.rollbackSqls;
	}

	public void setRollbackSqls(List<Map<String, String>> rollbackSqls) {
		this.rollbackSqls = rollbackSqls;
	}

	public String getOsEntity() {
		return this.osEntity;
	}

	public void setOsEntity(String osEntity) {
		this.osEntity = osEntity;
	}

	public String getOsQuareqField() {
		return this.osQuareqField;
	}

	public void setOsQuareqField(String osQuareqField) {
		this.osQuareqField = osQuareqField;
	}

	public String getOsPkField() {
		return this.osPkField;
	}

	public void setOsPkField(String osPkField) {
		this.osPkField = osPkField;
	}
}
