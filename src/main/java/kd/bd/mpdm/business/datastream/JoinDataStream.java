/*
 * Builds one join: conditions are added with on, and with ends the join.
 */
package kd.bd.mpdm.business.datastream;

/**
 * 关联中的数据流
 */
public interface JoinDataStream {

    /**
     * 关联条件，右侧字段按关联前的名称给出
     */
    JoinDataStream on(String leftField, String rightField);

    DataStream with(CommonJoinFunction joinFunction);
}
