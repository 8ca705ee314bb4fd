/*
 * Runs one received broker message through its subscriber on a pool thread. The constructor
 * converts the JCSMP message into the framework's Message and stamps its receive time, and call()
 * then dispatches on the subscriber type. Push subscribers only consume, while sync-async
 * subscribers return a Message. In both cases the original is acked only after the handler returns
 * normally. When the request is synchronous, the returned Message becomes a reply that goes back
 * through the supplied producer, carrying the original's unique id and correlation id.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.SimpleSubscriber;
import cn.renberia.rmb.api.Subscriber;
import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.exception.RMBExecuteRunnerException;
import cn.renberia.rmb.exception.RMBFatalException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;
import cn.renberia.rmb.message.MessageValidation;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.util.concurrent.Callable;

/**
 * call() returns null whenever it completes, so its exceptions are the only outcome a caller of
 * the submitted task can observe.
 */
public class AsynMessageHandlerRunner implements Callable<String> {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(AsynMessageHandlerRunner.class);

    private BytesXMLMessage originalMsg = null;
    private ISubscriber subscriber = null;
    private Message message = null;
    private XMLMessageProducer producer = null;

    /**
     * Conversion and the receive timestamp happen in the thread that builds the runner, before any
     * pool thread runs it. If conversion fails, the exception reaches that caller and no runner
     * exists.
     */
    public AsynMessageHandlerRunner(ISubscriber subscriber, BytesXMLMessage msg, XMLMessageProducer producer) throws Exception {
        this.subscriber = subscriber;
        this.message = MessageUtil.createRMBMessageBySolMessage(msg);
        MessageUtil.setMessageReceiveTimestamp(message);
        this.originalMsg = msg;
        this.producer = producer;
    }

    @Override
    public String call() {
        if (subscriber.getSubscriberType().equals(ISubscriber.SUB_TYPE_PUSH)) {
            LOGGER.debug("Handle message [bizSeqNo:" + message.getSysHeader().getBizSeqNo() + ",uniqueId:"
                + message.getSysHeader().getUniqueId() + "," + MessageUtil.getMessageTimestampStr(message) + "] begin.");
            // The measured cost covers the handler and the ack. The finally block logs it on
            // success and on failure alike.
            long beginTime = System.currentTimeMillis();
            try {
                ((SimpleSubscriber) subscriber).handle(message);
                // The ack comes only after handle returns normally. Any Throwable skips it,
                // leaving the message unacknowledged, which the queue branch of the log reports.
                RMBUtil.ackBytesXMLMessage(originalMsg);
            } catch (Throwable e) {
                if (RMBUtil.isBroadCastTopic(message.getDestination().getName())) {
                    LOGGER.error("Error when call[" + subscriber.getClass().getName() + "],broadcast topic["
                        + RMBUtil.getRealQueueOrTopicName(message.getDestination().getName()) + "]", e);
                } else {
                    LOGGER.error("Error when call[" + subscriber.getClass().getName() + "],queue["
                        + RMBUtil.getRealQueueOrTopicName(message.getDestination().getName())
                        + "] will produce unacked messages.", e);
                }
                // Wrapping every Throwable in one exception type lets call() keep its signature
                // without a throws clause and still fail the task.
                throw new RMBExecuteRunnerException(e);
            } finally {
                LOGGER.debug("Handle message [bizSeqNo:" + message.getSysHeader().getBizSeqNo() + ",uniqueId:"
                    + message.getSysHeader().getUniqueId() + "," + MessageUtil.getMessageTimestampStr(message) + "],cost: "
                    + (System.currentTimeMillis() - beginTime) + " end.");
            }
        } else if (subscriber.getSubscriberType().equals(ISubscriber.SUB_TYPE_SYNC_ASYNC)) {
            LOGGER.debug("Handle message [bizSeqNo:" + message.getSysHeader().getBizSeqNo() + ",uniqueId:"
                + message.getSysHeader().getUniqueId() + "," + MessageUtil.getMessageTimestampStr(message) + "] begin.");
            long beginTime = System.currentTimeMillis();
            Message retMsg = null;
            try {
                // The result may be null. That is tolerated unless the incoming message is
                // synchronous, which is checked below.
                retMsg = ((Subscriber) subscriber).handle(message);
                RMBUtil.ackBytesXMLMessage(originalMsg);
            } catch (Throwable e) {
                if (RMBUtil.isBroadCastTopic(message.getDestination().getName())) {
                    LOGGER.error("Error when call[" + subscriber.getClass().getName() + "],broadcast topic["
                        + RMBUtil.getRealQueueOrTopicName(message.getDestination().getName()) + "]", e);
                } else {
                    LOGGER.error("Error when call[" + subscriber.getClass().getName() + "],queue["
                        + RMBUtil.getRealQueueOrTopicName(message.getDestination().getName())
                        + "] will produce unacked messages.", e);
                }
                throw new RMBExecuteRunnerException(e);
            } finally {
                LOGGER.debug("Handle message [bizSeqNo:" + message.getSysHeader().getBizSeqNo() + ",uniqueId:"
                    + message.getSysHeader().getUniqueId() + "," + MessageUtil.getMessageTimestampStr(message) + "],cost: "
                    + (System.currentTimeMillis() - beginTime) + " end.");
            }
            // Only synchronous requests get a reply; otherwise the handler's result is dropped.
            // Everything below runs after the original was already acked.
            if (message.isSyn()) {
                if (retMsg == null) {
                    throw new RMBFatalException("[" + subscriber.getClass().getName() + "] must return a result.");
                }
                MessageUtil.setResponsedMessageType(retMsg);
                try {
                    MessageValidation.validateSysHeader(retMsg.getSysHeader());
                    MessageUtil.setMessageReplyTimestamp(retMsg);
                    BytesXMLMessage replyMsg = MessageUtil.createBytesXMLMessageByRmbMessage(retMsg);
                    // The reply copies the original's unique-id property, and its correlation id
                    // when one is set, so the two can be matched.
                    replyMsg.setDeliveryMode(DeliveryMode.DIRECT);
                    replyMsg.getProperties().putString(Constants.KEY_MESSAGE_UNIQUE_ID, originalMsg.getProperties().getString(Constants.KEY_MESSAGE_UNIQUE_ID));
                    if (originalMsg.getCorrelationId() != null) {
                        replyMsg.setCorrelationId(originalMsg.getCorrelationId());
                    }
                    producer.sendReply(originalMsg, replyMsg);
                } catch (SDTException e) {
                    LOGGER.error("SDTException in AsynMessageHandlerRunner", e);
                } catch (JCSMPException e) {
                    LOGGER.error("JCSMPException in AsynMessageHandlerRunner", e);
                } catch (RMBValidationException e) {
                    LOGGER.error("RMBValidationException in AsynMessageHandlerRunner", e);
                    throw new RMBExecuteRunnerException(e);
                } catch (Exception e) {
                    LOGGER.error("error in AsynMessageHandlerRunner", e);
                    throw new RMBFatalException(e);
                }
            }
        }

        // This is also reached for subscriber types other than push and sync-async, for which
        // call() does nothing.
        return null;
    }
}
