/*
 * Sends a request on a topic and blocks the caller until a reply arrives or the timeout passes.
 * Before sending, it stamps the message, gives it a fresh unique id, sets the session inbox as
 * reply-to, and registers a Lock under that id in LockHolder. SynGuaranteedReplier later finds
 * that Lock by the id carried in the reply and wakes the waiting thread. The reply held on the
 * Lock is converted back into a Message.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.core.Lock;
import cn.renberia.rmb.core.LockHolder;
import cn.renberia.rmb.core.Session;
import cn.renberia.rmb.core.intf.IMessagePublisher;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;

/**
 * ClassName: SynGuaranteedPublisher
 * Description: 同步消息发布
 */
public final class SynGuaranteedPublisher implements IMessagePublisher {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SynGuaranteedPublisher.class);

    @Override
    public Message publish(Message message, long timeout) throws RMBValidationException, RMBIllegalAccessException {
        String topicName = RMBUtil.generateTopic(message.getDestination());
        return doPublish(topicName, message, timeout);
    }

    /**
     * Every exception is caught and logged here, so a failure returns null to publish instead of
     * throwing.
     */
    private Message doPublish(String topic, Message message, long timeout) throws RMBValidationException {
        try {

            Destination destination = JCSMPFactory.onlyInstance().createTopic(topic);
            // 发布消息
            return doRequest(destination, message, timeout);
        } catch (Exception e) {
            LOGGER.error("error when doPublish,current sync message buffer size:" + MessageUtil.getSyncMessageBufferSize(), e);
        }
        return null;

    }

    private Message doRequest(Destination destination, Message rmbMessage, long timeout)
            throws JCSMPException, RMBValidationException {
        Session synSendSession = CacheSessionFactory.getOnlySynSendSession();
        // Replies are addressed to the session's inbox topic.
        Destination replyTopic = (Destination) synSendSession.getJcsmpSession().getProperty(JCSMPProperties.P2PINBOX_IN_USE);
        // A new id is generated on every call, so a resent message goes out under a new id.
        String uniqueId = MessageUtil.getMessageUniqueId();
        if (rmbMessage.isResent()) {
            // 重发处理
            MessageUtil.removeBufferedSyncMessage(rmbMessage.getSysHeader().getUniqueId());
            LOGGER.info(
                    "RePublish sync message [bizSeqNo:" + rmbMessage.getSysHeader().getBizSeqNo() + ",old uniqueId:"
                            + rmbMessage.getSysHeader().getUniqueId()
                            + ",new uniqueId:" + uniqueId + "] to "
                            + destination.getName());
        }
        String bizSeqNo = rmbMessage.getSysHeader().getBizSeqNo();
        //处理message 对象;
        MessageUtil.setMessageSendTimestamp(rmbMessage);
        MessageUtil.addMessageDeliveryTimes(rmbMessage);
        MessageUtil.setRequestedMessageType(rmbMessage);
        LOGGER.debug(
                "Publish sync message [bizSeqNo:" + bizSeqNo + ",uniqueId:" + uniqueId + ","
                        + MessageUtil.getMessageTimestampStr(rmbMessage)
                        + "] to " + destination.getName());
        BytesXMLMessage reqMsg = MessageUtil.createBytesXMLMessageByRmbMessage(rmbMessage);
        reqMsg.getProperties().putString(Constants.KEY_MESSAGE_UNIQUE_ID, uniqueId);
        reqMsg.setReplyTo(replyTopic);
        // The correlation key is built from both the new unique id and the business sequence
        // number.
        reqMsg.setCorrelationKey(RMBUtil.getCorrelationKey(uniqueId, bizSeqNo));
        //java Mark
        reqMsg.setCorrelationId("#JAVA");
        // The lock and buffer entry are registered before sending, so a reply that arrives right
        // away still finds its waiter. Each call waits on a lock of its own.
        Lock lock = new Lock();
        // The Lock is keyed by the same id written into the message properties, which the replier
        // reads back from the reply.
        LockHolder.addLock(uniqueId, lock);
        MessageUtil.addSyncMessageBuffer(uniqueId, rmbMessage);
        try {
            synSendSession.getProducer().send(reqMsg, destination);
        } catch (JCSMPException e) {
            // A failed send removes the lock, so no waiter stays registered for an id that was
            // never sent.
            LockHolder.removeLock(uniqueId);
            throw e;
        }
        BytesXMLMessage retMsg = null;
        synchronized (lock) {
            try {
                // 等待应答,直到超时
                if (!lock.isNotified()) {
                    // Per Object.wait, a timeout of 0 waits with no limit; a timeout can also
                    // return before any reply has been stored.
                    lock.wait(timeout);
                }
            } catch (InterruptedException e) {
                LOGGER.error("error when wait", e);
                Thread.currentThread().interrupt();
            }
            retMsg = lock.getBytesXMLMessage();


            // Removed whether or not a reply came, so a reply arriving later finds no lock and the
            // replier drops it.
            LockHolder.removeLock(uniqueId);


        }
        return MessageUtil.createRMBMessageBySolMessage(retMsg);
    }




}
