/*
 * Plain holder filled through setters; nothing is derived or checked, so the ids and row indexes
 * agree only as far as the caller sets them so.
 */
package kd.bd.mpdm.common.mftorder.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据与其选中分录：单据、选中分录主键、选中行号（从0开始）
 */
public class FormMapInfo {

    private DynamicObject bills;
    private Long[] selectRowIds;
    private int[] selectRows;

    public DynamicObject getBills() {
        return bills;
    }

    public void setBills(DynamicObject bills) {
        this.bills = bills;
    }

    public Long[] getSelectRowIds() {
        return selectRowIds;
    }

    public void setSelectRowIds(Long[] selectRowIds) {
        this.selectRowIds = selectRowIds;
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }
}
