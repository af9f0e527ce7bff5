// Stand-in for the host platform's BOTP report on one source bill: its id and why it could not be
// converted; a clean report reads "无异常".
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

    private final Object billId;
    private final List<String> failMessages = new ArrayList<>();

    public SourceBillReport(Object billId) {
        this.billId = billId;
    }

    public Object getBillId() {
        return billId;
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    public String getFailMessage() {
        return String.join(";", failMessages);
    }

    public boolean isSuccess() {
        return failMessages.isEmpty();
    }

    @Override
    public String toString() {
        return billId + ": " + (failMessages.isEmpty() ? "无异常" : getFailMessage());
    }
}
