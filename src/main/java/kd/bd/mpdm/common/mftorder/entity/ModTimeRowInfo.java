/*
 * Value object for one row of a batch time change. All fields are mutable, so changing any field
 * other than the error text while the row is a key in a hash set or map leaves it unreachable
 * there.
 */
package kd.bd.mpdm.common.mftorder.entity;

import java.util.Objects;

/**
 * 批量修改时间的行信息：单据主键、分录主键、行号、单据编号、错误信息、是否下达即开工
 */
public class ModTimeRowInfo {

    private String pkValue;
    private String entryId;
    private int seq;
    private String billNo;
    private String errorInfo;
    private boolean transmitbeginwork;

    /**
     * Leaves the texts null, seq 0 and the flag false.
     */
    public ModTimeRowInfo() {
    }

    /**
     * Stores the values as given, without checks; null texts are allowed.
     */
    public ModTimeRowInfo(String pkValue, String entryId, int seq, String billNo, String errorInfo, boolean transmitbeginwork) {
        this.pkValue = pkValue;
        this.entryId = entryId;
        this.seq = seq;
        this.billNo = billNo;
        this.errorInfo = errorInfo;
        this.transmitbeginwork = transmitbeginwork;
    }

    public String getPkValue() {
        return pkValue;
    }

    public void setPkValue(String pkValue) {
        this.pkValue = pkValue;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isTransmitbeginwork() {
        return transmitbeginwork;
    }

    public void setTransmitbeginwork(boolean transmitbeginwork) {
        this.transmitbeginwork = transmitbeginwork;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets an instance of a subclass compare equal to this class.
        if (!(o instanceof ModTimeRowInfo)) {
            return false;
        }
        ModTimeRowInfo that = (ModTimeRowInfo) o;
        // Objects.equals treats two null texts as equal, so rows built through the empty
        // constructor can match.
        return seq == that.seq && transmitbeginwork == that.transmitbeginwork && Objects.equals(pkValue, that.pkValue)
                && Objects.equals(entryId, that.entryId) && Objects.equals(billNo, that.billNo)
                && Objects.equals(errorInfo, that.errorInfo);
    }

    /**
     * Leaves errorInfo out, so a row whose error text is set after it was put in a set is still
     * found there; copies of one row with different error texts stay apart through equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pkValue, entryId, seq, billNo, transmitbeginwork);
    }
}
