/*
 * Four plain constants with no fields or behavior of their own.
 */
package kd.bd.mpdm.common.consts;

/**
 * 全量同步操作类型：反写、新增、删除、跳过
 */
public enum FullSyncAction {
    WRITEBACK,
    ADD,
    DELETE,
    SKIP
}
