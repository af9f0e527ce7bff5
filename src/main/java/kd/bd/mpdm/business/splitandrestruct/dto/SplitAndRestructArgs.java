/*
 * Run options for a split-and-restructure; ignoreValid starts as FALSE, and the setter may replace
 * it with any Boolean, null included.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

/**
 * 分割改制运行参数
 */
public class SplitAndRestructArgs {

    /* 是否忽略校验，默认不忽略 */
    private Boolean ignoreValid = Boolean.FALSE;

    public Boolean getIgnoreValid() {
        return ignoreValid;
    }

    public void setIgnoreValid(Boolean ignoreValid) {
        this.ignoreValid = ignoreValid;
    }
}
