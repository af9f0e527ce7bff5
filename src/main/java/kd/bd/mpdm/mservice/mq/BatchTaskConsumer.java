/*
 * Consumes queue messages: a PMROffSetMsgInfo payload has its offset run through
 * PMROffSetExecutor, and any other payload is acknowledged with no work done.
 */
package kd.bd.mpdm.mservice.mq;

import kd.bd.mpdm.business.pmroffset.PMROffSetExecutor;
import kd.bd.mpdm.business.pmroffset.PMROffSetMsgInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 批量任务队列消费者：消耗消息按同步路径执行消耗
 */
public class BatchTaskConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(BatchTaskConsumer.class);

    /**
     * A message that fails is denied; any other message is acknowledged.
     */
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            if (message instanceof PMROffSetMsgInfo) {
                new PMROffSetExecutor((PMROffSetMsgInfo) message).executeOffSet();
            }
            // Reached for every payload type, so a message of any other type is still acked.
            acker.ack(messageId);
        } catch (Exception e) {
            // Any exception, including one from the executor, is logged with the message id, and
            // the message is denied instead of acked.
            logger.error("批量任务消息处理异常, messageId={}", messageId, e);
            acker.deny(messageId);
        }
    }
}
