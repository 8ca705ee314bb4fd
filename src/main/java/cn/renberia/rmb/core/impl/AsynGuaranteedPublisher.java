/*
 * Publishes RMB messages without waiting for a response. A message with no reply-to address goes
 * out as an event to the topic generated from its destination, while one with a reply-to is sent
 * as the direct reply to a synchronous request. Event sends take a new unique id each time, count
 * delivery attempts, and are kept in the async message buffer unless the topic is a broadcast one.
 * Both paths send through the shared asynchronous send session from CacheSessionFactory.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.ReplyTo;
import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.core.intf.IMessagePublisher;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Topic;

/**
 * This class is used to handle asynchronous send manner messages message, guaranteed delivery.
 */
public class AsynGuaranteedPublisher implements IMessagePublisher {

	private static final LoggerFactory.Logger LOGGER = LoggerFactory
			.getLogger(AsynGuaranteedPublisher.class);

	/**
	 * Errors from either path are logged with the async buffer size and not rethrown, and the
	 * result is always null.
	 */
	@Override
	public Message publish(Message message, long timeout)
			throws RMBValidationException, RMBIllegalAccessException {
		try {
		  ReplyTo replyTo = message.getReplyTo();
		  if (replyTo == null) {
			// Send async message.
			String topicName = RMBUtil.generateTopic(message.getDestination());
			Topic destination = JCSMPFactory.onlyInstance().createTopic(
					topicName);
			MessageUtil.setEventMessageType(message);
			this.doSend(destination, message);
		  } else {
			// Reply to sync message.
			Topic destination = JCSMPFactory.onlyInstance().createTopic(
					replyTo.getName());
			MessageUtil.setResponsedMessageType(message);
			this.replySyncMessage(destination, message);
		  }
		} catch (Exception e) {
		  LOGGER.error(
					"error when publish,current async message buffer size:"
							+ MessageUtil.getAsyncMessageBufferSize(), e);
		}
		return null;
	}

	/**
	 * Used for both first sends and republishing; a resent message's buffer entry under its old
	 * unique id is removed first, so the buffer holds it only under the new id.
	 */
	public void doSend(Destination destination, Message message) throws Exception {
	  String uniqueId = MessageUtil.getMessageUniqueId();
	  if (message.isResent()) {
			MessageUtil.removeBufferedAsyncMessage(message.getSysHeader().getUniqueId());
			LOGGER.info("RePublish async message [bizSeqNo:"
					+ message.getSysHeader().getBizSeqNo()
					+ ",old uniqueId:" + message.getSysHeader().getUniqueId()
					+ ",new uniqueId:" + uniqueId + "] to "
					+ destination.getName());
	  }
	  try {
		// Gives up once 30 attempts have been counted; the count is raised just below before each
		// send, so attempts with counts 0 through 29 go out.
		if (message.getDeliveryTimes() >= 30) {
			LOGGER.info("Stop publish async message [bizSeqNo:"
					+ message.getSysHeader().getBizSeqNo()
					+ ",uniqueId:" + uniqueId + "] to " + destination.getName()
					+ ", because sent times more than 3.");
			return;
		}
			
		MessageUtil.addMessageDeliveryTimes(message);
		MessageUtil.setMessageSendTimestamp(message);
		LOGGER.debug("Publish async message [bizSeqNo:"
					+ message.getSysHeader().getBizSeqNo()
					+ ",uniqueId:" + uniqueId
					+ "," + MessageUtil.getMessageTimestampStr(message)
					+ ",deliveryTimes:" + message.getDeliveryTimes()
					+ "] to "
					+ destination.getName());
		BytesXMLMessage reqMsg = MessageUtil
					.createBytesXMLMessageByRmbMessage(message);
		reqMsg.getProperties().putString(Constants.KEY_MESSAGE_UNIQUE_ID,
					uniqueId);
		  // rmb send message flag.
	    reqMsg.setCorrelationId("#JAVA");
	    // The correlation id marks the message as sent by this library; the key is built from the
	    // unique id and bizSeqNo.
	    reqMsg.setCorrelationKey(RMBUtil.getCorrelationKey(uniqueId, message.getSysHeader().getBizSeqNo()));
			// If send broadcast message,do not add to cache
	    if (RMBUtil.isBroadCastTopic(destination.getName())) {
		  // Broadcast messages are sent DIRECT and not buffered; all others are buffered before
		  // the send, so a failed send still leaves them in the buffer.
		  reqMsg.setDeliveryMode(DeliveryMode.DIRECT);
	    } else {
		  MessageUtil.addAsyncMessageBuffer(uniqueId, message);
		}
			
		CacheSessionFactory.getOnlyAsynSendSession().getProducer().send(
					reqMsg, destination);
	  } catch (Exception ex) {
	    LOGGER.error(
					"error in doSend,async message buffer size:"
							+ MessageUtil.getAsyncMessageBufferSize(), ex);
	  }
	}
	
	private void replySyncMessage(Destination destination, Message message) throws Exception {
	  try {
	    // Unlike doSend, reuses the unique id already in the message instead of generating a new
	    // one.
	    String uniqueId = message.getSysHeader().getUniqueId();
	    MessageUtil.setMessageReplyTimestamp(message);
	    LOGGER.debug("Reply sync message message [bizSeqNo:"
					+ message.getSysHeader().getBizSeqNo()
					+ ",uniqueId:" + uniqueId
					+ "," + MessageUtil.getMessageTimestampStr(message)
					+ "] to "
					+ destination.getName());
	    BytesXMLMessage reqMsg = MessageUtil
					.createBytesXMLMessageByRmbMessage(message);
	    reqMsg.getProperties().putString(Constants.KEY_MESSAGE_UNIQUE_ID,
					uniqueId);
	    // Replies are sent DIRECT and flagged as replies, and they are never buffered or counted
	    // as deliveries.
	    reqMsg.setDeliveryMode(DeliveryMode.DIRECT);
	    // set reply message flag.
	    reqMsg.setAsReplyMessage(true);
	    reqMsg.setCorrelationKey(RMBUtil.getCorrelationKey(uniqueId, message.getSysHeader().getBizSeqNo()));
			CacheSessionFactory.getOnlyAsynSendSession().getProducer().send(
					reqMsg, destination);
	  } catch (Exception ex) {
		LOGGER.error("error in replySyncMessage", ex);    
		// Rethrown so that publish() logs it again, this time with the buffer size.
		throw ex;
	  }
	}

}
